/*
 * Keeps one listener registered on at most one change source and moves it when the source is
 * replaced; setting null only unregisters it.
 */
package com.prilelia.desktop.foundation

class ListenerBinding<T>(
   private val listener: Callback3<T>,
   private var source: ChangeNotifier<T>? = null
) {

   init {
      source?.addListener(listener)
   }

   @Synchronized
   fun setSource(source: ChangeNotifier<T>?) {
      this.source?.removeListener(listener)
      source?.addListener(listener)
      this.source = source
   }

}
