package com.prilelia.desktop.persistency

import javafx.beans.value.ObservableValue

class BooleanPreference(
    var propertyName: String,
    var defaultValue: Boolean
) {

    var negated = false

    /**
     * Each read creates a new property that is not stored in the database. When negated, the
     * inverted value is returned.
     */
    val observable: ObservableValue<Boolean>?
        get() =
            if (negated) {
                PropertyUtils.createBooleanProperty(
                    propertyName,
                    defaultValue,
                    storeInDB = false
                ).not()
            } else {
                PropertyUtils.createBooleanProperty(
                    propertyName,
                    defaultValue,
                    storeInDB = false
                )
            }

}
