/*
 * Hosts the Compose UI and, when created, schedules update checks and renewal reminders and may
 * ask once for notification permission. Each resume retries any pending update install, then
 * restarts the VPN service if the user last wanted it connected. Install-status intents are turned
 * into toasts, whether they arrive as the launch intent or later through onNewIntent.
 */
package site.talnenor.nexora

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import site.talnenor.nexora.account.RenewalReminderScheduler
import site.talnenor.nexora.ui.NexoraApp
import site.talnenor.nexora.update.NexoraUpdateScheduler
import site.talnenor.nexora.update.NexoraUpdater
import site.talnenor.nexora.vpn.NexoraVpnService
import site.talnenor.nexora.vpn.VpnConnectionStore
import site.talnenor.nexora.vpn.VpnStateBus

class MainActivity : ComponentActivity() {
    /**
     * Built on first use from the application context, so it keeps no reference to this activity.
     */
    private val updater by lazy {
        NexoraUpdater(applicationContext)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NexoraUpdateScheduler.schedule(applicationContext)
        RenewalReminderScheduler.schedule(applicationContext)
        requestNotificationPermissionIfNeeded()
        enableEdgeToEdge()
        setContent {
            NexoraApp()
        }
        handleInstallStatus(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later getIntent calls return this newest intent rather
        // than the original launch one.
        setIntent(intent)
        handleInstallStatus(intent)
    }

    override fun onResume() {
        super.onResume()
        lifecycleScope.launch {
            // Failures are caught so an update error shows a toast instead of crashing the
            // coroutine, which lifecycleScope cancels when the activity is destroyed.
            runCatching { updater.resumePendingInstallIfAllowed() }
                .onFailure { failure ->
                    Toast.makeText(
                        this@MainActivity,
                        "Не удалось продолжить установку обновления. Повторите из профиля NEXORA.",
                        Toast.LENGTH_LONG,
                    ).show()
                }
        }
    }

    override fun onPostResume() {
        super.onPostResume()
        // Runs after every resume completes, so the VPN is restored each time the activity returns
        // to the foreground.
        restoreDesiredVpn()
    }

    private fun handleInstallStatus(intent: Intent) {
        // A null result means there is nothing to report, so no toast is shown.
        updater.handleInstallStatusIntent(intent)?.let { message ->
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
    }

    private fun restoreDesiredVpn() {
        // A non-null result from VpnService.prepare means the user has not granted VPN consent, so
        // the restore is skipped silently and no consent prompt is shown.
        if (!VpnConnectionStore(applicationContext).desiredConnected() || VpnService.prepare(this) != null) {
            return
        }
        val serviceIntent = Intent(this, NexoraVpnService::class.java)
            .setAction(NexoraVpnService.ACTION_CONNECT)
        // startForegroundService can throw, and any failure is reported through VpnStateBus
        // instead of crashing the activity.
        runCatching {
            ContextCompat.startForegroundService(this, serviceIntent)
        }.onFailure {
            VpnStateBus.fail("Не удалось восстановить VPN. Откройте NEXORA и подключитесь снова.")
        }
    }

    private fun requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (Tiramisu), so older
        // devices, or those that already granted it, need nothing.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        val prefs = getSharedPreferences("nexora-notification-permission", MODE_PRIVATE)
        if (prefs.getBoolean(KEY_REQUESTED, false)) return
        // The flag is saved before the request, so the dialog is shown at most once even if the
        // user denies it.
        prefs.edit().putBoolean(KEY_REQUESTED, true).apply()
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            NOTIFICATION_PERMISSION_REQUEST_CODE,
        )
    }

    companion object {
        private const val NOTIFICATION_PERMISSION_REQUEST_CODE = 1002
        private const val KEY_REQUESTED = "asked_once"
    }
}
