/*
 * Supplies up to two link strings, either of which may be null.
 */
package com.prilelia.desktop.view

/**
 * The links a link text opens: the primary one, else the secondary one.
 */
interface LinkTarget {
    fun primary(): String?
    fun secondary(): String?
}
