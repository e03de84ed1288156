/*
 * Renders one Account per list row from an FXML layout that each cell loads once, with the cell as
 * controller so the @FXML fields bind. Each updateItem fills the labels with the account's name,
 * its type, its calendar and contact counts from the database, and its last sync time. It also
 * sets the checkbox from the account's visibility. Toggling the checkbox updates the strikethrough
 * on the labels. If visibility actually changed, the account is saved and the ViewContext settings
 * fire a data change and refresh.
 */
package com.prilelia.desktop.view.accounts

import com.prilelia.desktop.controller.Controller
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.AccountRepository
import com.prilelia.desktop.network.NetworkUtils
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.view.modularlayout.ViewContext

import java.io.IOException
import java.text.DateFormat
import java.util.ResourceBundle

import javafx.fxml.FXML
import javafx.fxml.FXMLLoader
import javafx.scene.control.CheckBox
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.layout.Pane

class AccountsListCell(private val resources: ResourceBundle, private val programSettings: ViewContext) : ListCell<Account>() {

    @FXML
    lateinit var labelName: Label

    @FXML
    lateinit var vBox: Pane

    @FXML
    lateinit var labelType: Label

    @FXML
    lateinit var labelCalendars: Label

    @FXML
    lateinit var labelContacts: Label

    @FXML
    lateinit var lastSync: Label

    @FXML
    lateinit var checkBoxAccount: CheckBox

    private var fxmlLoader: FXMLLoader? = null

    /**
     * This is the account shown now. The single checkbox listener reads it, because that listener
     * serves every account the reused cell later displays.
     */
    private var currentAccount : Account? = null

    /**
     * Passes whether the box is unchecked to DialogUtils.setStyleClass for the "strikethrough"
     * class on all five labels.
     */
    private fun applyStrikethrough() {
        DialogUtils.setStyleClass(!checkBoxAccount.isSelected, "strikethrough", labelContacts, labelCalendars,
                labelName, labelType, lastSync)
    }

    override fun updateItem(item: Account?, empty: Boolean) {
        super.updateItem(item, empty)
        // Empty rows clear both text and graphic so a reused cell shows nothing of its previous
        // account.
        if (empty || item == null) {
            text = null
            graphic = null
        } else {
            currentAccount = item
            // The layout loads and the listener is added only on the first non-empty item; later
            // calls reuse the bound controls.
            if (fxmlLoader == null) {
                fxmlLoader = FXMLLoader(javaClass.getResource("/com/prilelia/desktop/controller/singleaccountlistentry.fxml"));
                fxmlLoader!!.setController(this);

                try {
                    fxmlLoader!!.load()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                checkBoxAccount.selectedProperty().addListener { _, _, newValue ->
                    applyStrikethrough()
                    val currentAccount = currentAccount!!
                    // When updateItem sets the box to the account's own visibility, this
                    // comparison fails and nothing is saved or refreshed.
                    if (currentAccount.isVisible != newValue) {
                        this.currentAccount!!.isVisible = newValue
                        AccountRepository.getInstance(resources).saveAccount(currentAccount)
                        programSettings.settings.fireDataChanged()
                        programSettings.settings.refresh()
                    }
                }
            }
            labelName.text = item.displayName
            if (item.accountType == Account.AccountType.LOCAL_SYNC) {
                // For local-sync accounts Controller.localSyncServer must be non-null, or the !!
                // throws.
                val port = Controller.localSyncServer!!.port
                val addresses = NetworkUtils.getLocalIpAddresses(false)
                var altText = resources.getString(item.accountType.resName)
                // The first address's URL follows the type name, and the rest are listed
                // comma-separated in parentheses. For example, three addresses give "Type url1
                // (url2, url3)". With no addresses, only the type name shows.
                if (addresses.isNotEmpty()) {
                    altText += " https://" + addresses[0] + ":" + port + "/account" + item.pk
                    if (addresses.size > 1) {
                        altText += " ("
                        // The loop starts at 1 because the first address is already written. A
                        // comma goes before every entry in the parentheses after the first.
                        for (count in 1 until addresses.size) {
                            if (count > 1) {
                                altText += ", "
                            }
                            altText += "https://" + addresses[count] + ":" + port + "/account" + item.pk
                        }
                        altText += ")"
                    }
                }
                labelType.text = altText
            } else {
                labelType.text = resources.getString(item.accountType.resName)
            }
            // These counts are queried again on every updateItem, so each rebind of a reused cell
            // queries the database.
            val numCalendars = DatabaseAccess.getInstance().queryInt("SELECT COUNT(pk) FROM Calendar WHERE fkAccount=" + item.pk)
            labelCalendars.text = numCalendars.toString() + " " + resources.getString("calendars")
            // The contacts count shows only for accounts with contacts scope that are not
            // MAC_CALENDAR. Otherwise the label is hidden and its text is left as it was.
            if (item._isHasContactsScope() && item.accountType != Account.AccountType.MAC_CALENDAR) {
                labelContacts.isVisible = true
                val numContacts = DatabaseAccess.getInstance().queryInt("SELECT COUNT(pk) FROM Contact WHERE fkAccount=" + item.pk)
                labelContacts.text = numContacts.toString() + " " + resources.getString("contacts")
            } else {
                labelContacts.isVisible = false
            }
            val lastSyncDate = item.lastSuccessfulSync
            // Never-synced accounts show an empty string; otherwise the default locale's date-time
            // format is used.
            lastSync.text = if (lastSyncDate != null) DateFormat.getDateTimeInstance().format(lastSyncDate) else ""
            checkBoxAccount.isSelected = item.isVisible
            // Called directly because the listener fires only when the selected value changes.
            applyStrikethrough()
            text = null
            // The FXML-bound vBox is shown as the graphic instead of text.
            graphic = vBox
        }
    }

}
