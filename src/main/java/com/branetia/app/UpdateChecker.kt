/*
 * Checks a remote version manifest on a background thread and, when it lists a higher version code
 * than the installed one that the user hasn't declined, shows an update dialog on the UI thread.
 * Accepting either opens a download page or streams the APK into a cache folder behind a
 * cancellable progress dialog, posting progress back to the UI thread. The file is kept only if
 * the read reached the end, matched any announced length, and the archive names this package with
 * a code at least the announced one; it then goes to the installer, otherwise a failure dialog
 * offers the page. The declined code lives in private preferences; the throttle time lives only in
 * memory.
 */
package com.branetia.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.FileProvider
import com.branetia.app.ui.t
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Update checker: fetches a small version JSON, shows an update dialog when there's a newer
 * build, downloads the APK itself and hands it to the installer.
 */
object UpdateChecker {
    /**
     * Uses the system property as the server base when it is set, appending the updates path;
     * otherwise the fixed address.
     */
    private val VERSION_URL = System.getProperty("branetia.server")?.let { "$it/updates/version.json" } ?: "https://dl.updates.example/version.json"
    private const val PREFS = "update_check"
    private const val KEY_SKIPPED = "skipped_code"
    private const val APK_DIR = "apk"
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms.
     */
    private const val MIN_INTERVAL_MS = 6 * 60 * 60 * 1000L // at most every 6h

    /**
     * Held only in memory, so it is 0 after each process start and the first throttled call goes
     * through.
     */
    @Volatile
    private var lastCheck = 0L

    /** Check, but at most once per [MIN_INTERVAL_MS]. */
    fun checkThrottled(activity: Activity) {
        val now = System.currentTimeMillis()
        // With the last check at 10:00, a call at 15:59 returns here and one at 16:00 proceeds;
        // the time is recorded before fetching, so a failed fetch still counts.
        if (now - lastCheck < MIN_INTERVAL_MS) return
        lastCheck = now
        check(activity)
    }

    fun check(activity: Activity) {
        Thread {
            // Any connection, read or JSON failure makes this null and the thread ends with no
            // dialog.
            val info = runCatching {
                val conn = URL(VERSION_URL).openConnection() as HttpURLConnection
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                // Skips any response cache so the manifest is fetched fresh.
                conn.useCaches = false
                val text = try {
                    conn.inputStream.bufferedReader().readText()
                } finally {
                    // Runs even when reading throws; the exception still reaches runCatching.
                    conn.disconnect()
                }
                JSONObject(text)
            }.getOrNull() ?: return@Thread

            // A missing versionCode reads as 0 and takes the up-to-date branch whenever the
            // installed code is 0 or more.
            val remoteCode = info.optLong("versionCode", 0)
            val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            if (remoteCode <= currentCode(activity)) { // up to date: drop any stale APK cache
                // A leftover downloaded APK is no longer useful once the installed build has
                // caught up.
                File(activity.cacheDir, APK_DIR).deleteRecursively()
                return@Thread
            }
            // Only an exact match suppresses the dialog: after Later on 120, a manifest listing
            // 121 shows it again.
            if (remoteCode == prefs.getLong(KEY_SKIPPED, 0)) return@Thread

            val version = info.optString("version")
            val notes = info.optString("notes")
            val downloadUrl = info.optString("downloadUrl")
            val apkUrl = info.optString("apkUrl")

            // Update now opens the download page when apkUrl is blank, else downloads; Later
            // stores this code as skipped.
            activity.runOnUiThread {
                // The activity may have closed during the fetch, and a dialog can't be shown on
                // it.
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                AlertDialog.Builder(activity)
                    .setTitle(t("有新版本 v$version", "New version v$version"))
                    .setMessage(
                        buildString {
                            // Notes, when present, come before the fixed line, separated by a
                            // blank line.
                            if (notes.isNotBlank()) append(notes).append("\n\n")
                            append(
                                t(
                                    "直接覆盖升级，收藏和歌单都不会丢。",
                                    "Updates in place — your saves and playlists stay.",
                                ),
                            )
                        },
                    )
                    .setPositiveButton(t("立即更新", "Update now")) { _, _ ->
                        if (apkUrl.isBlank()) openPage(activity, downloadUrl) else download(activity, apkUrl, remoteCode, downloadUrl)
                    }
                    .setNegativeButton(t("以后再说", "Later")) { _, _ ->
                        prefs.edit().putLong(KEY_SKIPPED, remoteCode).apply()
                    }
                    .show()
            }
        }.start()
    }

