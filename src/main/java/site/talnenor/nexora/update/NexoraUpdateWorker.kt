/*
 * Runs as a background job that checks for a newer version, makes sure an APK for it is on disk,
 * and tells the user it is ready. doWork asks NexoraUpdater for the latest update. If
 * cachedVerifiedApk returns null, it calls downloadAndVerify, then posts a notification that opens
 * MainActivity. Any thrown error asks WorkManager to retry later.
 */
package site.talnenor.nexora.update

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import site.talnenor.nexora.MainActivity
import site.talnenor.nexora.R

class NexoraUpdateWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val updater = NexoraUpdater(applicationContext)
        return try {
            // A null result means there is nothing newer, so the job ends successfully without a
            // notification.
            val latest = updater.checkForUpdate() ?: return Result.success()
            val cached = updater.cachedVerifiedApk(latest)
            if (cached == null) {
                updater.downloadAndVerify(latest)
            }
            showReadyNotification(latest)
            Result.success()
        } catch (e: Throwable) {
            Result.retry()
        }
    }

    private fun showReadyNotification(info: NexoraUpdateInfo) {
        val manager = applicationContext.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Обновления NEXORA",
            NotificationManager.IMPORTANCE_DEFAULT
        )
        // Creating a channel with an ID that already exists does not duplicate it, so this can run
        // on every call.
        manager.createNotificationChannel(channel)
        val intent = Intent(applicationContext, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // FLAG_IMMUTABLE is required when targeting Android 12 or later. FLAG_UPDATE_CURRENT
        // refreshes any existing PendingIntent with the same request code.
        val pendingIntent = PendingIntent.getActivity(
            applicationContext,
            NOTIFICATION_ID,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_nexora_vpn)
            .setContentTitle("Обновление NEXORA готово")
            .setContentText("${info.versionName} загружено. Нажмите для установки.")
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(pendingIntent)
            .build()
        // The fixed ID makes each later ready notification replace the earlier one rather than
        // stack beside it.
        manager.notify(NOTIFICATION_ID, notification)
    }

    companion object {
        private const val CHANNEL_ID = "nexora_updates"
        private const val NOTIFICATION_ID = 1002
    }
}
