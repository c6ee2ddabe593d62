/*
 * Requests fine and coarse location at startup, then shows the Compose App; only when the activity
 * is truly finishing does it destroy every cached WebView.
 */
package club.valtavia.app

import android.Manifest
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The result callback is empty, so neither grant nor denial changes anything in this
        // activity.
        val launcher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }
        launcher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        setContent { App() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // isFinishing is false during configuration changes such as rotation, so cached WebViews
        // outlive the activity's recreation.
        if (isFinishing) ViewCache.clear()
    }
}
