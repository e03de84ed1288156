/*
 * Coordinates calendar and note synchronization across the differently typed accounts held by
 * AccountRepository, sending each visible account to the CalDAV, Exchange EWS, Exchange Graph,
 * Google, Webcal or Evernote sync path. Full syncs and upload-only runs each work on a background
 * thread that locks calendarSyncManager, so the two kinds of run never overlap; results are
 * published back on the JavaFX thread. Exchange callbacks are cached per account in
 * exchangeSyncers and reused across runs, while CalDAV sync objects are built fresh each time.
 * Sync start and end are signalled through calendarSyncManager's listeners, and every run pairs a
 * start notification with an end or finished notification.
 */
package com.prilelia.desktop.controller

import com.prilelia.android.ConvertTranslations
import com.prilelia.common.exchange.ExchangeCalendarSyncManager
import com.prilelia.common.exchange.ExchangeCalendarSyncManager2
import com.prilelia.common.exchange.ExchangeCalendarSync
import com.prilelia.common.exchange.ExchangeSyncCallback
import com.prilelia.common.http.HttpStatusException
import com.prilelia.desktop.controller.settings.SettingsAccountsController
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.EmojiHandler
import com.prilelia.desktop.foundation.SyncAbortedException
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.model.WeatherEvents
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.AccountRepository
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.model.db.TasksAccount
import com.prilelia.desktop.network.GoogleCalendarSync
import com.prilelia.desktop.network.SyncListener
import com.prilelia.desktop.network.SyncType
import com.prilelia.desktop.network.WebcalSubscriber
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.SyncMultiWindow
import com.prilelia.desktop.view.SyncProgressView
import com.prilelia.desktop.view.modularlayout.ViewContext
import com.evernote.edam.error.EDAMSystemException
import com.evernote.edam.error.EDAMUserException
import com.evernote.thrift.TException
import app.color.ColorUtils
import java.io.IOException
import java.util.ArrayList
import java.util.Collections
import java.util.Date
import java.util.HashMap
import javafx.application.Platform
import javafx.stage.Window
import microsoft.exchange.webservices.data.autodiscover.exception.AutodiscoverLocalException
import org.apache.commons.lang.StringUtils

/**
 * Takes the shared ViewContext, whose settings and bundle are read throughout; construction also
 * registers the sync listener and starts the periodic and background sync helpers.
 */
class AccountSyncController(private val programSettings: ViewContext) {
    /**
     * Caches one Exchange callback per account, keyed by the account's pk followed by its username
     * (pk 7 and user "user" give "7user"). The EWS and Graph lookups share this map and this key
     * format, so whichever lookup first stores a callback for an account supplies it to both.
     */
    private val exchangeSyncers: MutableMap<String, ExchangeSyncCallback> =
        Collections.synchronizedMap(HashMap())
    /**
     * Serves as the Google sync engine, the listener hub for sync start/finish events, and the
     * monitor that serializes uploadChanges and syncAll.
     */
    val calendarSyncManager = GoogleCalendarSync(
        programSettings.settings,
        ConvertTranslations(),
        programSettings.bundle
    )

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so exchangeSyncers
     * and calendarSyncManager are already set when this instance is handed to PrimaryKeyed and
     * BackgroundSync.
     */
    init {
        calendarSyncManager.addSyncListener(PrimaryKeyed(this, programSettings))
        PeriodicSync.getInstance(programSettings, null)
        BackgroundSync.start(this)
    }

    /**
     * Builds a new CalDAV sync object from the account's credentials, URL, SSL setting and depth
     * on every call; nothing is cached, so each sync starts from the account's current stored
     * values.
     */
    private fun createCalDavSync(account: Account): CalDavSync {
        var tasksAccountSubType = TasksAccount.TasksAccountSubType.NONE
        // Only a URL containing this host switches the tasks subtype; every other CalDAV server
        // keeps NONE.
        if (account.url.contains("calendar.yahoo.com")) {
            tasksAccountSubType = TasksAccount.TasksAccountSubType.YAHOO
        }
        return CalDavSync(
            account.username, account.getPassword(ColorUtils()), account.url,
            tasksAccountSubType, account.isIgnoreSSLHostProblems, programSettings.settings,
            account.calDAVDepth, account
        )
    }

