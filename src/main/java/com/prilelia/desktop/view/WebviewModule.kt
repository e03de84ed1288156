/*
 * Browser module: a WebView under a toolbar with back, forward, an address field and an open
 * button. onOpen adds an http scheme when missing, probes the address on a background thread, then
 * on the FX thread loads either that address or a search for the typed text. Back and forward
 * start disabled; updateNavButtons re-derives both from the history index on every index change.
 */
package com.prilelia.desktop.view

import com.prilelia.common.http.HttpClientFactory
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.BaseSettings
import com.prilelia.desktop.view.modularlayout.ModuleContent
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.net.URLEncoder
import javafx.application.Platform
import javafx.geometry.Insets
import javafx.scene.control.Button
import javafx.scene.control.TextField
import javafx.scene.input.KeyCode
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.web.WebView
import okhttp3.Request

class WebviewModule(programSettings: ViewContext,
                    private val baseSettings: BaseSettings): BorderPane(), ModuleContent {

  override fun getBaseSettings(): BaseSettings = baseSettings

  /**
   * Set in init before the history listener or any open can call updateNavButtons, which reads
   * both.
   */
  private lateinit var prevButton: Button
  private lateinit var nextButton: Button

  override fun getNodeName(programSettings: ViewContext): String = programSettings.bundle.getString("browser")

  init {
    val webview = WebView()
    DialogUtils.configureWebView(webview)
    // A fixed desktop browser user agent string, sent by this engine with its requests.
    webview.engine.userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36"

    center = webview

    val text = TextField()
    // Enter opens only non-empty text; the open button click has no such check.
    text.setOnKeyReleased { e -> if (e.code == KeyCode.ENTER && text.text.isNotEmpty()) onOpen(text, webview) }

    val open = Button(programSettings.bundle.getString("open"))
    open.isDefaultButton = true

    prevButton = Button("<<")
    prevButton.setOnMouseClicked {
      // Stays within the history; at index 0 there is no earlier entry to go to.
      if (webview.engine.history.currentIndex > 0) {
        webview.engine.history.go(-1)
      }
    }
    prevButton.isDisable = true
    nextButton = Button(">>")
    nextButton.setOnMouseClicked {
      if (webview.engine.history.currentIndex < webview.engine.history.entries.size - 1) {
        webview.engine.history.go(1)
      }
    }
    nextButton.isDisable = true
    webview.engine.history.currentIndexProperty().addListener { observableValue, oldValue, newValue -> updateNavButtons(webview) }

    val h = HBox(5.0, prevButton, nextButton, text, open)
    padding = Insets(5.0)
    top = h

    HBox.setHgrow(text, Priority.ALWAYS)

    open.setOnMouseClicked { onOpen(text, webview) }
  }

  private fun updateNavButtons(webview: WebView) {
    // With three entries and index 2, next is disabled and prev enabled; with one entry both are
    // disabled.
    nextButton.isDisable = webview.engine.history.currentIndex >= webview.engine.history.entries.size - 1
    prevButton.isDisable = webview.engine.history.currentIndex <= 0
  }
  /**
   * Form encoding in UTF-8, so spaces in the query become plus signs.
   */
  private fun buildSearchUrl(s: String): String = "https://www.google.com/search?q=" + URLEncoder.encode(s, "utf-8")

  private fun onOpen(text: TextField, webview: WebView) {
    // Wenn kein http:// oder https:// verwendet wird, dann stellen wir das voran. Dann testen wir,
    // ob wir einen Request schicken können. Wenn nicht, dann verwenden wir Google.
    var s = text.text.trim()
    if (!s.startsWith("http://") && !s.startsWith("https://")) {
      s = "http://$s"
    }
    // The search uses the trimmed text as typed, without the added scheme.
    val searchText = text.text.trim()
    val url = s
    // A HEAD probe, off the FX thread, chooses between the URL and a search. A non-2xx reply or any
    // exception, including a malformed URL, turns the trimmed original text into a search.
    val probe = Thread({
      val target = try {
        HttpClientFactory.getClient().newCall(Request.Builder().url(url).head().build()).execute().use { response ->
          if (response.isSuccessful) url else buildSearchUrl(searchText)
        }
      } catch (e: Exception) {
        buildSearchUrl(searchText)
      }
      Platform.runLater {
        webview.engine.load(target)
        updateNavButtons(webview)
      }
    }, "webview-probe")
    // A daemon thread does not keep the JVM running if the application exits during a probe.
    probe.isDaemon = true
    probe.start()
  }

  override fun getSettingsString(): String? = null

}
