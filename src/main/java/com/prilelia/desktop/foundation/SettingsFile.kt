/*
 * Writes every stored DbProperty that has both a name and a value into a java.util.Properties
 * file, and reads such a file back through PropertyUtils. The keys in KEPT_OUT are skipped in both
 * directions.
 */
package com.prilelia.desktop.foundation

import com.prilelia.desktop.model.db.DbProperty
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.persistency.PropertyUtils
import java.io.Reader
import java.io.Writer
import java.util.Properties
import java.util.ResourceBundle

/**
 * Exports the settings to a file and imports them again. Licence, account and database state is
 * neither written nor read.
 */
object SettingsFile {

    /**
     * Keys that are never exported or imported; an imported file that holds them leaves the stored
     * values as they are.
     */
    private val KEPT_OUT = setOf("lstat", "lupdunt", "lfirst", "llast", "cgsaccid", PropertyUtils.anonUidKey,
        "generaldbtimezone", "DBVERSION")

    @JvmStatic
    fun exportSettings(calendarData: CalendarData?, writer: Writer) {
        val properties = Properties()
        for (p in DatabaseAccess.getInstance().findAll(DbProperty::class.java)) {
            if (p.name != null && p.value != null && p.name !in KEPT_OUT) properties.setProperty(p.name, p.value)
        }
        // The writer is only flushed here, so the caller closes it; importSettings, by contrast,
        // closes its reader through use.
        properties.store(writer, "PrileLia settings")
        writer.flush()
    }

    @JvmStatic
    fun importSettings(reader: Reader, calendarData: CalendarData?, bundle: ResourceBundle?) {
        val properties = Properties()
        reader.use { properties.load(it) }
        for (name in properties.stringPropertyNames()) {
            if (name !in KEPT_OUT) PropertyUtils.setProperty(name, properties.getProperty(name))
        }
        // Redraw listeners are notified once, after all properties are set, not once per key.
        PropertyUtils.notifyRedrawListeners()
    }
}
