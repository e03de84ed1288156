package com.prilelia.desktop.model.db

import app.color.ColorUtils
import com.prilelia.android.ConvertTranslations
import com.prilelia.common.account.Account2
import com.prilelia.common.exchange.ExchangeTaskSync
import com.prilelia.common.exchange.ExchangeTasksSync
import com.prilelia.common.tasksync.TaskSyncListener
import com.prilelia.desktop.controller.ExchangeTasksPushConfiguration
import com.prilelia.desktop.controller.Office365BrowserLoginController
import com.prilelia.desktop.controller.PushExchangeListener
import com.prilelia.desktop.foundation.SyncAbortedException
import com.prilelia.desktop.model.SyncException
import com.prilelia.desktop.network.GoogleCredentials
import com.prilelia.desktop.network.GoogleTasksManager
import com.prilelia.desktop.network.LocalTasksManager
import com.prilelia.desktop.network.MacOsTaskManager
import com.prilelia.desktop.network.OAuth2Utils
import com.prilelia.desktop.network.TokenResponse
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.persistency.macos.MacCalendars
import com.prilelia.desktop.persistency.tasks.CalDAVTasksManager
import com.prilelia.desktop.persistency.tasks.TasksStore
import com.prilelia.desktop.persistency.tasks.ToodledoTasksManager
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.util.Date
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.Transient
import org.apache.commons.lang.StringUtils

@Entity
class TasksAccount : Account2, DbEntity {

    /**
     * Falls back from name to username, and for a LOCAL account with neither to a translated
     * label; any other type with neither set yields null.
     */
    fun getDisplayName(translations: ConvertTranslations): String? {
        var ret = name
        if (ret == null) {
            ret = username
        }
        if (ret == null) {
            if (accountType == TasksAccountType.LOCAL) {
                ret = ConvertTranslations.getString(2131100450)
            }
        }
        return ret
    }

    /**
     * Does nothing once a manager exists, so the listener and data passed on later calls are
     * ignored. accountType must be set or the !! throws. GOOGLE_TASKS_OLD is the one type that
     * reaches the else branch, leaving no manager.
     */
    fun initTasksManager(listener: TaskSyncListener,
                         ilc: ColorUtils,
                         b: CalendarData,
                         context: ViewContext) {
        if (_tasksManager == null) {
            when (accountType!!) {
                com.prilelia.desktop.model.db.TasksAccount.TasksAccountType.GOOGLE_TASKS_NEW -> _tasksManager = GoogleTasksManager(listener, true, this)
                com.prilelia.desktop.model.db.TasksAccount.TasksAccountType.LOCAL, com.prilelia.desktop.model.db.TasksAccount.TasksAccountType.LOCAL_SYNC -> _tasksManager = LocalTasksManager(listener, false, this, b, ConvertTranslations())
                com.prilelia.desktop.model.db.TasksAccount.TasksAccountType.TOODLEDO -> _tasksManager = ToodledoTasksManager(listener, this, ilc, b)
                com.prilelia.desktop.model.db.TasksAccount.TasksAccountType.CALDAV -> _tasksManager = CalDAVTasksManager(listener, this, ilc, b)
                com.prilelia.desktop.model.db.TasksAccount.TasksAccountType.MACOS -> _tasksManager = MacOsTaskManager(listener, this, listener, b)
                // The PushExchangeListener is constructed on a new thread, so its work does not
                // hold up this call; the sync object is stored at once.
                com.prilelia.desktop.model.db.TasksAccount.TasksAccountType.EXCHANGE -> {
                    val sync = ExchangeTasksSync(listener, this, ilc, b)
                    Thread {
                        PushExchangeListener(sync, ExchangeTasksPushConfiguration(sync, context))
                    }.start()
                    _tasksManager = sync
                }
                com.prilelia.desktop.model.db.TasksAccount.TasksAccountType.EXCHANGE_GRAPH_API ->
                    _tasksManager = ExchangeTaskSync(listener, this, ilc, b)
                else -> Unit
            }
        }
    }

    @field:Transient
    @get:Synchronized
    var _tasksManager: TasksStore? = null
        private set

