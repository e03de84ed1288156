/*
 * Exposes an EditKeywordController's selectedCalendarIds as a SetPropertyAccessor, reading and
 * replacing that set directly on the controller.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.foundation.SetPropertyAccessor

class EditKeywordSelection(private val controller: EditKeywordController) : SetPropertyAccessor {

    override fun getValues(): MutableSet<Int> = controller.selectedCalendarIds

    override fun setValues(list: MutableSet<Int>) {
        controller.selectedCalendarIds = list
    }
}
