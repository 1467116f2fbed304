package site.talnenor.nexora.account

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import site.talnenor.nexora.MainActivity
import site.talnenor.nexora.R

class RenewalReminderWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // Signed out means nothing to remind about.
        val session = SecureSessionStore(applicationContext).load() ?: return Result.success()
        return try {
            val snapshot = withContext(Dispatchers.IO) { NexoraApiClient().accountSnapshot(session) }
            when (snapshot.accessState()) {
                AccountAccessState.EXPIRING -> showReminder(
                    "Доступ NEXORA скоро закончится",
                    snapshot.daysRemaining?.let { "Осталось дней: $it. Продлите тариф в приложении." }
                        ?: "Продлите тариф в приложении."
                )
                AccountAccessState.EXPIRED -> showReminder(
                    "Доступ NEXORA закончился",
                    "Продлите тариф, чтобы снова подключиться."
                )
                // ACTIVE and UNKNOWN post nothing.
                else -> Unit
            }
            Result.success()
        } catch (e: Throwable) {
            // A failed summary read is retried later with WorkManager's backoff.
            Result.retry()
        }
    }

    private fun showReminder(title: String, text: String) {
        val manager = applicationContext.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Продление NEXORA", NotificationManager.IMPORTANCE_DEFAULT)
        )
        val intent = Intent(applicationContext, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pendingIntent = PendingIntent.getActivity(
            applicationContext,
            NOTIFICATION_ID,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_nexora_vpn)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(pendingIntent)
            .build()
        manager.notify(NOTIFICATION_ID, notification)
    }

    companion object {
        private const val CHANNEL_ID = "nexora_renewal"
        private const val NOTIFICATION_ID = 1003
    }
}
