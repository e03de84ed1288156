/*
 * Supplies mail list rows as controller-and-pane pairs taken from object pools, one pool per list
 * design. The design is read from the emaillistdesign property on each call. Each of the three
 * pools is created lazily on MailListViewItem with 100 and a factory that loads the matching FXML
 * layout. The pooled FXMLLoader yields the MailListViewItem controller, which is returned with its
 * pane.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.modularlayout.ViewContext
import javafx.fxml.FXMLLoader
import javafx.scene.layout.Pane

object MailListViewItemFactory {

	fun createItem(programSettings: ViewContext, allowInteraction: Boolean): Pair<MailListViewItem, Pane> {
		val desingType = PropertyUtils.getEnumProperty(PropertyUtils.EmailListDesign.values(), "emaillistdesign", 0)
		val cache = when (desingType) {
			PropertyUtils.EmailListDesign.COMPACT -> {
				if (MailListViewItem.loaderCacheOne == null) {
					// Double-checked locking on the MailListViewItem class: the inner null check
					// repeats because another thread may have created the pool while this one
					// waited for the lock.
					synchronized(MailListViewItem::class.java) {
						if (MailListViewItem.loaderCacheOne == null) {
							// The lambda captures this first call's programSettings, so every item
							// the pool creates later uses that call's resource bundle, whatever
							// context later callers pass.
							MailListViewItem.loaderCacheOne = ObjectPool({ createCompactPair(programSettings) }, 100)
						}
					}
				}
				MailListViewItem.loaderCacheOne
			}
			PropertyUtils.EmailListDesign.NARROW -> {
				if (MailListViewItem.loaderCacheTwo == null) {
					synchronized(MailListViewItem::class.java) {
						if (MailListViewItem.loaderCacheTwo == null) {
							MailListViewItem.loaderCacheTwo = ObjectPool({ createNarrowPair(programSettings) }, 100)
						}
					}
				}
				MailListViewItem.loaderCacheTwo
			}
			else -> {
				if (MailListViewItem.loaderCacheThree == null) {
					synchronized(MailListViewItem::class.java) {
						if (MailListViewItem.loaderCacheThree == null) {
							MailListViewItem.loaderCacheThree = ObjectPool({ createDefaultPair(programSettings) }, 100)
						}
					}
				}
				MailListViewItem.loaderCacheThree
			}
		}
		val current = cache!!.take()

		val pair = Pair((current!!.first as FXMLLoader).getController<MailListViewItem>(), current.second)
		// Set on each call rather than at creation, so the flag matches this caller's request.
		pair.first.allowInteraction = allowInteraction
		return pair
	}

	/**
	 * FXMLLoader.load fails when getResource returns null, because the loader then has no
	 * location.
	 */
	private fun createCompactPair(programSettings: ViewContext): Pair<FXMLLoader, Pane> {
		val url = MailListViewItem::class.java.getResource("/com/prilelia/desktop/controller/maillistviewitem_compact.fxml")
		val loader = FXMLLoader(url, programSettings.bundle);
		val pane = loader.load<Pane>()
		return Pair(loader, pane)
	}

	private fun createNarrowPair(programSettings: ViewContext): Pair<FXMLLoader, Pane> {
		val url = MailListViewItem::class.java.getResource("/com/prilelia/desktop/controller/maillistviewitem_narrow.fxml")
		val loader = FXMLLoader(url, programSettings.bundle);
		val pane = loader.load<Pane>()
		return Pair(loader, pane)
	}

	private fun createDefaultPair(programSettings: ViewContext): Pair<FXMLLoader, Pane> {
		val url = MailListViewItem::class.java.getResource("/com/prilelia/desktop/controller/maillistviewitem.fxml")
		val loader = FXMLLoader(url, programSettings.bundle);
		val pane = loader.load<Pane>()
		return Pair(loader, pane)
	}


}
