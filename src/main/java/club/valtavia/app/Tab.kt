/*
 * Defines the app's four tabs, each carrying its display label.
 */
package club.valtavia.app

enum class Tab(val label: String) { Map("Map"), Passes("Passes"), Browse("Browse"), Account("Account") }
