/*
 * Hosts the Compose UI and wires process-wide holders. onCreate stores the application context and
 * a permission-request callback. The permission launcher reports back through
 * PosActivityHolder.onPermissionsGranted.
 */
package sk.galderen.pos

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import sk.galderen.pos.callbridge.PosActivityHolder

class MainActivity : ComponentActivity() {

    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        if (results.isNotEmpty() && results.values.all { it }) {
            PosActivityHolder.onPermissionsGranted?.invoke()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before any createPlatformSettings call, which reads this holder.
        PosAppContextHolder.context = applicationContext
        PosActivityHolder.requestPermissions = { requestCallBridgePermissions() }
        enableEdgeToEdge()
        setContent {
            App()
        }
    }

    override fun onDestroy() {
        // Cleared so the holder stops keeping a lambda that captures this destroyed activity.
        PosActivityHolder.requestPermissions = null
        super.onDestroy()
    }

    private fun requestCallBridgePermissions() {
        val required = buildList {
            add(Manifest.permission.READ_PHONE_STATE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) add(Manifest.permission.READ_CALL_LOG)
            add(Manifest.permission.READ_PHONE_NUMBERS)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
        }.filter { permission ->
            ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED
        }
        // Only permissions not yet held are requested; if none are missing, no dialog opens and
        // onPermissionsGranted is not invoked.
        if (required.isNotEmpty()) permissionLauncher.launch(required.toTypedArray())
    }
}
