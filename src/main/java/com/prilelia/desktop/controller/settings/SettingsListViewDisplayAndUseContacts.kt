/*
 * Builds the contacts settings pane with the formBuilder it inherits from BasePaneSettingsVBox,
 * taking every label from the view context's bundle. It adds four sections in order: view, search,
 * sync and calls. Each check box and choice row is created with a settings key and a default
 * value, for example contactsshowphotos defaulting to true. The calls section is a radio group
 * under contactscallaction. Each option has a callback that adds that option's own hint, and extra
 * fields where needed, through the FormBuilder the callback receives.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.view.custom.FormBuilder
import com.prilelia.desktop.view.custom.RadioOption
import com.prilelia.desktop.view.modularlayout.ViewContext
import unnamed.StageWindow.Companion.addRedTextWhenChecked
import java.util.ResourceBundle

/**
 * Settings for display and use of contacts.
 */
class SettingsListViewDisplayAndUseContacts(programSettings: ViewContext)
    : BasePaneSettingsVBox(programSettings.bundle) {
    private val persistencyStore: CalendarData = programSettings.settings

    init {
        val resourceBundle = programSettings.bundle

        formBuilder.addSectionHeader(resourceBundle.getString("view"))
        formBuilder.addNode(
                Utils.createCheckBox(resourceBundle.getString("showphotos"), "contactsshowphotos", true),
                null, 0)

        formBuilder.addSectionHeader(resourceBundle.getString("search"))
        ArrayList<String>()
        val strWhenSearching = resourceBundle.getString("whensearchingforwords")
        // The choice row stores an index under contactsallany: 0 is the all-words option and 1 is
        // the any-word option, and the default 0 selects all words.
        formBuilder.addNode(
                Utils.createChoiceRow(
                        strWhenSearching, listOf(resourceBundle.getString("searchall"),
                        resourceBundle.getString("searchany")), "contactsallany", 0),
                null, 0)
        formBuilder.addNode(
                Utils.createCheckBox(resourceBundle.getString("searchaddress"),
                        "contactssearchaddress", false),
                null, 0)
        formBuilder.addNode(
                Utils.createCheckBox(resourceBundle.getString("searchphonenumbers"),
                        "contactssearchphone", false),
                null, 0)
        formBuilder.addNode(
                Utils.createCheckBox(resourceBundle.getString("searchnotes"),
                        "contactssearchnotes", false),
                null, 0)

        val strAddressFormat = resourceBundle.getString("addressformat")
        // These two option names are fixed text, not bundle lookups, so they show the same in
        // every language; index 0 is the default.
        formBuilder.addNode(
                Utils.createChoiceRow(strAddressFormat, listOf("Google", "Plannerly"), "contactsadrformat", 0),
                null, 0)
        val strListFormat = resourceBundle.getString("listformat")
        // Stores 0, 1 or 2 under contactsnameformat for the default, first-last and last-first
        // orders, and 0 is the default.
        formBuilder.addNode(
                Utils.createChoiceRow(
                        strListFormat,
                        listOf(resourceBundle.getString("defaultstring"), resourceBundle.getString("firstnamelastname"),
                                resourceBundle.getString("lastnamefirstname")),
                        "contactsnameformat", 0),
                null, 0)

        formBuilder.addSectionHeader(resourceBundle.getString("sync"))
        formBuilder.addNode(
                Utils.createCheckBox(
                        resourceBundle.getString("showdeletedcontactsaftersync"),
                        "contactssyncshowdeleted",
                        false),
                null, 0)
        // Kept in a variable so it can go through the addRedTextWhenChecked extension before it is
        // added to the form.
        val checkBoxUploadOnly = Utils.createCheckBox(
                resourceBundle.getString("onlyuploadcontacts"),
                "contactssyncuploadonly",
                false)
        formBuilder.addNode(checkBoxUploadOnly.addRedTextWhenChecked(), null, 0)

        // Contacts Call Action
        /**
         * Telefonnummer-Behandlung: 0 = zum Telefon senden, 1 = URL aufrufen.
         */
        formBuilder.addSectionHeader(resourceBundle.getString("calls"))

        // contactscallaction
        formBuilder.addRadioGroup(
                "contactscallaction",
                0,
                listOf(
                    RadioOption(resourceBundle.getString("sendtophone")) {
                        // Option 0 adds only a hint, and it goes into the FormBuilder handed to
                        // this callback rather than into the pane's own formBuilder.
                        addSentToPhoneHint(resourceBundle, it)
                    },
                    RadioOption(resourceBundle.getString("openwebsite")) {
                        // Option 1 adds a hint plus the URL field and browser-window check box,
                        // all through the callback's FormBuilder.
                        addOpenWebsiteHint(resourceBundle, it)
                    }
                )
        )
    }

    private fun addSentToPhoneHint(resourceBundle: ResourceBundle, formBuilder: FormBuilder) {
        val label = formBuilder.addPlainLabel(resourceBundle.getString("senttophonehint"))
        // Wrapping lets a long hint break over several lines instead of widening the pane.
        label.isWrapText = true
    }

    private fun addOpenWebsiteHint(resourceBundle: ResourceBundle, formBuilder: FormBuilder) {
        val label = formBuilder.addPlainLabel(resourceBundle.getString("contactwebsitehint"))
        label.isWrapText = true

        // Stores the URL under contactscallactionurl, starting empty; the check box below defaults
        // to true under contactscallactionurlshow.
        formBuilder.addNode(Utils.createBoundTextField("contactscallactionurl", ""), null, 0)

        formBuilder.addNode(
            Utils.createCheckBox(
                resourceBundle.getString("showbrowserwindow"),
                "contactscallactionurlshow",
                true
            ),
            null, 0
        )
    }
}
