/*
 * Registers a single periodic WorkManager job that runs NexoraUpdateWorker about every 15 minutes,
 * and only while a network is connected.
 */
package site.talnenor.nexora.update

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object NexoraUpdateScheduler {
    private const val PERIODIC_WORK_NAME = "nexora-periodic-update"

    fun schedule(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        // 15 minutes is WorkManager's minimum periodic interval; smaller values are raised to it.
        val request = PeriodicWorkRequestBuilder<NexoraUpdateWorker>(15, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .build()
        // The unique name plus the UPDATE policy mean that calling schedule again updates the
        // existing job's request instead of adding a second job.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PERIODIC_WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
    }
}
