/*
 * Runs a location search dialog whose network work happens on background threads, while every UI
 * change is posted back with Platform.runLater. initialize disables the inputs and starts a thread
 * that reads the server's list of available location services, keeps the first one in service, and
 * then enables the inputs and shows provider attribution. If that load fails, the exception is
 * shown and the window closes. onSearch starts a thread that queries the chosen service with the
 * typed text and the default language, and then lists the results. Picking a result passes its
 * name to locationSelectedListener and closes the dialog.
 */
package com.prilelia.desktop.view.edit

import com.prilelia.common.http.HttpClientFactory
import com.prilelia.common.http.HttpHelper
import com.prilelia.desktop.controller.ProgramSettingsAware2
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.json.AvailableLocationServices
import com.prilelia.desktop.model.json.AvailableLocationServicesItem
import com.prilelia.desktop.network.ServerConfig
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.net.URL
import java.util.ArrayList
import java.util.Locale
import java.util.ResourceBundle
import javafx.application.Platform
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.collections.FXCollections
import javafx.fxml.Initializable
import javafx.scene.control.Button
import javafx.scene.control.ListView
import javafx.scene.control.TextField
import javafx.scene.text.Text
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.codehaus.jackson.JsonNode
import org.codehaus.jackson.map.DeserializationConfig
import org.codehaus.jackson.map.ObjectMapper

class LocationSearchDialog : ProgramSettingsAware2, Initializable {
    /**
     * Reading this before setProgramSettings has run throws, because the backing property is
     * lateinit.
     */
    fun getProgramSettings(): ViewContext = myProgramSettings

    override fun setProgramSettings(programSettings: ViewContext) {
        myProgramSettings = programSettings
    }

    companion object {

        /**
         * Called on the FX thread only after service has been assigned, so searching becomes
         * possible from here on. The attribution texts and their click handlers are shown only
         * when the service has a provider.
         */
        private fun onServiceLoaded(locationSearchDialog: LocationSearchDialog) {
            DialogUtils.setVisibleManaged(locationSearchDialog.textPleaseWait, false)
            locationSearchDialog.tfSearch.isDisable = false
            locationSearchDialog.buttonSearch.isDisable = false

            locationSearchDialog.tfSearch.requestFocus()

            locationSearchDialog.service.provider?.let {
                locationSearchDialog.textSearchPerformed.text = locationSearchDialog.myProgramSettings.bundle.getString("searchperformedusing") + " " + it.name
                locationSearchDialog.textSearchPerformed.setOnMouseClicked(ProviderLinkHandler(it))

                locationSearchDialog.textPrivacyPolicy.text = locationSearchDialog.myProgramSettings.bundle.getString("clickhereprivacypolicy")
                locationSearchDialog.textPrivacyPolicy.setOnMouseClicked(PrivacyLinkHandler(locationSearchDialog, it))

                DialogUtils.setVisibleManaged(locationSearchDialog.textSearchPerformed, true)
                DialogUtils.setVisibleManaged(locationSearchDialog.textPrivacyPolicy, true)
            }
        }

        /**
         * The dialog cannot search without a service, so a failed load closes it instead of
         * leaving the inputs disabled.
         */
        private fun showSearchError(e: java.lang.Exception, locationSearchDialog: LocationSearchDialog) {
            DialogUtils.showException(e)
            locationSearchDialog.tfSearch.scene.window.hide()
        }

        /**
         * Blocks on the network, so initialize calls it on a worker thread.
         */
        private fun loadSearchService(locationSearchDialog: LocationSearchDialog) {
            try {
                val availableServicesResponse = HttpHelper.fetchPlain(
                        ServerConfig.baseUrl() + "/address/availableservices.json")

                val mapper = ObjectMapper()
                // Lets the JSON carry fields that AvailableLocationServices does not declare.
                mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false)

                val availableLocationServices: AvailableLocationServices = mapper.readValue(availableServicesResponse, AvailableLocationServices::class.java)

                // Takes the first entry in the items map's iteration order. An empty map makes
                // next() throw NoSuchElementException, which the catch turns into the error
                // dialog.
                locationSearchDialog.service = availableLocationServices.items.values.iterator().next()

                Platform.runLater {
                    onServiceLoaded(locationSearchDialog)
                }
            } catch (e: Exception) {
                Platform.runLater {
                    showSearchError(e, locationSearchDialog)
                }
            }
        }

