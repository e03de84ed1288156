/*
 * Holds one calendar account row as a JPA entity: its connection data, OAuth2 tokens and sync
 * state, which other code reads and writes through the accessors. The transient scope flags are
 * recomputed by hasLoaded, which both the constructor and setOauth2scope call, so after any change
 * made through the setter the flags match oauth2scope. authenticateOAuth2 keeps the access token
 * current. It picks the Microsoft or the Google token endpoint by account type, puts the new
 * tokens and expiry on the object and saves it through DatabaseAccess.
 */
package com.prilelia.desktop.model.db;

import app.color.ColorUtils;
import com.prilelia.common.account.Account2;
import com.prilelia.desktop.controller.MicrosoftOAuthConfig;
import com.prilelia.desktop.foundation.SyncAbortedException;
import com.prilelia.desktop.network.GoogleCredentials;
import com.prilelia.desktop.network.OAuth2Utils;
import com.prilelia.desktop.network.TokenResponse;
import com.prilelia.desktop.persistency.DatabaseAccess;
import com.prilelia.desktop.persistency.LoadAwareEntity;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Transient;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;

/**
 * A calendar account (Google, Exchange, CalDAV, CardDAV, a subscribed web calendar, local...).
 * Its calendars point at it with fkAccount. oauth2scope holds the scopes granted at sign-in,
 * separated by blanks; the _isHas*Scope flags are read from it.
 */
@Entity
public class Account implements DbEntity, Account2, LoadAwareEntity {

    /**
     * Stored as the ordinal; keep the constant order.
     */
    public enum AccountType {
        GOOGLE_CALENDAR("googlecalendar"),
        EXCHANGE_EWS_CALENDAR("exchangecalendar"),
        EXCHANGE_GRAPHAPI_CALENDAR("office365calendar"),
        CALDAV_CALENDAR("caldavcalendar"),
        CARDDAV_CALENDAR("carddavcontacts"),
        WEBCAL_CALENDAR("webcalcalendar"),
        LOCAL_CALENDAR("localcalendar"),
        LOCAL_SYNC("localsynccalendar"),
        MAC_CALENDAR("maccalendar"),
        EVERNOTE("evernote");

        /**
         * The bundle key of the type's display name.
         */
        public final String resName;

        AccountType(String resName) {
            this.resName = resName;
        }
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public int pk;

    public String name;
    public String username;
    public String password;
    public String url;
    public String userEmail;
    public AccountType accountType;
    /**
     * New accounts start visible; newAccount in the repository sets it again anyway.
     */
    public boolean visible = true;
    public boolean syncContacts;
    public String contactsSyncToken;
    public Date lastSuccessfulContactsSync;
    public Date lastSuccessfulSync;
    public String oauth2accesstoken;
    public String oauth2refreshtoken;
    /**
     * Index into GoogleCredentials.KeyVersion.values() used when a Google token is refreshed; the
     * default 0 picks the first constant.
     */
    public int oauth2keyversion;
    /**
     * The instant the access token stops being valid, set ten seconds before the lifetime the
     * server stated; null makes the next authenticateOAuth2 call refresh.
     */
    public Date oauth2expireson;
    public String oauth2tokentype;
    public String oauth2scope;
    public boolean ignoreSSLHostProblems;
    /**
     * Every new account starts with a depth of 1.
     */
    public int calDAVDepth = 1;
    public String exchangeSharedCalendars;
    public int accountSubType;
    @Transient
    public boolean _isHasCalendarsScope;
    @Transient
    public boolean _isHasTasksScope;
    @Transient
    public boolean _isHasContactsScope;
    @Transient
    public boolean _isHasMailScope;
    @Transient
    public boolean _isHasDriveScope;

    /**
     * Runs hasLoaded while oauth2scope is still null, so a fresh account starts with the calendar
     * flag set and the other four flags cleared.
     */
    public Account() {
        hasLoaded();
    }

    @Override
    public int getPk() {
        return pk;
    }