    /**
     * Each constant passes six flags in constructor order; for example CALDAV is the only type
     * whose fifth flag, isSupportsDueTime, is true.
     */
    enum class TasksAccountType constructor(val isNeedsToRunUploadAfterSave: Boolean, val isSupportsReordering: Boolean, val isSupportsSubTasks: Boolean, val isSupportsHtmlInNotes: Boolean, val isSupportsDueTime: Boolean, @JvmField val supportsUpload: Boolean) {
        GOOGLE_TASKS_OLD(true, true, true, false, false, true),
        GOOGLE_TASKS_NEW(true, true, true, false, false, true),
        LOCAL(false, true, true, false, false, false),
        TOODLEDO(true, false, true, false, false, true),
        EXCHANGE(true, false, false, true, false, true),
        CALDAV(true, true, true, false, true, true),
        MACOS(false, false, false, false, false, true),
        LOCAL_SYNC(false, false, false, false, false, false),
        EXCHANGE_GRAPH_API(true, false, false, true, false, true)
    }

    /**
     * Assigned by the database's identity column on insert; until then it keeps its default of 0.
     */
    @field:Id
    @field:GeneratedValue(strategy = GenerationType.IDENTITY)
    override var pk: Int = 0

    var name: String? = null

    var username: String? = null

    private var password: String? = null

    fun getPassword(c: ColorUtils?): String? {
        return unobfuscate(password, c)
    }

    fun setPassword(c: ColorUtils?, ret: String?) {
        password = obfuscate(ret, c)
    }

    var authsubtoken: String? = null

    var accountType: TasksAccountType? = null

    var accountSubType: TasksAccountSubType? = null

    var url: String? = null

    private var visible = true

    fun isVisible(): Boolean {
        return visible
    }

    fun setVisible(visible: Boolean) {
        this.visible = visible
    }

    private var googleAppsForDomains = false

    fun isGoogleAppsForDomains(): Boolean {
        return googleAppsForDomains
    }

    fun setGoogleAppsForDomains(googleAppsForDomains: Boolean) {
        this.googleAppsForDomains = googleAppsForDomains
    }

    private var oauth2accesstoken: String? = null

    override fun getOauth2accesstoken(c: ColorUtils?): String? {
        return unobfuscate(oauth2accesstoken, c)
    }

    fun setOauth2accesstoken(ret: String?, c: ColorUtils?) {
        oauth2accesstoken = obfuscate(ret, c)
    }

    private var oauth2refreshtoken: String? = null

    fun getOauth2refreshtoken(c: ColorUtils?): String? {
        return unobfuscate(oauth2refreshtoken, c)
    }

    fun setOauth2refreshtoken(ret: String?, c: ColorUtils?) {
        oauth2refreshtoken = obfuscate(ret, c)
    }

    /**
     * Used as an index into GoogleCredentials.KeyVersion values when a Google token is refreshed,
     * so it must be a valid index there.
     */
    var oauth2keyversion = 0

    /**
     * A null value makes authenticateOAuth2 refresh on every call, as the early return needs a
     * date.
     */
    var oauth2expireson: Date? = null

    override var oauth2tokentype: String? = null

    private var ignoreSSLHostProblems: Boolean = false

    fun isIgnoreSSLHostProblems(): Boolean {
        return ignoreSSLHostProblems
    }

    fun setIgnoreSSLHostProblems(ignoreSSLHostProblems: Boolean) {
        this.ignoreSSLHostProblems = ignoreSSLHostProblems
    }

    var calDAVDepth: Int = 0