    fun getExchangeSync(acc: Account): ExchangeSyncCallback {
        // Locking the map as well as using a synchronized map makes the lookup and the insert one
        // atomic step, so two threads asking for the same account cannot each create a manager.
        synchronized(exchangeSyncers) {
            val accountkey = acc.pk.toString() + acc.username

            // Falls bereits vorhanden: direkt zurückgeben
            var exchangeSync = exchangeSyncers[accountkey]
            // The push listener thread below is started only when the manager is first created, so
            // at most one is launched per cache key for this controller's lifetime.
            if (exchangeSync == null) {
                // == Neue Instanz erzeugen (unabhängig davon, ob Push aktiviert ist) ==
                val syncManager = ExchangeCalendarSyncManager(
                    programSettings.settings, acc, programSettings
                )

                // == Pushlistener im Hintergrund initialisieren ==
                Thread(Runnable {
                    // Runs on its own thread so that setting up the listener does not block the
                    // caller, which gets the manager back at once.
                    PushExchangeListener(
                        syncManager as ExchangeCalendarSyncManager2,
                        ExchangeCalendarFolderConfiguration(syncManager, programSettings)
                    )
                }).start()
                exchangeSync = syncManager
                exchangeSyncers[accountkey] = syncManager
            }
            return exchangeSync
        }
    }

    /**
     * Follows the same get-or-create pattern as getExchangeSync under the same lock, but creates
     * an ExchangeCalendarSync and starts no push listener.
     */
    private fun getGraphSync(acc: Account): ExchangeSyncCallback {
        synchronized(exchangeSyncers) {
            val accountkey = acc.pk.toString() + acc.username
            var result = exchangeSyncers[accountkey]
            if (result == null) {
                result = ExchangeCalendarSync(programSettings.settings, acc, programSettings)
                exchangeSyncers[accountkey] = result
            }
            return result
        }
    }

    /**
     * Notifies listeners on the calling thread and returns at once; the uploads run on a
     * background thread.
     */
    fun uploadChanges() {
        calendarSyncManager.notifySyncStarted(SyncType.SYNC_UPLOAD_ONLY)
        Thread(Runnable {
            // Shares this monitor with syncAll, so an upload waits until any running full sync has
            // finished, and the other way round.
            synchronized(calendarSyncManager) {
                // Collects the events returned by every account's upload; each branch below
                // appends to this one list, which is then published in a single batch.
                val events: MutableList<Event> = ArrayList()
                val accounts = AccountRepository.getInstance(
                    programSettings.bundle
                )
                // Iterates over a copy so that changes to the repository's account list during the
                // upload do not disturb the loop.
                for (acc in ArrayList(accounts.accounts)) {
                    try {
                        // Hidden accounts are skipped entirely; any account type not matched
                        // below, Google included, goes to calendarSyncManager.uploadChanges.
                        if (acc.isVisible) {
                            if (acc.accountType == Account.AccountType.CALDAV_CALENDAR) {
                                val caldavsync = createCalDavSync(acc)
                                caldavsync.uploadChanges(events)
                            } else if (acc.accountType == Account.AccountType.EXCHANGE_EWS_CALENDAR) {
                                val exchangeSync = getExchangeSync(acc)
                                exchangeSync.onEventsReceived(programSettings, events)
                            } else if (acc.accountType == Account.AccountType.EXCHANGE_GRAPHAPI_CALENDAR) {
                                val exchangeSync = getGraphSync(acc)
                                exchangeSync.onEventsReceived(programSettings, events)
                            } else {
                                calendarSyncManager.uploadChanges(acc, events)
                            }
                        }
                    } catch (e1: SyncAbortedException) {
                        //Show message
                        e1.printStackTrace()
                        // An aborted sync opens that account's settings editor on the FX thread,
                        // with no owner window; the loop then goes on with the next account.
                        DialogUtils.runOnFxThread(Runnable {
                            SettingsAccountsController.onEditAccount(
                                acc, null, programSettings, null
                            )
                        })
                    } catch (e2: Exception) {
                        // Any other failure is only logged, so one broken account does not stop
                        // the uploads for the rest.
                        e2.printStackTrace()
                    }
                }
                // Publishes on the FX thread after all accounts are done, because the data-changed
                // listeners update the UI.
                Platform.runLater {
                    try {
                        val settings = programSettings.settings
                        val eventDays: MutableList<EventDay> = ArrayList()
                        for (event in events) {
                            // Splits each event into per-day pieces, so an event spanning three
                            // days adds three EventDay entries to the batch.
                            eventDays.addAll(EventDay.splitEventByDay(event, settings))
                        }
                        val lEventsByMonth = eventDays.toTypedArray()
                        programSettings.settings.fireDataChanged(*lEventsByMonth)
                        calendarSyncManager.notifySyncFinished(*lEventsByMonth)
                    } catch (e1: IllegalArgumentException) {
                        // If splitting fails, listeners get a plain data-changed signal and the
                        // run is closed with notifySyncEnded instead of notifySyncFinished, so the
                        // start notification still gets its matching end.
                        programSettings.settings.fireDataChanged()
                        calendarSyncManager.notifySyncEnded()
                    }
                }
            }
        }).start()
    }

