/*
 * isInBlockquote starts as false until a report sets it.
 */
package com.prilelia.desktop.model.json

/**
 * State the mail editor page reports to the program: whether the caret is inside a quote.
 */
class HtmlMailEditorUtils {
    var isInBlockquote: Boolean = false
}