    @Override
    public void setPk(int pk) {
        this.pk = pk;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public AccountType getAccountType() {
        return accountType;
    }

    public void setAccountType(AccountType accountType) {
        this.accountType = accountType;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isSyncContacts() {
        return syncContacts;
    }

    public void setSyncContacts(boolean syncContacts) {
        this.syncContacts = syncContacts;
    }

    public String getContactsSyncToken() {
        return contactsSyncToken;
    }

    public void setContactsSyncToken(String contactsSyncToken) {
        this.contactsSyncToken = contactsSyncToken;
    }

    public Date getLastSuccessfulContactsSync() {
        return lastSuccessfulContactsSync;
    }

    public void setLastSuccessfulContactsSync(Date lastSuccessfulContactsSync) {
        this.lastSuccessfulContactsSync = lastSuccessfulContactsSync;
    }

    public Date getLastSuccessfulSync() {
        return lastSuccessfulSync;
    }

    public void setLastSuccessfulSync(Date lastSuccessfulSync) {
        this.lastSuccessfulSync = lastSuccessfulSync;
    }

    public int getOauth2keyversion() {
        return oauth2keyversion;
    }

    public void setOauth2keyversion(int oauth2keyversion) {
        this.oauth2keyversion = oauth2keyversion;
    }

    public Date getOauth2expireson() {
        return oauth2expireson;
    }

    public void setOauth2expireson(Date oauth2expireson) {
        this.oauth2expireson = oauth2expireson;
    }

    public String getOauth2tokentype() {
        return oauth2tokentype;
    }

    public void setOauth2tokentype(String oauth2tokentype) {
        this.oauth2tokentype = oauth2tokentype;
    }

    public String getOauth2scope() {
        return oauth2scope;
    }

    public boolean isIgnoreSSLHostProblems() {
        return ignoreSSLHostProblems;
    }

    public void setIgnoreSSLHostProblems(boolean ignoreSSLHostProblems) {
        this.ignoreSSLHostProblems = ignoreSSLHostProblems;
    }

    public int getCalDAVDepth() {
        return calDAVDepth;
    }

    public void setCalDAVDepth(int calDAVDepth) {
        this.calDAVDepth = calDAVDepth;
    }

    public String getExchangeSharedCalendars() {
        return exchangeSharedCalendars;
    }

    public void setExchangeSharedCalendars(String exchangeSharedCalendars) {
        this.exchangeSharedCalendars = exchangeSharedCalendars;
    }

    public int getAccountSubType() {
        return accountSubType;
    }

    public void setAccountSubType(int accountSubType) {
        this.accountSubType = accountSubType;
    }

    /**
     * The name, else the user name.
     */
    public String getDisplayName() {
        // Blank covers null, empty and whitespace-only, so a name of "  " shows the user name
        // instead.
        return StringUtils.isNotBlank(name) ? name : username;
    }

    public String getPassword(ColorUtils key) {
        return password;
    }

    public void setPassword(ColorUtils key, String password) {
        this.password = password;
    }

    @Override
    public String getOauth2accesstoken(ColorUtils key) {
        return oauth2accesstoken;
    }

    public void setOauth2accesstoken(String oauth2accesstoken, ColorUtils key) {
        this.oauth2accesstoken = oauth2accesstoken;
    }

    public String getOauth2refreshtoken(ColorUtils key) {
        return oauth2refreshtoken;
    }

    public void setOauth2refreshtoken(String oauth2refreshtoken, ColorUtils key) {
        this.oauth2refreshtoken = oauth2refreshtoken;
    }

    public void setOauth2scope(String oauth2scope) {
        this.oauth2scope = oauth2scope;
        // Recomputes the scope flags at once so they match the new scope string.
        hasLoaded();
    }

    /**
     * Reads the scope flags from oauth2scope. An account without stored scopes has the calendar
     * scope only.
     */
    @Override
    public void hasLoaded() {
        // The scope string is matched by substring, so a string containing
        // "/auth/calendar.readonly" also sets the calendar flag. With a null string, every flag
        // except the calendar one is false.
        String scope = oauth2scope;
        _isHasCalendarsScope = scope == null || scope.contains("/auth/calendar");
        _isHasTasksScope = scope != null && scope.contains("/auth/tasks");
        _isHasContactsScope = scope != null && scope.contains("/auth/contacts");
        _isHasMailScope = scope != null && scope.contains("mail.google.com");
        _isHasDriveScope = scope != null && scope.contains("/auth/drive");
    }

    /**
     * CardDAV and Exchange accounts always hold contacts; a Google account only with the contacts
     * scope.
     */
    public boolean _isHasContactsScope() {
        // Reads the field of the same name and adds the type rule on top, so code that needs the
        // full contacts answer should call this method rather than read the field.
        return _isHasContactsScope || accountType == AccountType.CARDDAV_CALENDAR
                || accountType == AccountType.EXCHANGE_EWS_CALENDAR;
    }

    public boolean _isHasDriveScope() {
        return _isHasDriveScope;
    }

    public boolean isSupportsAttachments() {
        // Google, EWS and Graph accounts accept attachments; CalDAV, CardDAV, webcal, local, Mac
        // and Evernote accounts do not.
        return accountType == AccountType.GOOGLE_CALENDAR || accountType == AccountType.EXCHANGE_EWS_CALENDAR
                || accountType == AccountType.EXCHANGE_GRAPHAPI_CALENDAR;
    }

    public boolean isSupportsEditingContacts() {
        // Unlike the attachment check, this one leaves out Graph accounts and includes CardDAV.
        return accountType == AccountType.GOOGLE_CALENDAR || accountType == AccountType.EXCHANGE_EWS_CALENDAR
                || accountType == AccountType.CARDDAV_CALENDAR;
    }

    /**
     * Refreshes the access token when forced or within five minutes of its expiry, and saves the
     * account with the new token.
     */
    @Override
    @SneakyThrows
    public synchronized void authenticateOAuth2(ColorUtils key, boolean force) {
        // Skips the refresh while more than five minutes remain. With an expiry of 12:00, a call
        // at 11:54 returns and a call at 11:56 refreshes; force or a null expiry always refreshes.
        // The method is synchronized, so a second caller waiting here sees the expiry the first
        // one just set and returns.
        if (!force && oauth2expireson != null
                && new Date().before(new Date(oauth2expireson.getTime() - 5 * 60 * 1000))) {
            return;
        }
        TokenResponse tokenResponse;
        // Both Exchange types sign in through Microsoft. Every other type goes to Google with the
        // key version stored on the account, and an oauth2keyversion outside the range of the
        // constants throws ArrayIndexOutOfBoundsException.
        if (accountType == AccountType.EXCHANGE_GRAPHAPI_CALENDAR || accountType == AccountType.EXCHANGE_EWS_CALENDAR) {
            tokenResponse = OAuth2Utils.refreshMicrosoftToken(null, getOauth2refreshtoken(key), null,
                    MicrosoftOAuthConfig.clientId(), null, MicrosoftOAuthConfig.tokenUrl());
        } else {
            tokenResponse = OAuth2Utils.refreshGoogleToken(null, getOauth2refreshtoken(key), null,
                    GoogleCredentials.KeyVersion.values()[oauth2keyversion]);
        }
        // A missing response aborts the sync. @SneakyThrows lets any checked exception from the
        // refresh calls pass out without being declared.
        if (tokenResponse == null) {
            throw new SyncAbortedException();
        }
        setOauth2accesstoken(tokenResponse.accessToken, key);
        // A blank refresh token in the response leaves the stored one in place, so later refreshes
        // still have a token to send.
        if (StringUtils.isNotBlank(tokenResponse.refreshToken)) {
            setOauth2refreshtoken(tokenResponse.refreshToken, key);
        }
        // Ten seconds are taken off the lifetime. An expiresIn of 3600 gives an expiry 3590
        // seconds from now, and the five-minute margin above then lets the next refresh happen
        // after about 3290 seconds.
        oauth2expireson = new Date(new Date().getTime() + (tokenResponse.expiresIn - 10) * 1000L);
        // Saves the whole entity, so any other unsaved changes to this object are written as well.
        DatabaseAccess.getInstance().save(this);
    }

    @Override
    public String toString() {
        // Shown in lists, so it follows the name-or-user-name rule and is null when both are null.
        return getDisplayName();
    }

}