    /**
     * Syncs one calendar synchronously on the calling thread, wrapped in start and end
     * notifications; other account types, such as Evernote, only trigger the notifications and the
     * refresh.
     */
    fun syncCalendar(cal: Calendar) {
        sync(SyncType.SYNC_MANUAL)
        try {
            val account = programSettings.settings.getAccount(cal)
            if (account.accountType == Account.AccountType.GOOGLE_CALENDAR) {
                // Passes null and an empty set for the remaining parameters, so only this calendar
                // is synced, as a manual sync.
                calendarSyncManager.syncCalendar(
                    account,
                    cal,
                    null,
                    emptySet<Any>(),
                    SyncType.SYNC_MANUAL
                )
            } else if (account.accountType == Account.AccountType.CALDAV_CALENDAR) {
                val caldavsync = createCalDavSync(account)
                caldavsync.syncCalendar(cal, EmojiHandler())
            } else if (account.accountType == Account.AccountType.EXCHANGE_EWS_CALENDAR) {
                val exchangeSync = getExchangeSync(account)
                // Synchronisation
                exchangeSync.onCalendarsReceived(listOf(cal))
            } else if (account.accountType == Account.AccountType.EXCHANGE_GRAPHAPI_CALENDAR) {
                val exchangeSync = getGraphSync(account)
                // Synchronisation
                exchangeSync.onCalendarsReceived(listOf(cal))
            } else if (account.accountType == Account.AccountType.WEBCAL_CALENDAR) {
                // A Webcal sync covers the whole account rather than just cal, using the AUTOSYNC
                // interval setting.
                WebcalSubscriber.sync(
                    ConvertTranslations(),
                    programSettings.settings,
                    account,
                    Calendar.SubscribeICSSyncInterval.AUTOSYNC
                )
            }
        } catch (e2: Exception) {
            // Failures are logged and swallowed so that the end notification, refresh and
            // data-changed signal below always run.
            e2.printStackTrace()
        }
        stopSync()
        programSettings.settings.refresh()
        programSettings.settings.fireDataChanged()
    }

    /**
     * Listeners are held by calendarSyncManager, which also receives the notifications from sync,
     * stopSync and the background runs.
     */
    fun addSyncListener(listener: SyncListener) {
        calendarSyncManager.addSyncListener(listener)
    }

