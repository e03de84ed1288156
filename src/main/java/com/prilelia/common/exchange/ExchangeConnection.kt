/*
 * Creates one EWS service per connection on first use and hands it out. It signs in with user name
 * and password, or, when the password is blank, with an OAuth2 bearer token that is renewed on
 * every later access. The service getter and execute share the connection's lock; executeUncached
 * avoids it by building a second connection. The companion resolves EWS addresses and stored
 * folder identifiers.
 */
package com.prilelia.common.exchange

import app.color.ColorUtils
import com.prilelia.common.account.Account2
import com.prilelia.common.http.HttpClientFactory
import java.net.URI
import microsoft.exchange.webservices.data.autodiscover.IAutodiscoverRedirectionUrl
import microsoft.exchange.webservices.data.core.ExchangeService
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName
import microsoft.exchange.webservices.data.credential.WebCredentials
import microsoft.exchange.webservices.data.property.complex.FolderId
import org.apache.commons.lang.StringUtils

/**
 * The EWS connection of an Exchange account: the service at the account's address, signed in with
 * the password, or with the account's OAuth2 token when it has no password.
 */
class ExchangeConnection(
    override val username: String?,
    override val password: String?,
    override val serverUrl: String?,
    private val account: Account2,
    private val key: ColorUtils
) : ExchangeCalendarSyncManager2 {

    /**
     * Assigned only once setup has finished, so if sign-in or autodiscover throws it stays null
     * and the next access starts over.
     */
    private var cachedService: ExchangeService? = null

    override val exchangeService: ExchangeService
        @Synchronized get() {
            var s = cachedService
            // Each access to a cached OAuth2 service re-authenticates and replaces the header with
            // the token current at that moment.
            if (s != null && StringUtils.isBlank(password)) {
                account.authenticateOAuth2(key, false)
                s.httpHeaders["Authorization"] = "Bearer " + account.getOauth2accesstoken(key)
            }
            if (s == null) {
                // The sync, the push listener and its notifications use this service from their own
                // threads at once, so every request takes a connection from the library's pool.
                s = object : ExchangeService(ExchangeVersion.Exchange2010_SP2) {
                    override fun prepareHttpWebRequest() = prepareHttpPoolingWebRequest()
                }
                if (StringUtils.isBlank(password)) {
                    account.authenticateOAuth2(key, false)
                    s.httpHeaders["Authorization"] = "Bearer " + account.getOauth2accesstoken(key)
                } else {
                    s.credentials = WebCredentials(username, password)
                }
                // A given address is routed through HttpClientFactory; without one, autodiscover
                // from the user name runs as a network call while the lock is held.
                if (StringUtils.isNotBlank(serverUrl)) {
                    s.url = URI(HttpClientFactory.routedUrl(serverUrl))
                } else {
                    s.autodiscoverUrl(username)
                }
                cachedService = s
            }
            return s
        }

    val service: ExchangeService
        get() = exchangeService

    /**
     * Holds the same lock as the getter for the whole run, so other execute calls and service
     * accesses on this connection wait until it returns.
     */
    @Synchronized
    fun <T> execute(run: (ExchangeService) -> T): T = run(exchangeService)

    /**
     * Runs on a new service, for long calls that must not hold the shared one.
     */
    fun <T> executeUncached(run: (ExchangeService) -> T): T {
        // The new connection has its own cache and lock, so it does not wait on execute; it signs
        // in again, and without a server address autodiscovers again, on every call.
        val fresh = ExchangeConnection(username, password, serverUrl, account, key)
        return run(fresh.exchangeService)
    }

    companion object {
        /**
         * Finds the EWS address of the mailbox by autodiscover; a redirection to another address is
         * followed when the callback accepts it.
         */
        @JvmStatic
        fun autodiscover(service: ExchangeService, email: String?, acceptRedirect: (String) -> Boolean) {
            service.autodiscoverUrl(email, IAutodiscoverRedirectionUrl { acceptRedirect(it) })
        }

        /**
         * The folder id of a stored identifier: the fixed tasks folder, a well-known folder name,
         * or a server id.
         */
        @JvmStatic
        fun toFolderId(idurl: String): FolderId {
            // Tried in order: the fixed tasks identifier, then a case-insensitive well-known
            // folder name such as "calendar", and otherwise the text as a server folder id.
            if (idurl == FolderType.PRILELIA_EXCHANGE_TASKS.folderId) {
                return FolderId(WellKnownFolderName.Tasks)
            }
            for (name in WellKnownFolderName.values()) {
                if (name.name.equals(idurl, ignoreCase = true)) {
                    return FolderId(name)
                }
            }
            return FolderId(idurl)
        }
    }
}
