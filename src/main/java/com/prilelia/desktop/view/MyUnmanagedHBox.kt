/*
 * Its owner must set its position and size itself, since the parent's layout skips unmanaged
 * children.
 */
package com.prilelia.desktop.view

import javafx.scene.layout.HBox

/**
 * HBox placed by hand over other content; it asks its parent for no layout.
 */
class MyUnmanagedHBox(spacing: Double) : HBox(spacing) {
    init {
        isManaged = false
    }
}
