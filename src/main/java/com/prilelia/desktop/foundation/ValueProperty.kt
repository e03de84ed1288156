package com.prilelia.desktop.foundation

import javafx.beans.property.SimpleObjectProperty

/**
 * An object property with a start value.
 */
class ValueProperty<T>(initialValue: T) : SimpleObjectProperty<T>(initialValue)