    /** Downloads the APK behind a progress dialog with a Cancel button. */
    private fun download(activity: Activity, apkUrl: String, code: Long, page: String) {
        // Stays indeterminate until updateProgress receives a real percentage.
        val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            isIndeterminate = true
        }
        val label = TextView(activity).apply { text = t("正在下载…", "Downloading…") }
        // 20 dp in pixels; at density 2.0 that is 40 px on the sides and 20 px on top.
        val pad = (20 * activity.resources.displayMetrics.density).toInt()
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
            addView(bar)
            addView(label)
        }
        // Set from the Cancel button and polled between reads, so a cancel takes effect once the
        // current read returns.
        val cancelled = AtomicBoolean(false)
        val dialog = AlertDialog.Builder(activity)
            .setTitle(t("下载新版本", "Downloading update"))
            .setView(box)
            .setCancelable(false)
            .setNegativeButton(t("取消", "Cancel")) { _, _ -> cancelled.set(true) }
            .show()

        Thread {
            // Clearing first leaves one APK at most and removes a partial file from an earlier
            // try.
            val dir = File(activity.cacheDir, APK_DIR).apply {
                deleteRecursively()
                mkdirs()
            }
            val apk = File(dir, "branetia-$code.apk")
            val ok = runCatching {
                // "…/app.apk" becomes "…/app.apk?v=121"; "…/get?id=3" becomes "…/get?id=3&v=121".
                val sep = if (apkUrl.contains('?')) '&' else '?'
                val conn = URL("$apkUrl${sep}v=$code").openConnection() as HttpURLConnection
                conn.connectTimeout = 10000
                conn.readTimeout = 20000
                conn.useCaches = false
                try {
                    // -1 when the response carries no length.
                    val total = conn.contentLengthLong
                    conn.inputStream.use { input ->
                        apk.outputStream().use { out ->
                            val buf = ByteArray(64 * 1024)
                            var done = 0L
                            var last = -1
                            var complete = false
                            // Leaving via cancel keeps complete false, so ok ends false.
                            while (!cancelled.get()) {
                                val n = input.read(buf)
                                if (n < 0) {
                                    // Only a complete body counts when the length is known.
                                    complete = total <= 0 || done == total
                                    break
                                }
                                out.write(buf, 0, n)
                                done += n
                                // 2,621,440 of 10,485,760 bytes gives 25; with a known length a
                                // post happens only when the percentage changes.
                                val pct = if (total > 0) (done * 100 / total).toInt() else -1
                                // With no known length every chunk posts, so the size label keeps moving.
                                if (pct != last || pct < 0) {
                                    last = pct
                                    activity.runOnUiThread { updateProgress(pct, bar, label, done, total) }
                                }
                            }
                            complete
                        }
                    }
                } finally {
                    conn.disconnect()
                }
            }.getOrDefault(false)
            // The archive must be this package at the expected version or newer.
            val good = ok && archiveCode(activity, apk) >= code
            activity.runOnUiThread {
                // Dismissing can throw if the dialog's window is already gone.
                runCatching { dialog.dismiss() }
                // After a cancel nothing more is shown; the partial file stays until the next
                // download or up-to-date check clears the folder.
                if (cancelled.get() || activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                if (good) {
                    install(activity, apk)
                } else {
                    apk.delete()
                    AlertDialog.Builder(activity)
                        .setTitle(t("下载没有成功", "Download failed"))
                        .setMessage(
                            t(
                                "可能是网络不稳定。可以稍后重新打开 App 再试，或者去下载页手动安装。",
                                "The network may be unstable. Try again later, or install from the download page.",
                            ),
                        )
                        .setPositiveButton(t("去下载页", "Open download page")) { _, _ -> openPage(activity, page) }
                        .setNegativeButton(t("关闭", "Close"), null)
                        .show()
                }
            }
        }.start()
    }

    private fun updateProgress(pct: Int, bar: ProgressBar, label: TextView, done: Long, total: Long) {
        if (pct >= 0) {
            bar.isIndeterminate = false
            bar.progress = pct
        }
        // Divides by 1,048,576, so 3,670,016 bytes shows "3.5 MB"; format uses the default
        // locale's decimal mark.
        val mb = "%.1f MB".format(done / 1_048_576.0)
        label.text = if (total > 0) "$mb / ${"%.1f MB".format(total / 1_048_576.0)}" else mb
    }

    /** Hand the downloaded APK to the package installer. */
    private fun install(activity: Activity, apk: File) {
        // The content URI comes from the FileProvider whose authority is the package name plus
        // ".fileprovider"; the read grant lets the installer open it.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", apk)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // If no activity can take the intent, the failure is dropped silently.
        runCatching { activity.startActivity(intent) }
    }

    private fun openPage(activity: Activity, url: String) {
        // With neither apkUrl nor downloadUrl, Update now does nothing.
        if (url.isBlank()) return
        runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }

    private fun archiveCode(activity: Activity, apk: File): Long {
        val pi = activity.packageManager.getPackageArchiveInfo(apk.path, 0) ?: return 0L
        if (pi.packageName != activity.packageName) return 0L
        // From Android P the long code is read; earlier versions only have the int versionCode.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else pi.versionCode.toLong()
    }

    private fun currentCode(activity: Activity): Long {
        // Reads the installed build's own version code for comparison with the manifest.
        val pi = activity.packageManager.getPackageInfo(activity.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else pi.versionCode.toLong()
    }
}
