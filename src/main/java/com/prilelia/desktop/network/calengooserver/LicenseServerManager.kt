/*
 * Asks the store server for the licence status of the app server account and turns the reply into
 * a LicenseInfo. fetchLicense gets the account id through ServerClient, which may create an
 * account first. requestLicense then sends that id, the UI language, the build number and the
 * licence type as query parameters. A failed HTTP status is retried after a pause, and every other
 * failure ends as LICENSE_UNKNOWN.
 */
package com.prilelia.desktop.network.calengooserver

import com.prilelia.desktop.controller.MailUtils
import com.prilelia.desktop.foundation.BuildInfo
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.logging.Logger
import okhttp3.HttpUrl
import okhttp3.Request
import org.apache.commons.lang.StringUtils

object LicenseServerManager {
	private val licenseType = ""
	private var licenseOverride = false

	fun isLicenseOverridden() = licenseOverride

	/**
	 * This desktop build is sold through the store server, not through an app store, so a licence
	 * can be imported.
	 */
	fun isAppStoreVersion() = false

	fun fetchLicense() = requestLicense(ServerClient.getAccountId())

	/**
	 * Retries work by recursion: each unsuccessful HTTP status sleeps and calls again with retries
	 * minus one, so the default of 5 allows six attempts in all. A successful reply that does not
	 * parse to JSON, a used-up retry count and any thrown exception all fall through to the
	 * LICENSE_UNKNOWN result at the end.
	 */
	fun requestLicense(userAccountId: String?, retries: Int = 5): LicenseInfo {
		try {
			val httpRequest = com.prilelia.common.http.HttpClientFactory.getClient()
			val request = Request.Builder().url(HttpUrl.parse("https://www.store.example/android/store/desktop/createaccount_v2.php")!!.newBuilder()
					.addQueryParameter("userAccountID", userAccountId)
					.addQueryParameter("language", Locale.getDefault().language)
					.addQueryParameter("build", BuildInfo.getBuildNumber().toString())
					.addQueryParameter("type", licenseType)
					.build()).build()
			val response = httpRequest.newCall(request).execute()
			try {
				if (response.isSuccessful) {
					val result = response.body()?.string()
					val content = MailUtils.parseJson(result)
					if (content != null) {
						val currentDate = content["currentdate"].textValue.toLong()
						var licenseState = content["licensestate"].intValue
						val firstName = content["firstname"]?.textValue
						val lastName = content["lastname"]?.textValue
						// The expiry is parsed in the default time zone to epoch milliseconds; a
						// missing or blank field leaves it null.
						val allowUpdatesUntil = if (content["allowupdatesuntil"] != null && !StringUtils.isBlank(content["allowupdatesuntil"].textValue)) SimpleDateFormat("y-M-d H:m:s").parse(content["allowupdatesuntil"].textValue).time else null
						var allowUpdatesUntilToUse: Long? = allowUpdatesUntil

						if (licenseOverride) { // Treat as licensed with updates allowed far into the future
							licenseState = 1
							allowUpdatesUntilToUse = 32503680000000L
						}

						return when (licenseState) {
							0 -> LicenseInfo(LicenseState.NO_LICENSE, allowUpdatesUntilToUse)
							// State 1 stays up to date only while currentdate is below the expiry:
							// 1000 against 2000 gives LICENSE_WITH_UPDATES, and a null expiry
							// always gives LICENSE_BUT_UPDATES_EXPIRED.
							1 -> if (allowUpdatesUntilToUse != null && currentDate < allowUpdatesUntilToUse) LicenseInfo(LicenseState.LICENSE_WITH_UPDATES, allowUpdatesUntilToUse, firstName, lastName) else LicenseInfo(LicenseState.LICENSE_BUT_UPDATES_EXPIRED, allowUpdatesUntilToUse, firstName, lastName)
							else -> LicenseInfo(LicenseState.LICENSE_UNKNOWN, allowUpdatesUntilToUse, firstName, lastName)
						}
					}
				}
				else {
					if (retries > 0) { // Retry up to 5 times with a 1 second wait in between
						Thread.sleep(1000)
						return requestLicense(userAccountId, retries - 1)
					}
					Logger.getGlobal().info("Cannot load license!")
				}
			}
			finally {
				response.close()
				response.body()?.close()
			}


		} catch (e: Exception) {
			e.printStackTrace()
		}
		return LicenseInfo(LicenseState.LICENSE_UNKNOWN, null)
	}

	enum class LicenseState {
		NO_LICENSE,
		LICENSE_WITH_UPDATES,
		LICENSE_BUT_UPDATES_EXPIRED,
		LICENSE_UNKNOWN
	}
}
