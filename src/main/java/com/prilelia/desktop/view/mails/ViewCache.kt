package com.prilelia.desktop.view.mails

/**
 * The pools of loaded list item views.
 */
typealias ViewCache<T> = ObjectPool<T>
