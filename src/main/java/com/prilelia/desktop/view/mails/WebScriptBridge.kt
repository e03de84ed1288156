/*
 * Runs JavaScript source, or calls a named script function with one string argument.
 */
package com.prilelia.desktop.view.mails

interface WebScriptBridge {
	fun evaluate(js: String): String?

	fun callFunction(function: String, arg: String)
}
