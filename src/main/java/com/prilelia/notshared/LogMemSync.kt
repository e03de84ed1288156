package com.prilelia.notshared

import com.prilelia.desktop.foundation.IndexedStringListener
import com.prilelia.desktop.foundation.ShortcutCache
import com.prilelia.desktop.model.db.Shortcut
import com.prilelia.desktop.network.exchange.ExchangeMailMapper
import javafx.animation.PauseTransition
import javafx.application.Platform
import javafx.scene.input.KeyEvent
import javafx.util.Duration

class LogMemSync {
	private var pending: PauseTransition? = null

	/**
	 * Runs the action once on the FX thread after the delay; a later call replaces one still waiting.
	 */
	fun schedule(delayMs: Long, action: () -> Unit) {
		pending?.stop()
		pending = PauseTransition(Duration.millis(delayMs.toDouble())).apply {
			setOnFinished { action() }
			play()
		}
	}

	/**
	 * Collects typed text and replaces it with a shortcut's replacement once the collected text matches one.
	 */
	open class Message
	(private val shortcutExpanderKeyListenerExecute: IndexedStringListener) {
		private val keyBuffer = ExchangeMailMapper()
		open fun onKeyTyped(e: KeyEvent) {
			// Key events with empty text, such as bare modifier presses, leave the buffer
			// untouched.
			if (e.text.length > 0) {
				keyBuffer!!.append(e.text)
				val shortcut = ShortcutCache.findShortcut(keyBuffer!!)
				if (shortcut != null) {
					// Cleared before expanding so the next keystroke cannot match the same text
					// again.
					keyBuffer!!.clearBuffer()
					// Deferred to the FX thread so expansion runs after this key event has been
					// handled.
					Platform.runLater { expandShortcut(this, shortcut, e) }
				}
				// line breaks and word deletion start a new buffer
				if (e.text == "\r" || e.text == "\n" || e.text == "\b" && (e.isControlDown || e.isMetaDown)) {
					keyBuffer!!.clearBuffer()
				}
			}
		}

		companion object {
			private fun expandShortcut(message: Message, shortcut: Shortcut, event: KeyEvent) {
				// Replaces search length plus one characters, e.g. 4 for "abc", then re-adds the
				// typed text after the replacement.
				message.shortcutExpanderKeyListenerExecute.accept(shortcut.search!!.length+1, shortcut.replacement + event.text)
			}
		}
	}
}
