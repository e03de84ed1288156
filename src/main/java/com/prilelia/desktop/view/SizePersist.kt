/*
 * One method, setLocation, receives the new width and height as doubles.
 */
package com.prilelia.desktop.view

/**
 * Keeps the size a resizable text area was given.
 */
interface SizePersist {
    fun setLocation(width: Double, height: Double)
}
