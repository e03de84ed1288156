package com.prilelia.desktop.foundation

import javafx.beans.property.SimpleObjectProperty

/**
 * An object property that starts empty.
 */
class ObservableObjectProperty<T> : SimpleObjectProperty<T>()
