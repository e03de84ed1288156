/*
 * Wraps stored settings as JavaFX properties. Each property reads its setting once in init and
 * again whenever its redrawable runs. Every class reads through PropertyUtils with its name and
 * default, so the property shows the stored value or, while the setting is unset, the default.
 * Some classes convert the value on the way: by negation, by comparing it with one int, from ARGB
 * to Color, from ordinal to enum constant, or from the presence of a value to a boolean.
 */
package com.prilelia.desktop.persistency

import com.prilelia.desktop.foundation.DialogUtils
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleIntegerProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.scene.paint.Color
import javafx.scene.text.Font

/*
 * JavaFX properties that show a setting. PropertyUtils registers each one's redrawable for the
 * setting's name, so the property follows writes made elsewhere; the listeners PropertyUtils adds
 * write changes of the property back.
 */

/**
 * A boolean setting; with inverted the property holds the negation of the stored value.
 */
class PersistentBooleanProperty(private val name: String, private val defaultValue: Boolean, private val inverted: Boolean) :
    SimpleBooleanProperty() {

    @JvmField
    val redrawable = Redrawable { set(read()) }

    init {
        set(read())
    }

    private fun read(): Boolean {
        // The default is negated along with the stored value, so defaultValue is what the property
        // shows while the setting is unset. For example, with inverted and defaultValue true, the
        // stored default read is false and the property shows true.
        val stored = PropertyUtils.getBooleanProperty(name, if (inverted) !defaultValue else defaultValue)
        return if (inverted) !stored else stored
    }
}

/**
 * A boolean over an int setting: true while the setting holds trueValue.
 */
class IntBackedBooleanProperty(private val name: String, private val trueValue: Int, private val falseValue: Int) :
    SimpleBooleanProperty() {

    @JvmField
    val redrawable = Redrawable { set(read()) }

    init {
        set(read())
    }

    /**
     * An unset setting reads as falseValue and so gives false. Any stored value other than
     * trueValue also gives false, for example 1 when trueValue is 2.
     */
    private fun read(): Boolean = PropertyUtils.getIntegerProperty(name, falseValue) == trueValue
}

class PersistentIntegerProperty(private val name: String, private val defaultValue: Int) : SimpleIntegerProperty() {

    @JvmField
    val redrawable = Redrawable { set(PropertyUtils.getIntegerProperty(name, defaultValue)) }

    init {
        set(PropertyUtils.getIntegerProperty(name, defaultValue))
    }
}

/**
 * A font setting in the "size:0:style:family" form.
 */
class PersistentFontProperty(private val name: String, private val defaultValue: String) : SimpleObjectProperty<Font>() {

    @JvmField
    val redrawable = Redrawable { set(PropertyUtils.getFontProperty(name, defaultValue)) }

    init {
        set(PropertyUtils.getFontProperty(name, defaultValue))
    }
}

/**
 * A colour setting stored as an ARGB int.
 */
class PersistentColorProperty(private val name: String, private val defaultValue: Int) : SimpleObjectProperty<Color>() {

    @JvmField
    val redrawable = Redrawable { set(read()) }

    init {
        set(read())
    }

    /**
     * The stored int goes through DialogUtils.toColor on every read, including each redraw.
     */
    private fun read(): Color = DialogUtils.toColor(PropertyUtils.getIntegerProperty(name, defaultValue))
}

/**
 * An enum setting stored as the constant's ordinal.
 */
class PersistentEnumProperty<T>(private val values: Array<T>, private val name: String, private val defaultValue: Int) :
    SimpleObjectProperty<T>() {

    /**
     * getEnumProperty is given the constants to pick from by the stored ordinal, with defaultValue
     * used while unset.
     */
    @JvmField
    val redrawable = Redrawable { set(PropertyUtils.getEnumProperty(values, name, defaultValue)) }

    init {
        set(PropertyUtils.getEnumProperty(values, name, defaultValue))
    }
}

/**
 * True while the setting holds a value of its own, false while it is unset (its default applies).
 */
class PersistentBooleanValue(private val name: String) : SimpleObjectProperty<Boolean>() {

    /**
     * Only the presence of a stored value counts, not what it holds.
     */
    @JvmField
    val redrawable = Redrawable { set(PropertyUtils.getProperty(name) != null) }

    init {
        set(PropertyUtils.getProperty(name) != null)
    }
}
