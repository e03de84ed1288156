/*
 * Network work runs on daemon threads, so a check or download never keeps the program alive at
 * exit, and dialog work goes to the FX thread through Platform.runLater. The fetched version
 * decides whether the dialog opens; the dialog then drives InstallerDownload through startDownload
 * and stopDownload, which share its volatile running flag.
 */
package com.prilelia.desktop.controller

import com.prilelia.common.http.HttpClientFactory
import com.prilelia.common.http.HttpHelper
import com.prilelia.desktop.foundation.BuildInfo
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.model.json.PrileLiaVersion
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.io.File
import java.util.logging.Logger
import javafx.application.Platform
import javafx.stage.Window
import okhttp3.Request
import org.apache.commons.lang.SystemUtils

/**
 * Asks the download server for the newest build and offers it in the update dialog, which shows
 * the version's news page and downloads the installer into the data folder's "update" folder.
 */
object UpdateChecker {
    const val DOWNLOAD_URL = "https://www.planner.example/desktop/download/"

    /**
     * The check at start: the dialog only shows when the server has a newer build.
     */
    @JvmStatic
    fun check(context: ViewContext, owner: Window?) = checkForUpdates(context, false, owner)

    /**
     * With always set the dialog shows the server's build even when it is not newer, so the
     * installer can be downloaded again.
     */
    @JvmStatic
    fun checkForUpdates(context: ViewContext, always: Boolean, owner: Window?) {
        Thread({
            try {
                val version = fetchVersion()
                if (always || isNewer(version)) {
                    Platform.runLater { showUpdateDialog(context, version, owner) }
                }
            } catch (e: Exception) {
                // Any failure, network or parse, is only logged, so an unreachable server shows
                // the user nothing.
                Logger.getGlobal().info("Update check failed: $e")
            }
        }, "UpdateChecker").apply { isDaemon = true }.start()
    }

    /**
     * Sends this build's number as the build parameter with the request for version.json under
     * DOWNLOAD_URL and parses the reply into PrileLiaVersion.
     */
    @JvmStatic
    fun fetchVersion(): PrileLiaVersion =
            HttpHelper.fetchJson(DOWNLOAD_URL + "version.json", mapOf("build" to BuildInfo.getBuildNumber().toString()), PrileLiaVersion::class.java, emptyMap())

    /**
     * Compares as integers: " 412 " trims to 412 and is newer than build 411; a missing or
     * non-numeric version counts as 0 and so is not newer than any positive build.
     */
    @JvmStatic
    fun isNewer(version: PrileLiaVersion): Boolean = (version.version?.trim()?.toIntOrNull() ?: 0) > BuildInfo.getBuildNumber()

    /**
     * The installer of the version for this system.
     */
    @JvmStatic
    fun installerName(version: PrileLiaVersion): String =
            "PrileLia-${version.version}" + if (SystemUtils.IS_OS_WINDOWS) ".exe" else if (SystemUtils.IS_OS_MAC) ".dmg" else ".tar.gz"

    private fun showUpdateDialog(context: ViewContext, version: PrileLiaVersion, owner: Window?) {
        DialogUtils.openDialog(context.bundle.getString("update"), "/com/prilelia/desktop/controller/updatedialog.fxml", context,
                { controller: UpdateDialogController ->
                    controller.setPrileLiaVersion(version)
                    controller.setDownloadSelectedListener(InstallerDownload(version))
                }, false, owner)
    }

    /**
     * Downloads the installer in the background, telling the dialog the progress; when it is
     * complete the dialog closes and the folder holding it opens.
     */
    private class InstallerDownload(private val version: PrileLiaVersion) : DownloadListener {
        /**
         * Set by stopDownload and read by the worker before each buffer, hence volatile: a stop
         * ends the copy at the next chunk.
         */
        @Volatile
        private var running = false

        override fun startDownload(controller: UpdateDialogController) {
            running = true
            Thread({
                // For version 412 on Windows this is PrileLia-412.exe in the update folder of the
                // data directory; the same name is appended to DOWNLOAD_URL for the request.
                val target = File(File(Utils.getDataDirectory(), "update"), installerName(version))
                try {
                    target.parentFile.mkdirs()
                    val request = Request.Builder().url(DOWNLOAD_URL + installerName(version)).build()
                    HttpClientFactory.getClient().newCall(request).execute().use { response ->
                        if (!response.isSuccessful) {
                            throw java.io.IOException("HTTP ${response.code()}")
                        }
                        val body = response.body()!!
                        // contentLength is -1 when the reply gives no length; progress is then
                        // never reported, though the copy still runs to the end.
                        val length = body.contentLength()
                        var done = 0L
                        body.byteStream().use { input ->
                            target.outputStream().use { output ->
                                val buffer = ByteArray(65536)
                                while (running) {
                                    val n = input.read(buffer)
                                    if (n < 0) break
                                    output.write(buffer, 0, n)
                                    done += n
                                    if (length > 0) {
                                        // E.g. 32768 of 131072 bytes gives 0.25; a fresh val per
                                        // chunk means each queued runLater shows the fraction of
                                        // its own chunk.
                                        val progress = done.toDouble() / length
                                        Platform.runLater { controller.setProgress(progress) }
                                    }
                                }
                            }
                        }
                    }
                    // running still true means the loop ended at end of stream and the file is
                    // complete; false means stopDownload ended it and the partial file is deleted.
                    if (running) {
                        Platform.runLater {
                            controller.hide()
                            Browser.openURLWithSystemBrowser(target.parentFile.toURI())
                        }
                    } else {
                        target.delete()
                    }
                } catch (e: Exception) {
                    // A failed file is always deleted; the error is shown only if no stop was
                    // requested, so a failure after the user stopped stays silent.
                    target.delete()
                    if (running) {
                        DialogUtils.showError("Download update", e)
                    }
                }
            }, "UpdateDownload").apply { isDaemon = true }.start()
        }

        override fun stopDownload() {
            running = false
        }
    }
}
