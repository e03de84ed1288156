/*
 * Instances come only from the Byte constructor, whose argument is unused.
 */
package com.prilelia.desktop.controller

class ThemePickerConstructorMarker private constructor() {
    constructor(marker: Byte) : this()
}
