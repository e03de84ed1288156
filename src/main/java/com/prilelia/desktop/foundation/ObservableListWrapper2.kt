package com.prilelia.desktop.foundation

import com.sun.javafx.collections.ObservableListWrapper

/**
 * An observable list over the given list, whose subclasses can fire their own changes.
 */
open class ObservableListWrapper2<T>(list: MutableList<T>) : ObservableListWrapper<T>(list)
