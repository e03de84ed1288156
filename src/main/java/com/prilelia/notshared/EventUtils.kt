/*
 * Holds one shared SQL literal used to compare boolean columns.
 */
package com.prilelia.notshared

object EventUtils {
    /**
     * The SQL literal for true, to compare BOOLEAN columns with.
     */
    const val sqlTrue = "TRUE"
}