    /**
     * Runs a full sync for every visible account on a background thread. Account problems open the
     * settings editor only when showErrorDialogs is true, using dialog as the owner window;
     * finished, if given, runs on the FX thread after everything else.
     */
    fun syncAll(
        showErrorDialogs: Boolean,
        syncType: SyncType,
        finished: Runnable?,
        syncViewParent: SyncMultiWindow,
        dialog: Window?
    ) {
        // Each run gets its own progress view, added to the shared multi-window; CalDAV and
        // Exchange syncs report into it.
        val syncViewChild = SyncProgressView(
            calendarSyncManager,
            programSettings.bundle,
            syncViewParent,
            programSettings
        )
        syncViewParent.addSyncProgressView(syncViewChild)
        calendarSyncManager.notifySyncStarted(syncType)
        Thread(Runnable {
            synchronized(calendarSyncManager) {
                // Weather events are regenerated before any account sync, inside the same lock.
                WeatherEvents.createWeatherEvents(
                    programSettings.bundle,
                    programSettings.settings,
                    true
                )
                val accounts = AccountRepository.getInstance(
                    programSettings.bundle
                )
                for (acc in ArrayList(accounts.accounts)) {
                    if (acc.isVisible) {
                        if (acc.accountType == Account.AccountType.GOOGLE_CALENDAR) {
                            // Timed syncs reach Google only when Utils.isSyncDue reports the
                            // "lastgsync" interval as due; manual and push syncs always go ahead.
                            if (syncType != SyncType.SYNC_TIMED || Utils.isSyncDue(
                                    "lastgsync",
                                    true
                                )
                            ) {
                                // The timestamp is written before the token check, so an account
                                // without an access token still counts as synced for the next
                                // timed check.
                                PropertyUtils.setDateProperty("lastgsync", Date())
                                // Accounts with an empty or missing OAuth access token are skipped
                                // without an error.
                                if (!StringUtils.isEmpty(acc.getOauth2accesstoken(ColorUtils()))) {
                                    try {
                                        calendarSyncManager.sync(acc, null, syncType)
                                    } catch (e1: SyncAbortedException) {
                                        if (showErrorDialogs) {
                                            DialogUtils.runOnFxThread(Runnable {
                                                SettingsAccountsController.onEditAccount(
                                                    acc, null, programSettings, dialog
                                                )
                                            })
                                        }
                                    } catch (e: IOException) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                        } else if (acc.accountType == Account.AccountType.EVERNOTE && syncType !== SyncType.SYNC_PUSH) {
                            try {
                                // Each of the Evernote failure types below is logged and, if
                                // dialogs are enabled, opens the account editor so the user can
                                // correct the account.
                                NoteHelper.getInstance().sync(
                                    programSettings.settings,
                                    acc,
                                    programSettings.bundle
                                )
                            } catch (e: SyncAbortedException) {
                                e.printStackTrace()
                                if (showErrorDialogs) {
                                    DialogUtils.runOnFxThread(Runnable {
                                        SettingsAccountsController.onEditAccount(
                                            acc, null, programSettings, dialog
                                        )
                                    })
                                }
                            } catch (e: TException) {
                                e.printStackTrace()
                                if (showErrorDialogs) {
                                    DialogUtils.runOnFxThread(Runnable {
                                        SettingsAccountsController.onEditAccount(
                                            acc, null, programSettings, dialog
                                        )
                                    })
                                }
                            } catch (e: EDAMSystemException) {
                                e.printStackTrace()
                                if (showErrorDialogs) {
                                    DialogUtils.runOnFxThread(Runnable {
                                        SettingsAccountsController.onEditAccount(
                                            acc, null, programSettings, dialog
                                        )
                                    })
                                }
                            } catch (e: EDAMUserException) {
                                e.printStackTrace()
                                if (showErrorDialogs) {
                                    DialogUtils.runOnFxThread(Runnable {
                                        SettingsAccountsController.onEditAccount(
                                            acc, null, programSettings, dialog
                                        )
                                    })
                                }
                            }
                        } else if (acc.accountType == Account.AccountType.CALDAV_CALENDAR) {
                            try {
                                val caldavsync = createCalDavSync(acc)
                                caldavsync.sync(syncViewChild)
                            } catch (e1: SyncAbortedException) {
                                if (showErrorDialogs) {
                                    DialogUtils.runOnFxThread(Runnable {
                                        SettingsAccountsController.onEditAccount(
                                            acc, null, programSettings, dialog
                                        )
                                    })
                                }
                            } catch (e: HttpStatusException) {
                                // A failing HTTP status is shown as a message in this run's
                                // progress view instead of opening the account editor.
                                syncViewChild.syncProgressMsg("Error " + e.localizedMessage)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        } else if (acc.accountType == Account.AccountType.EXCHANGE_EWS_CALENDAR) {
                            try {
                                // Reuses the cached EWS manager so its push listener is not
                                // started again, then lets it sync and report into the progress
                                // view.
                                val exchangeSync = getExchangeSync(acc)
                                // Synchronisation
                                exchangeSync.prepareSync(syncViewChild, programSettings)
                            } catch (e: AutodiscoverLocalException) {
                                // An autodiscovery failure is treated like an aborted sync: it
                                // points the user at the account settings.
                                if (showErrorDialogs) {
                                    DialogUtils.runOnFxThread(Runnable {
                                        SettingsAccountsController.onEditAccount(
                                            acc, null, programSettings, dialog
                                        )
                                    })
                                }
                            } catch (e: SyncAbortedException) {
                                if (showErrorDialogs) {
                                    DialogUtils.runOnFxThread(Runnable {
                                        SettingsAccountsController.onEditAccount(
                                            acc, null, programSettings, dialog
                                        )
                                    })
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        } else if (acc.accountType == Account.AccountType.EXCHANGE_GRAPHAPI_CALENDAR) {
                            try {
                                // The Graph path handles the same three exception cases as the EWS
                                // path.
                                val exchangeSync = getGraphSync(acc)
                                // Synchronisation
                                exchangeSync.prepareSync(syncViewChild, programSettings)
                            } catch (e: AutodiscoverLocalException) {
                                if (showErrorDialogs) {
                                    DialogUtils.runOnFxThread(Runnable {
                                        SettingsAccountsController.onEditAccount(
                                            acc, null, programSettings, dialog
                                        )
                                    })
                                }
                            } catch (e: SyncAbortedException) {
                                if (showErrorDialogs) {
                                    DialogUtils.runOnFxThread(Runnable {
                                        SettingsAccountsController.onEditAccount(
                                            acc, null, programSettings, dialog
                                        )
                                    })
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        } else if (acc.accountType == Account.AccountType.WEBCAL_CALENDAR) {
                            // Webcal exceptions are not caught here, so a failure escapes the loop
                            // and the remaining accounts and the final UI notification for this
                            // run are skipped.
                            WebcalSubscriber.sync(
                                ConvertTranslations(),
                                programSettings.settings,
                                acc,
                                Calendar.SubscribeICSSyncInterval.AUTOSYNC
                            )
                        }
                    }
                }
                // Runs on the FX thread once all accounts are done: reloads settings, marks the
                // progress view finished, fires the data change, ends the sync, and only then
                // calls finished.
                Platform.runLater {
                    programSettings.settings.refresh()
                    // finished
                    syncViewChild.syncProgressMsg(programSettings.bundle.getString("finished"))
                    programSettings.settings.fireDataChanged()
                    calendarSyncManager.notifySyncEnded()
                    finished?.run()
                }
            }
        }).start()
    }

    /**
     * Only broadcasts the start of a sync; the caller must pair it with stopSync.
     */
    fun sync(syncType: SyncType?) {
        calendarSyncManager.notifySyncStarted(syncType)
    }

    /**
     * Only broadcasts the end of a sync; it cancels nothing that is running.
     */
    fun stopSync() {
        calendarSyncManager.notifySyncEnded()
    }
}
