/*
 * Shows the app content and, over it, a dialog that offers a Nexora update once one is found and
 * not dismissed. A loop started with the composition calls refreshUpdate every fifteen minutes.
 * refreshUpdate asks NexoraUpdater for an update, reuses a cached verified APK or downloads and
 * verifies a new one, and writes the results into MutableState holders that the composable owns.
 * The dialog's button either launches the install of a ready APK or runs refreshUpdate again. A
 * shared busy flag disables the button and makes overlapping refreshes return at once.
 */
package site.talnenor.nexora.update

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun NexoraUpdateGate(content: @Composable () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on the context, so the updater is rebuilt only when the context changes; it receives
    // the application context, not the composition's context.
    val updater = remember(context) { NexoraUpdater(context.applicationContext) }
    val updateInfo = remember { mutableStateOf<NexoraUpdateInfo?>(null) }
    val downloadedApk = remember { mutableStateOf<File?>(null) }
    val status = remember { mutableStateOf<String?>(null) }
    val progress = remember { mutableStateOf<UpdateDownloadProgress?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Hides the dialog only until the next refresh finds an update, because refreshUpdate sets
    // this back to false, so "Later" lasts at most one 15-minute cycle.
    val dismissed = remember { mutableStateOf(false) }

    // The Unit key starts the loop once when the gate enters composition and cancels it when the
    // gate leaves; the first check runs immediately.
    LaunchedEffect(Unit) {
        while (true) {
            refreshUpdate(updater, busy, updateInfo, downloadedApk, progress, status, dismissed)
            // 15 × 60 × 1000 = 900,000 ms between checks.
            delay(15 * 60 * 1000L)
        }
    }

    content()

    val info = updateInfo.value
    if (info != null && !dismissed.value) {
        AlertDialog(
            onDismissRequest = { dismissed.value = true },
            confirmButton = {
                Button(
                    enabled = !busy.value,
                    onClick = {
                        val readyApk = downloadedApk.value
                        if (readyApk != null && readyApk.isFile) {
                            // The file is checked again on each click; if it is no longer a
                            // regular file, the else branch downloads again through refreshUpdate.
                            scope.launch {
                                busy.value = true
                                try {
                                    // As an expression, this when must cover every
                                    // InstallLaunchResult, so a new result value will not compile
                                    // until it gets its own message here.
                                    status.value = when (updater.launchInstall(readyApk)) {
                                        InstallLaunchResult.STARTED ->
                                            "Android подготовил установку. Подтвердите системный запрос."
                                        InstallLaunchResult.PERMISSION_REQUIRED ->
                                            "Включите «Разрешить из этого источника». После возврата установка продолжится автоматически"
                                    }
                                } catch (_: Throwable) {
                                    status.value = "Не удалось запустить установку обновления. Повторите позже."
                                } finally {
                                    // Runs on success and on failure, so the button is enabled
                                    // again after every install attempt.
                                    busy.value = false
                                }
                            }
                        } else {
                            scope.launch {
                                refreshUpdate(updater, busy, updateInfo, downloadedApk, progress, status, dismissed)
                            }
                        }
                    }
                ) {
                    val activeProgress = progress.value
                    // While busy, the label shows the percent, for example "42%", when a download
                    // reports progress, and a loading text otherwise; when idle, it offers install
                    // if the APK file exists and retry if it does not.
                    val label = if (busy.value) {
                        if (activeProgress != null) {
                            "${activeProgress.percent}%"
                        } else {
                            "Загрузка…"
                        }
                    } else if (downloadedApk.value?.isFile == true) {
                        "Установить"
                    } else {
                        "Повторить"
                    }
                    Text(label)
                }
            },
            dismissButton = {
                TextButton(onClick = { dismissed.value = true }) {
                    Text("Позже")
                }
            },
            title = { Text("Доступно обновление Nexora") },
            text = {
                Column(modifier = Modifier.fillMaxWidth()) {
                    Text("${info.versionName} · версия ${info.versionCode}")
                    // The bar and byte line appear only once progress exists; after a finished or
                    // cached download, progress is set to full size, so the bar stays at 100%.
                    progress.value?.let { download ->
                        LinearProgressIndicator(
                            progress = { download.fraction },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 12.dp)
                        )
                        Text(
                            text = "${download.percent}% · ${download.downloadedBytes.formatUpdateBytes()} из ${download.totalBytes.formatUpdateBytes()}",
                            modifier = Modifier.padding(top = 6.dp),
                        )
                    }
                    status.value?.let { message ->
                        Text(message, modifier = Modifier.padding(top = 8.dp))
                    }
                }
            },
        )
    }
}

