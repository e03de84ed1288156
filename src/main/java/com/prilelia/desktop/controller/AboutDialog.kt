/*
 * Builds an information alert for the about screen. Its scrollable body lists the bundled
 * third-party libraries with their licenses and ends with a disclaimer. The window is sized to fit
 * the primary screen.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.view.modularlayout.ViewContext
import javafx.scene.control.Alert
import javafx.scene.control.Label
import javafx.scene.control.ScrollPane
import javafx.stage.Screen

class AboutDialog(programSettings: ViewContext) {
    /**
     * Public so that callers can show the alert; the constructor only sets it up and never
     * displays it.
     */
    val alert = Alert(Alert.AlertType.INFORMATION)

    init {
        // The title is looked up under the key "about" in the bundle of the given ViewContext.
        alert.title = programSettings.bundle.getString("about")
        alert.headerText = ""
        // The content lines start at column zero, so trimIndent removes no indentation here. The
        // trim that follows drops the blank first and last lines of the raw string.
        val content = """
            
PrileLia uses some libraries:
JNA (Apache 2.0 license) https://github.com/java-native-access/jna
Java-Objective-C-Bridge (Apache 2.0 license) https://github.com/shannah/Java-Objective-C-Bridge
Controlsfx (BSD style license, https://bitbucket.org/controlsfx/controlsfx/src/default/license.txt) http://fxexperience.com/controlsfx/
Hibernate (LGPL 2.1 and Apache 2.0 license, http://hibernate.org/community/license/) http://hibernate.org
Simple Logging Facade for Java (MIT license, https://www.slf4j.org/license.html) https://www.slf4j.org/
Apache Derby (Apache 2.0 license) https://db.apache.org/derby/
Apache Commons (Apache 2.0 license) https://commons.apache.org/
Google API Client (Apache 2.0 license) https://developers.google.com/api-client-library/java/
Jackson JSON Parser (Apache 2.0 license) http://wiki.fasterxml.com/JacksonLicensing
FindBugs (LGPL) http://findbugs.sourceforge.net/
Apache HttpComponents (Apache 2.0 license) https://hc.apache.org/
Kotlin (Apache 2.0 license) https://kotlinlang.org/docs/reference/faq.html
Apache PDFBox (Apache 2.0 license) https://pdfbox.apache.org/
Boxable (Apache 2.0 license) https://github.com/dhorions/boxable
Evernote SDK Java (BSD 2-clause "Simplified" License) https://github.com/evernote/evernote-sdk-java
ZeroTurnaround ZIP Library (Apache 2.0 license) https://github.com/zeroturnaround/zt-zip
EmojiOneJava (MIT license) https://github.com/UltimateZero/EmojiOneJava
Emoji provided free by http://emojione.com
Noto Emoji images by Google (Apache 2.0 license) https://github.com/googlefonts/noto-emoji
Emoji data (MIT license) https://github.com/iamcal/emoji-data
OpenSansEmoji (Apache 2.0 license) https://github.com/MorbZ/OpenSansEmoji
Joda-Time (Apache 2.0 license) http://www.joda.org/joda-time/
Quartz Job Scheduler (Apache 2.0 license) http://www.quartz-scheduler.org/
ZXing (Apache 2.0 license) https://github.com/zxing/zxing
EWS Java API (MIT license) https://github.com/OfficeDev/ews-java-api
OkHttp (Apache 2.0 license) http://square.github.io/okhttp/
RxJava (Apache 2.0 license) https://github.com/ReactiveX/RxJava
RxJavaFX: https://github.com/ReactiveX/RxJavaFX: Apache 2
Jsoup: https://jsoup.org/ MIT License
Metadata-extractor (Apache 2.0 license) https://github.com/drewnoakes/metadata-extractor
Mslinks (Apache 2.0 license) https://github.com/vatbub/mslinks
Apache POI (Apache 2.0 license) http://poi.apache.org/
oshi (Eclipse Public License 1.0) https://github.com/oshi/oshi
JavaXT: http://www.javaxt.com: MIT
ez-vcard: https://github.com/mangstadt/ez-vcard: FreeBSD
TrueZIP: https://christian-schlichtherle.bitbucket.io/truezip/: Eclipse Public License - v 1.0
libaddressinput: https://github.com/google/libaddressinput: Apache 2
ICEpdf: http://www.icesoft.org/java/projects/ICEpdf/features-benefits.jsf: Apache 2

Disclaimer: You use PrileLia on your own risk. No guarantees are made.
        """.trimIndent().trim()
        val label = Label(content)
        // Wrapping, together with isFitToWidth on the scroll pane, makes the label take the
        // viewport width. Long lines then wrap instead of scrolling sideways.
        label.isWrapText = true
        val scroll = ScrollPane(label)
        scroll.isFitToWidth = true
        val b = Screen.getPrimary().visualBounds
        // The preferred width is the smaller of 700 and 80% of the primary screen's visible width.
        // For example, an 800-wide screen gives min(700, 640) = 640.
        scroll.prefWidth = 700.0.coerceAtMost(b.width * 0.8)
        // The preferred height is the smaller of 520 and 60% of the visible height. For example, a
        // 768-high screen gives min(520, 460.8) = 460.8.
        scroll.prefHeight = 520.0.coerceAtMost(b.height * 0.6)
        alert.dialogPane.content = scroll
        // Resizable, so the user can make the dialog larger than the capped preferred size.
        alert.isResizable = true
    }
}
