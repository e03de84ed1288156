/*
 * Builds @font-face CSS that maps the given family names to the bundled Roboto regular, bold,
 * italic and bold-italic files. It also exposes the editor's base CSS through a top-level function
 * and a Java-callable object.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.controller.GoogleBrowserLoginController

/**
 * Resolved relative to GoogleBrowserLoginController's package. If the file is missing, getResource
 * returns null and toExternalForm throws.
 */
private fun fontUrl(file: String): String =
    GoogleBrowserLoginController::class.java.getResource("fonts/Roboto/$file").toExternalForm()

private fun joinFontFaces(vararg fontFamilies: String): String =
    fontFamilies.joinToString(separator = " ") { fontFamily ->
        "@font-face {" +
                "font-family: \"$fontFamily\";" +
                "font-weight: normal;" +
                "font-style: normal;" +
                "src: url(\"${fontUrl("Roboto-Regular.ttf")}\")" +
                "} @font-face {" +
                "font-family: \"$fontFamily\";" +
                "font-weight: bold;" +
                "font-style: normal;" +
                "src: url(\"${fontUrl("Roboto-Bold.ttf")}\")" +
                "} @font-face {" +
                "font-family: \"$fontFamily\";" +
                "font-weight: normal;" +
                "font-style: italic;" +
                "src: url(\"${fontUrl("Roboto-Italic.ttf")}\")" +
                "} @font-face {" +
                "font-family: \"$fontFamily\";" +
                "font-weight: bold;" +
                "font-style: italic;" +
                "src: url(\"${fontUrl("Roboto-BoldItalic.ttf")}\")" +
                "}"
    }

fun getFontCss(): String = MailHtmlEditor.baseCss

object MailStyle {
    /**
     * Calls the top-level function by its full name, because an unqualified call would resolve to
     * this member and recurse.
     */
    @JvmStatic
    fun getFontCss(): String = com.prilelia.desktop.view.mails.getFontCss()
}
