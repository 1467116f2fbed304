package site.talnenor.nexora.account

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object RenewalReminderScheduler {
    private const val PERIODIC_WORK_NAME = "nexora-renewal-reminder"

    fun schedule(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        // Access counts as expiring three days ahead, so a check twice a day is enough.
        val request = PeriodicWorkRequestBuilder<RenewalReminderWorker>(12, TimeUnit.HOURS)
            .setConstraints(constraints)
            .build()
        // KEEP leaves an existing schedule as it is, so every app start does not restart the period.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PERIODIC_WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )
    }
}