        /**
         * Only the name of the newly selected result, c, reaches the listener.
         */
        private fun onResultSelected(locationSearchDialog: LocationSearchDialog, a: ObservableValue<out LocationResult?>, b: LocationResult?, c: LocationResult) {
            locationSearchDialog.locationSelectedListener.locationSelected(c.name)
            locationSearchDialog.tfSearch.scene.window.hide()
        }

        private fun showResults(locationSearchDialog: LocationSearchDialog, list: ArrayList<LocationResult>) {
            locationSearchDialog.listViewResults.cellFactory = ResultCellFactory()

            // Replaces whatever the list showed before with the new results.
            locationSearchDialog.listViewResults.items = FXCollections.observableList(list)

            locationSearchDialog.listViewResults.selectionModel.selectedItemProperty().addListener(ChangeListener{ a, b, c ->
                onResultSelected(locationSearchDialog, a, b, c)
            })
        }

        private fun performSearch(locationSearchDialog: LocationSearchDialog) {
            val location = locationSearchDialog.tfSearch.text
            val ignored = ""

            // Only searches for texts longer than three characters that differ from the last search
            if (location.length > 3 && locationSearchDialog.lastSearch != location) {
                // For example, "Ulm" (3 characters) is skipped while "Oslo" (4) is sent. The
                // language is the JVM default locale's language code, such as "de".
                val language = Locale.getDefault().language

                // The service's link is appended under /address/. The !! throws if the combined
                // string is not a valid HTTP URL.
                val endpoint = HttpUrl.parse(ServerConfig.baseUrl() + "/address/" + locationSearchDialog.service.link)!!
                val searchEndpoint = endpoint.newBuilder()
                        .addQueryParameter("location", location)
                        .addQueryParameter("viewbox", ignored)
                        .addQueryParameter("language", language)
                        .build()

                val call = HttpClientFactory.getClient().newCall(Request.Builder()
                        .url(searchEndpoint)
                        .build())

                // A synchronous call that is fine here because performSearch runs on the thread
                // started by onSearch.
                val response = call.execute()

                if (response.isSuccessful) {
                    // lastSearch is set only on success, so a failed request can be repeated with
                    // the same text, while a non-success response shows no results.
                    locationSearchDialog.lastSearch = location

                    val result = ArrayList<LocationResult>()

                    val mapper = ObjectMapper()
                    val tree = mapper.readTree(response.body()?.string())

                    // Expects an object with a "result" array. A missing name becomes an empty
                    // string, and a missing type stays null.
                    for (jsonNode: JsonNode in tree.get("result")) {
                        val name = jsonNode.get("name")?.textValue ?: ""

                        result.add(LocationResult(name, jsonNode.get("type")?.textValue))
                    }

                    Platform.runLater {
                        showResults(locationSearchDialog, result)
                    }
                }
            }
        }
    }


    /**
     * initialize reads these controls, so they must be set before it is called.
     */
    lateinit var tfSearch: TextField

    lateinit var buttonSearch: Button

    lateinit var textPleaseWait: Text

    lateinit var textSearchPerformed: Text

    lateinit var textPrivacyPolicy: Text

    lateinit var listViewResults: ListView<LocationResult>

    /**
     * Supplies the resource bundle used for the attribution and privacy texts.
     */
    lateinit var myProgramSettings: ViewContext

    /**
     * Written by loadSearchService on its worker thread and read by onServiceLoaded and
     * performSearch. The search inputs stay disabled until it is set.
     */
    private lateinit var service: AvailableLocationServicesItem

    /**
     * The last text whose search succeeded; null means none has succeeded yet.
     */
    private var lastSearch: String? = null

    /**
     * Must be assigned before a result is picked, or onResultSelected throws
     * UninitializedPropertyAccessException.
     */
    lateinit var locationSelectedListener: LocationSelectedListener

    override fun initialize(location: URL?, resources: ResourceBundle?) {
        tfSearch.isDisable = true
        buttonSearch.isDisable = true
        // As the default button, it fires when Enter is pressed in the dialog.
        buttonSearch.isDefaultButton = true

        DialogUtils.setVisibleManaged(textPleaseWait, true)
        DialogUtils.setVisibleManaged(textSearchPerformed, false)
        DialogUtils.setVisibleManaged(textPrivacyPolicy, false)

        Thread {
            loadSearchService(this)
        }.start()
    }

    fun onSearch() {
        // Each call uses a fresh thread so the blocking HTTP request never runs on the FX thread.
        Thread {
            performSearch(this)
        }.start()
    }
}