/**
 * Runs one check-and-download cycle and reports everything through the passed state holders
 * instead of a return value, so the timer loop and the retry button share it.
 */
private suspend fun refreshUpdate(
    updater: NexoraUpdater,
    busy: MutableState<Boolean>,
    updateInfo: MutableState<NexoraUpdateInfo?>,
    downloadedApk: MutableState<File?>,
    progress: MutableState<UpdateDownloadProgress?>,
    status: MutableState<String?>,
    dismissed: MutableState<Boolean>,
) {
    // Skips the run if a download or install launch is already in progress, for example when the
    // 15-minute tick arrives mid-download.
    if (busy.value) return
    busy.value = true
    // The last progress this run's own download reported.
    var streamed: UpdateDownloadProgress? = null
    try {
        val available = updater.checkForUpdate()
        if (available != null) {
            updateInfo.value = available
            // A found update shows the dialog again even if the user chose "Later" earlier.
            dismissed.value = false
            val cached = updater.cachedVerifiedApk(available)
            if (cached != null) {
                downloadedApk.value = cached
                // Both arguments are the declared size, so a cached APK shows as 100% without a
                // download.
                progress.value = UpdateDownloadProgress(available.sizeBytes, available.sizeBytes)
                status.value =
                    "Обновление ${available.versionName} уже загружено и проверено"
            } else {
                status.value = "Скачиваю обновление ${available.versionName}…"
                // An APK kept from an older version must not be installed for this one.
                downloadedApk.value = null
                // The callback feeds both the visible progress and the local streamed value, which
                // the catch block reads to tell a failed download from a failed check.
                val apk = updater.downloadAndVerify(available) {
                    progress.value = it
                    streamed = it
                }
                downloadedApk.value = apk
                // Replaces the last streamed value with the declared size, so the final display
                // reads complete.
                progress.value = UpdateDownloadProgress(available.sizeBytes, available.sizeBytes)
                status.value =
                    "Обновление ${available.versionName} загружено и проверено"
            }
        } else {
            // Обновления нет — сбрасываем всё состояние диалога.
            updateInfo.value = null
            downloadedApk.value = null
            progress.value = null
            status.value = null
            dismissed.value = false
        }
    } catch (_: Throwable) {
        // Уже показанное обновление и сохранённый APK при ошибке не стираются.
        if (updateInfo.value != null) {
            // This run's progress at 100% means every byte arrived, so the failure is reported as
            // a failed check rather than a failed download.
            status.value = if ((streamed?.percent ?: 0) >= 100) {
                "Файл обновления скачан, но не прошёл проверку безопасности. Повторите позже."
            } else {
                "Не удалось скачать обновление. Загруженная часть сохранена — нажмите «Повторить»."
            }
        }
    } finally {
        // Clears busy on every outcome, so the next timer tick or a retry click can run again.
        busy.value = false
    }
}

/**
 * Converts bytes to MiB with one decimal; negative values count as 0, and Locale.US fixes the
 * decimal point, so 1,572,864 gives "1.5 МБ" and 5,242,880 gives "5.0 МБ".
 */
private fun Long.formatUpdateBytes(): String {
    val megabytes = coerceAtLeast(0L).toDouble() / (1024.0 * 1024.0)
    return String.format(Locale.US, "%.1f МБ", megabytes)
}
