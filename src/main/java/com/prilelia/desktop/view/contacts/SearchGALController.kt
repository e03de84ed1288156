package com.prilelia.desktop.view.contacts

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.network.contacts.ContactMatchCollector
import com.prilelia.desktop.network.contacts.ContactRepository
import com.prilelia.desktop.view.edit.ContactSelectedListener
import com.sun.javafx.collections.ObservableListWrapper
import io.reactivex.Single
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler
import io.reactivex.schedulers.Schedulers
import java.net.URL
import java.util.ArrayList
import java.util.ResourceBundle
import javafx.beans.value.ObservableValue
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Button
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.scene.control.ProgressIndicator
import javafx.scene.control.TextField
import javafx.util.Callback

public class SearchGALController : Initializable {
	@FXML
	public lateinit var listViewContacts: ListView<ContactEntry>
	@FXML
	public lateinit var buttonSearch: Button
	@FXML
	public lateinit var textFieldSearch: TextField
	@FXML
	public lateinit var progressIndicatorContacts: ProgressIndicator

	/** Listener for contact selection.  */
	public lateinit var contactSelectedListener: ContactSelectedListener<ContactEntry>

	override fun initialize(location: URL?, resources: ResourceBundle?) {
		// Any selection is passed on to the listener and closes the dialog.
		listViewContacts.selectionModel.selectedItemProperty().addListener { value, oldValue, newValue -> handleContactSelected(value, oldValue, newValue) }
		listViewContacts.cellFactory = Callback(::createContactCell)
		textFieldSearch.requestFocus()
	}

	/**
	 * Search for contacts based on search input.
	 *
	 * @param actionEvent Button press event (unused).
	 */
	public fun onSearch(actionEvent: ActionEvent?) {
		progressIndicatorContacts.isVisible = true
		// The search runs on the io scheduler, and its result is handled on the JavaFX thread.
		Single.fromCallable { searchContacts() }
				.subscribeOn(Schedulers.io())
				.observeOn(JavaFxScheduler.platform())
				.subscribe { result: ArrayList<ContactEntry>?, error: Throwable? -> showSearchResults(result ?: arrayListOf(), error) }
	}

	/**
	 * Callback called when new item from [listViewContacts] is selected.
	 * Passes the selected contact entry to the listener and closes the dialog.
	 *
	 * @param value Change value (unused).
	 * @param oldValue Old value (unused).
	 * @param newValue New value containing selected [ContactEntry].
	 */
	private fun handleContactSelected(value: ObservableValue<out ContactEntry?>, oldValue: ContactEntry?, newValue: ContactEntry?) {
		// newValue is null when the selection is cleared.
		contactSelectedListener.contactSelected(newValue)
		listViewContacts.scene.window.hide()
	}

	/**
	 * Allocate contact search cell for [ListCell].
	 */
	private fun createContactCell(listView: ListView<ContactEntry>): ListCell<ContactEntry> = ContactSearchCell()

	/**
	 * Search for contacts matching the search input.
	 *
	 * @return List of contact entries matching the search.
	 */
	private fun searchContacts(): ArrayList<ContactEntry> {
		val result: ArrayList<ContactEntry> = arrayListOf()
		val repository: ContactRepository = ContactRepository.getInstance()!!
		val search: String = textFieldSearch.text
		// Matches are appended to result.
		repository.addMatchingContacts(search, ContactMatchCollector(), result)
		return result
	}

	/**
	 * JavaFX callback that is called when search has finished.
	 *
	 * @param result List of contact entries matching the search.
	 * @param error Error that occurred during the search or `null` if there was no error.
	 */
	private fun showSearchResults(result: ArrayList<ContactEntry>, error: Throwable?) {
		progressIndicatorContacts.isVisible = false
		if (error != null) {
			DialogUtils.showError(error)
			return
		}
		// Each search replaces the previous list.
		listViewContacts.items = ObservableListWrapper(result)
	}
}
