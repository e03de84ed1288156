package com.prilelia.desktop.persistency

import javafx.beans.value.ObservableValue

class BooleanPreference(
    @JvmField var propertyName: String,
    @JvmField var defaultValue: Boolean
) {

    @JvmField
    var negated = false

    /**
     * Each read creates a new property bound to the setting. When negated, the
     * inverted value is returned.
     */
    val observable: ObservableValue<Boolean>?
        get() =
            if (negated) {
                PropertyUtils.createBooleanProperty(
                    propertyName,
                    defaultValue,
                    false
                ).not()
            } else {
                PropertyUtils.createBooleanProperty(
                    propertyName,
                    defaultValue,
                    false
                )
            }

}
