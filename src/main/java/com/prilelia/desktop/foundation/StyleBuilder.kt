/*
 * Joins the CSS of its elements into one inline style on a weakly held node.
 */
package com.prilelia.desktop.foundation

import java.lang.ref.WeakReference
import java.util.ArrayList

import javafx.scene.Node

class StyleBuilder(node: Node) {

   private val nodeRef: WeakReference<Node> = WeakReference(node)
   private val elements = ArrayList<StyleElement>()

   fun addElement(element: StyleElement): StyleBuilder {
      element.owner = this
      elements.add(element)
      return this
   }

   fun apply(): StyleBuilder {
      // Once the node has been collected, detaching stops color listeners from calling apply
      // again.
      if (nodeRef.get() == null) {
         elements.forEach {
            it.detach()
         }
      }
      nodeRef.get()?.style = elements.map { it.toCss() }.joinToString(";")
      return this
   }

}
