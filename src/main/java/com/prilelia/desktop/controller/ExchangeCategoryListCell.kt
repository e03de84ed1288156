/*
 * Shows exchange categories as check boxes whose checked state mirrors whether the category name
 * is in an encoded list of names kept as text elsewhere. The text is read through textSupplier
 * when a cell binds an item and again on every toggle. Each toggle rebuilds the text, hands it to
 * onTextChanged and then runs onUpdated.
 */
package com.prilelia.desktop.controller

import com.prilelia.common.sync.MimeTypes
import com.prilelia.desktop.model.db.ExchangeCategory
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.value.ObservableValue
import javafx.scene.control.cell.CheckBoxListCell
import javafx.util.Callback

class ExchangeCategoryListCell(
    private val textSupplier: () -> String,
    private val onTextChanged: (String) -> Unit,
    private val onUpdated: Runnable
) :
    CheckBoxListCell<ExchangeCategory>() {
    override fun updateItem(item: ExchangeCategory?, empty: Boolean) {
        if (!empty) {
            // A fresh property is built for each bound item and seeded from the current text, so
            // the box shows membership at the moment of binding.
            selectedStateCallback = Callback { createSelectedProperty(it) }
        }
        super.updateItem(item, empty)
        text = if (empty) "" else item?.name
    }

    private fun createSelectedProperty(category: ExchangeCategory): ObservableValue<Boolean> {
        val property = SimpleBooleanProperty(
            MimeTypes.splitAndDecode(textSupplier()).contains(category.name)
        )

        property.addListener { _, _, newValue ->
            val items: MutableList<String> = MimeTypes.splitAndDecode(
                textSupplier()
            ).toMutableList()
            if (newValue) {
                if (!items.contains(category.name)) {
                    items.add(category.name)
                }
            } else {
                items.remove(category.name)
            }
            onTextChanged(MailUtils.joinUrlEncodedValues(items))
            onUpdated.run()
        }
        return property
    }
}
