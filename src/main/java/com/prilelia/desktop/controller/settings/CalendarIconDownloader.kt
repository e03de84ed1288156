/*
 * Downloads PNG icons from a Google Drive folder of the calendar data's Drive account into the
 * image cache, shows progress on a ProgressIndicator and reports the outcome with alerts.
 * downloadIcons does the Drive listing and downloads on the thread that calls it and posts its
 * progress and alert updates through Platform.runLater. It first resets the progress, then either
 * alerts about a missing account and stops, or lists the icons folder, creates it when absent, and
 * otherwise downloads each matching folder's PNGs in case-insensitive name order. The private
 * helpers only touch JavaFX nodes and run on the FX thread.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.android.ConvertTranslations
import com.prilelia.common.account.Account2
import com.prilelia.common.http.drive.DriveFileEntry
import com.prilelia.common.http.drive.DriveFileService
import com.prilelia.desktop.controller.drive.GoogleDriveClient
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.ImageCache
import com.prilelia.desktop.persistency.CalendarData
import java.net.URLEncoder
import java.util.ResourceBundle
import javafx.application.Platform
import javafx.scene.control.Alert
import javafx.scene.control.ProgressIndicator
import org.apache.commons.lang.StringUtils

object CalendarIconDownloader {

    @JvmStatic
    fun downloadIcons(calendarData: CalendarData, resources: ResourceBundle, progressIndicator: ProgressIndicator, finished: () -> Unit) {
        val account = calendarData.googleDriveAccount
        Platform.runLater {
            resetProgress(progressIndicator)
        }
        // Without an account the method returns early, so the finished callback is never called on
        // this path.
        if (account == null) {
            Platform.runLater {
                showNoAccountAlert()
            }
            return
        }
        try {
            // The Drive query is URL-encoded before it is passed. An account that is not an
            // Account2 fails the cast here and ends up in the catch below.
            val prileliaIconsFolder = DriveFileService(account as Account2, ConvertTranslations()).listFiles(null, URLEncoder.encode("name='calengooicons' and trashed=false", "utf-8"))
            // When no matching folder exists, it is created and nothing is downloaded, but the
            // finished alert still follows.
            if (prileliaIconsFolder.size == 0) {
                // Create the folder!
                GoogleDriveClient.getInstance(ConvertTranslations()).createFolder(account, "calengooicons", null)
            } else {
                var index = 0
                prileliaIconsFolder.forEach {
                    entry ->
                    val iconFiles = entry.files.filter {
                        StringUtils.equals(it.file.mimeType, "image/png")
                    }.sortedWith(NameComparator())
                    if (iconFiles.isNotEmpty()) {
                        var innerIndex = 0
                        iconFiles.forEach {
                            it.download()
                            ImageCache.getInstance().cacheImage(it.file.webContentLink, false, true)
                            Platform.runLater {
                                updateProgress(progressIndicator, prileliaIconsFolder, index, iconFiles, innerIndex)
                            }
                            innerIndex++
                        }
                    }
                    index++
                }
            }
        } catch (caught: Exception) {
            caught.printStackTrace()
            // Errors are printed and shown, then control still falls through to the finished alert
            // and callback.
            DialogUtils.showError("Icons", caught)
        }
        Platform.runLater {
            showFinishedAlert(resources, finished)
        }
    }

    private fun resetProgress(progressIndicator: ProgressIndicator) {
        progressIndicator.progress = 0.0
    }

    private fun showNoAccountAlert() {
        val alert = Alert(Alert.AlertType.ERROR)
        alert.contentText = "\"You have no Google account under \"Settings > Accounts\"."
        alert.show()
    }

    private fun showFinishedAlert(resources: ResourceBundle, finished: () -> Unit) {
        val alert = Alert(Alert.AlertType.INFORMATION)
        alert.title = resources.getString("finished")
        alert.contentText = resources.getString("icondownloadfinished")
        alert.show()
        finished()
    }

    /**
     * Each folder gets an equal share of the bar, split evenly among its files. For example, with
     * 2 folders, index 1, 4 files and innerIndex 2, progress is 0.5 + 0.125 × 2 = 0.75.
     */
    private fun updateProgress(progressIndicator: ProgressIndicator, loadedFolders: List<DriveFileEntry>, index: Int, iconFiles: List<DriveFileEntry>, innerIndex: Int) {
        progressIndicator.progress = 1.0 / loadedFolders.size * index + 1.0 / loadedFolders.size / iconFiles.size * innerIndex
    }
}