    /**
     * Synchronized, so a second caller waits and then sees the expiry set by the first and returns
     * early unless forceUpdate is true.
     */
    @Synchronized
    override fun authenticateOAuth2(c: ColorUtils?, forceUpdate: Boolean) {
        if (oauth2expireson != null && Date().before(oauth2expireson) && !forceUpdate) {
            return
        }
        // EXCHANGE and EXCHANGE_GRAPH_API refresh through the Microsoft token endpoint and abort
        // the sync with SyncAbortedException on a null response; every other type refreshes as a
        // Google token.
        val response: TokenResponse?
        if (accountType == TasksAccountType.EXCHANGE) {
            val refreshToken = getOauth2refreshtoken(c)
            response = OAuth2Utils.refreshMicrosoftToken(
                null,
                refreshToken,
                null,
                Office365BrowserLoginController.clientId,
                null,
                "https://login.microsoftonline.com/common/oauth2/v2.0/token"
            )
            if (response == null) {
                throw SyncAbortedException()
            }
        } else if (accountType == TasksAccountType.EXCHANGE_GRAPH_API) {
            val refreshToken = getOauth2refreshtoken(c)
            response = OAuth2Utils.refreshMicrosoftToken(
                null,
                refreshToken,
                null,
                Office365BrowserLoginController.clientId,
                null,
                "https://login.microsoftonline.com/common/oauth2/v2.0/token"
            )
            if (response == null) {
                throw SyncAbortedException()
            }
        } else {
            val refreshToken = getOauth2refreshtoken(c)
            response = OAuth2Utils.refreshGoogleToken(
                null,
                refreshToken,
                null,
                GoogleCredentials.KeyVersion.values()[oauth2keyversion])
        }
        // Only the Google branch can still have a null response here; it is reported as a
        // SyncException for this account.
        if (response == null) {
            throw SyncException(this)
        }
        setOauth2accesstoken(response.accessToken, c)
        // Expiry is pulled 10 seconds earlier than the server's lifetime: an expiresIn of 3600
        // gives a time 3590 seconds from now.
        oauth2expireson = Date(Date().time + (response.expiresIn - 10) * 1000L)
        // A blank or missing refresh token in the response leaves the stored one in place.
        if (StringUtils.isNotBlank(response.refreshToken)) {
            setOauth2refreshtoken(response.refreshToken, c)
        }
        // Persists the new tokens and expiry at once so that they outlast the process.
        DatabaseAccess.getInstance().save(this)
    }

    /**
     * True only for a visible account still on the GOOGLE_TASKS_OLD type.
     */
    val isNeedsConvertToOAuth2: Boolean
        get() {
            if (isVisible() && accountType == TasksAccountType.GOOGLE_TASKS_OLD) {
                return true
            }
            return false
        }

    /**
     * The when covers every type. CALDAV needs accountSubType set, or the !! throws, and of its
     * subtypes only OWNCLOUD allows adding lists.
     */
    val isSupportsAddingLists: Boolean
        get() {
            when (accountType!!) {
                TasksAccountType.GOOGLE_TASKS_NEW,
                TasksAccountType.LOCAL -> return true
                TasksAccountType.CALDAV -> when (accountSubType!!) {
                    TasksAccountSubType.OWNCLOUD -> return true
                    TasksAccountSubType.YAHOO,
                    TasksAccountSubType.NONE,
                    TasksAccountSubType.FRUUX,
                    TasksAccountSubType.NEXTCLOUD,
                    TasksAccountSubType.ICLOUD -> return false
                }
                TasksAccountType.EXCHANGE -> return true
                TasksAccountType.GOOGLE_TASKS_OLD,
                TasksAccountType.EXCHANGE_GRAPH_API,
                TasksAccountType.TOODLEDO,
                TasksAccountType.LOCAL_SYNC,
                TasksAccountType.MACOS -> return false
            }
            return false
        }

    /**
     * Only a MACOS account can be disabled, and only while Reminders access is not authorized.
     */
    val isDisabled: Boolean
        get() {
            if (accountType === TasksAccountType.MACOS && MacCalendars.getInstance().getAuthorizationStatus(MacCalendars.AuthType.REMINDERS) !== MacCalendars.AuthResponse.AUTHORIZED) {
                return true
            }
            return false
        }

    /**
     * Throws if accountType is null.
     */
    val isSupportsUpload: Boolean
        get() = accountType!!.supportsUpload

    /**
     * YAHOO is the only subtype that sets isForceBasicAuth.
     */
    enum class TasksAccountSubType(val isForceBasicAuth: Boolean) {
        NONE(false),
        OWNCLOUD(false),

        YAHOO(true),
        FRUUX(false),
        ICLOUD(false),
        NEXTCLOUD(false)
    }

    /**
     * Kotlin's toString on a null name gives the text "null".
     */
    override fun toString(): String {
        return name.toString()
    }

    companion object {
        private val _SALT = ByteArray(20)

        // Values are currently stored unchanged.
        @JvmStatic
        fun unobfuscate(s: String?, c: ColorUtils?): String? {
            return s
        }

        @JvmStatic
        fun obfuscate(s: String?, c: ColorUtils?): String? {
            return s
        }
    }
}
