/*
 * Picks the UI font family name once, on first access: Segoe UI on Windows, Roboto elsewhere.
 */
package com.prilelia.desktop.view.mails

import org.apache.commons.lang.SystemUtils

object FontFamilies {
	val fontFamily: String
		get() = fontFamilyCache.value

	private val fontFamilyCache =
		lazy {
			if (SystemUtils.IS_OS_WINDOWS) {
				"Segoe UI"
			} else {
				"Roboto"
			}
		}
}
