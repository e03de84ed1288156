/*
 * Kotlin property pk maps to the getPk and setPk that the Java entities override.
 */
package com.prilelia.desktop.model.db

/**
 * A row of the table named like the class; pk is the key, 0 until the row is inserted.
 */
interface DbEntity {
    var pk: Int
}
