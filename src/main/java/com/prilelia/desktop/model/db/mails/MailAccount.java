package com.prilelia.desktop.model.db.mails;

import app.color.ColorUtils;
import com.prilelia.common.account.Account2;
import com.prilelia.desktop.controller.MicrosoftOAuthConfig;
import com.prilelia.desktop.foundation.SyncAbortedException;
import com.prilelia.desktop.model.db.DbEntity;
import com.prilelia.desktop.network.GoogleCredentials;
import com.prilelia.desktop.network.OAuth2Utils;
import com.prilelia.desktop.network.TokenResponse;
import com.prilelia.desktop.persistency.DatabaseAccess;

import java.math.BigInteger;
import java.util.Date;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Transient;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;

import unnamed.StageWindow;

@Entity
public class MailAccount implements Account2, DbEntity {

	/**
	 * The sign-in method. When the stored field is null, getAuthMethod returns OAUTH2 for the
	 * Google account types and PASSWORD for every other type.
	 */
	public enum AuthMethod {
		PASSWORD,
		OAUTH2
	}

	/**
	 * Picks the refresh endpoint in authenticateOAuth2. Only MICROSOFT takes the Microsoft path;
	 * GOOGLE and null both take the Google path.
	 */
	public enum OAuthProvider {
		GOOGLE,
		MICROSOFT
	}

	/**
	 * The kind of server. Stored as the ordinal; keep the constant order.
	 */
	public enum MailAccountType {
		IMAP,
		POP3,
		GOOGLE,
		GOOGLE_IMAP,
		EXCHANGE
	}

	/**
	 * Filled in by the database identity column when the entity is first inserted; until then it
	 * holds the int default of 0.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	public int pk;

	@Override
	public int getPk() {
		return pk;
	}

	@Override
	public void setPk(int pk) {
		this.pk = pk;
	}

	// placeholder salt
	private static final byte[] _SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	private String name;
	private String username;
	private String password;
	private MailAccountType accountType;
	private String emailaddress;
	private String imapHost;
	private int imapPort;
	private String smtpHost;
	/**
	 * The 587 default exists only in the database schema, for rows inserted without this column; a
	 * new Java instance starts at 0 until setSmtpPort is called.
	 */
	@Column(columnDefinition = "integer default 587")
	private int smtpPort;
	private String smtpUsername;
	private String smtpPassword;

	private boolean visible = true;
	@Column(columnDefinition = "boolean default true")
	private boolean sync = true;

	@Column(columnDefinition = "boolean default false")
	private boolean hasIdleCapability = true;

	private String oauth2accesstoken;
	private String oauth2refreshtoken;
	private int oauth2keyversion;

	private Date oauth2expireson;

	private String oauth2tokentype;

	public BigInteger historyId;

	private String signature;

	private int sortOrder = 9999;

	private Integer color;

	private String archiveFolderPkAndLabel;

	private boolean pop3deletemessages;

	private Integer pop3deleteafterxdays;

	private String exchangeSharedCalendars;

	private boolean saveSentMails = true;

	private boolean ignoreCertificateErrors = false;

	/**
	 * New instances start with PASSWORD, so getAuthMethod falls back to the account type only when
	 * this field has become null, for example through setAuthMethod(null) or a loaded row with an
	 * empty column.
	 */
	private AuthMethod authMethod = AuthMethod.PASSWORD;

	/**
	 * Stays null until set; while it is null, getOauthProvider derives a provider from the account
	 * type and the refresh token.
	 */
	private OAuthProvider oauthProvider;

	/**
	 * A UI-bindable copy of name that is not persisted. Only setName updates it, so a name loaded
	 * straight into the field does not reach it until setName is called.
	 */
	@Transient
	public final StringProperty _nameProperty = new SimpleStringProperty();
	
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		this._nameProperty.set(name);
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword(ColorUtils key) {
		return unobfuscate(this.password, key);
	}

	public static String unobfuscate(String value, ColorUtils key) {
		return value;
	}

	@Override
	@SneakyThrows
	public synchronized void authenticateOAuth2(ColorUtils key, boolean force) {
		// The token is reused only when force is false, an expiry is stored, and now is more than
		// 5 minutes before that expiry. A null expiry always leads to a refresh.
		if (!force && this.getOauth2expireson() != null
				&& new Date().before(new Date(this.getOauth2expireson().getTime() - 5 * 60 * 1000))) {
			StageWindow.printAndLog("Reusing access token mails");
		} else {
			StageWindow.printAndLog("New access token mails " + this.getUsername());

			TokenResponse tokenResponse;
			// Only an explicit or derived MICROSOFT provider uses the Microsoft token URL and
			// client id; every other account, including one whose provider is null, goes to
			// Google.
			if (this.getOauthProvider() == OAuthProvider.MICROSOFT) {
				tokenResponse = OAuth2Utils.refreshMicrosoftToken(null, this.getOauth2refreshtoken(key),
						null, MicrosoftOAuthConfig.clientId(), null,
						MicrosoftOAuthConfig.tokenUrl());
				// A null token response ends the sync with SyncAbortedException instead of storing
				// a null access token; the Google branch below also passes this account to the
				// exception.
				if (tokenResponse == null) {

					throw new SyncAbortedException();
				}

			} else {

				tokenResponse = OAuth2Utils.refreshGoogleToken(null,
						this.getOauth2refreshtoken(key), null,
						GoogleCredentials.KeyVersion.values()[this.oauth2keyversion]);
				if (tokenResponse == null) {
					throw new SyncAbortedException(this);
				}
			}

			// Expiry is set to now plus expiresIn minus 10 seconds. For example, expiresIn 3600
			// gives now + 3590 s, and with the 5-minute margin above the token is reused for about
			// 3290 s.
			this.setOauth2accesstoken(tokenResponse.accessToken, key);
			this.setOauth2expireson(new Date(
					new Date().getTime() + (tokenResponse.expiresIn - 10) * 1000L));
			// Persists the new token and expiry right away, so other loads of this account see
			// them and do not refresh again.
			DatabaseAccess.getInstance().save(this);
		}
	}

	public void setPassword(ColorUtils key, String password) {
		this.password = obfuscate(password, key);
	}

	public static String obfuscate(String value, ColorUtils key) {
		return value;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isSync() {
		return sync;
	}

	public void setSync(boolean sync) {
		this.sync = sync;
	}

	@Override
	public String getOauth2accesstoken(ColorUtils key) {
		return unobfuscate(this.oauth2accesstoken, key);
	}

	public void setOauth2accesstoken(String aAuth2accesstoken, ColorUtils key) {
		this.oauth2accesstoken = obfuscate(aAuth2accesstoken, key);
	}

	public String getOauth2refreshtoken(ColorUtils key) {
		return unobfuscate(this.oauth2refreshtoken, key);
	}

	/**
	 * The raw stored refresh token also drives getOauthProvider's Exchange fallback, so clearing
	 * it can change the derived provider to null.
	 */
	public void setOauth2refreshtoken(String aAuth2refreshtoken, ColorUtils key) {
		this.oauth2refreshtoken = obfuscate(aAuth2refreshtoken, key);
	}

	public int getOauth2keyversion() {
		return oauth2keyversion;
	}

	/**
	 * Selects the Google credential key version by ordinal in authenticateOAuth2 and must stay
	 * within KeyVersion's range.
	 */
	public void setOauth2keyversion(int aAuth2keyversion) {
		this.oauth2keyversion = aAuth2keyversion;
	}

	public Date getOauth2expireson() {
		return oauth2expireson;
	}

	/**
	 * Setting null makes the next authenticateOAuth2 call refresh the token even when force is
	 * false.
	 */
	public void setOauth2expireson(Date aAuth2expireson) {
		this.oauth2expireson = aAuth2expireson;
	}

	public MailAccountType getAccountType() {
		return accountType;
	}

	public void setAccountType(MailAccountType accountType) {
		this.accountType = accountType;
	}

	@Override
	public String getOauth2tokentype() {
		return this.oauth2tokentype;
	}

	public void setOauth2tokentype(String oauth2tokentype) {
		this.oauth2tokentype = oauth2tokentype;
	}

	public String getImapHost() {
		return imapHost;
	}

	public void setImapHost(String imapHost) {
		this.imapHost = imapHost;
	}

	public int getImapPort() {
		return imapPort;
	}

	public void setImapPort(int imapPort) {
		this.imapPort = imapPort;
	}

	public String getSmtpHost() {
		return smtpHost;
	}

	public void setSmtpHost(String smtpHost) {
		this.smtpHost = smtpHost;
	}

	public int getSmtpPort() {
		return smtpPort;
	}

	public void setSmtpPort(int smtpPort) {
		this.smtpPort = smtpPort;
	}

	public String getSmtpUsername() {
		return smtpUsername;
	}

	public void setSmtpUsername(String smtpUsername) {
		this.smtpUsername = smtpUsername;
	}

	public String getSmtpPassword() {
		return smtpPassword;
	}

	public void setSmtpPassword(String smtpPassword) {
		this.smtpPassword = smtpPassword;
	}

	public String getEmailaddress() {
		return emailaddress;
	}

	public void setEmailaddress(String emailaddress) {
		this.emailaddress = emailaddress;
	}

	public boolean isHasIdleCapability() {
		return hasIdleCapability;
	}

	public void setHasIdleCapability(boolean hasIdleCapability) {
		this.hasIdleCapability = hasIdleCapability;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public String getArchiveFolderPkAndLabel() {
		return archiveFolderPkAndLabel;
	}

	public void setArchiveFolderPkAndLabel(String archiveFolderPkAndLabel) {
		this.archiveFolderPkAndLabel = archiveFolderPkAndLabel;
	}

	public Integer getColor() {
		return color;
	}

	public void setColor(Integer color) {
		this.color = color;
	}

	public boolean isPop3deletemessages() {
		return pop3deletemessages;
	}

	public void setPop3deletemessages(boolean pop3deletemessages) {
		this.pop3deletemessages = pop3deletemessages;
	}

	public Integer getPop3deleteafterxdays() {
		return pop3deleteafterxdays;
	}

	public void setPop3deleteafterxdays(Integer pop3deleteafterxdays) {
		this.pop3deleteafterxdays = pop3deleteafterxdays;
	}

	public String getExchangeSharedCalendars() {
		return exchangeSharedCalendars;
	}

	public void setExchangeSharedCalendars(String exchangeSharedCalendars) {
		this.exchangeSharedCalendars = exchangeSharedCalendars;
	}

	public boolean isSaveSentMails() {
		return saveSentMails;
	}

	public void setSaveSentMails(boolean saveSentMails) {
		this.saveSentMails = saveSentMails;
	}

	public boolean isIgnoreCertificateErrors() {
		return ignoreCertificateErrors;
	}

	public void setIgnoreCertificateErrors(boolean ignoreCertificateErrors) {
		this.ignoreCertificateErrors = ignoreCertificateErrors;
	}

	/**
	 * Returns the stored method if there is one. Otherwise it derives one: GOOGLE and GOOGLE_IMAP
	 * give OAUTH2, and any other type, including a null type, gives PASSWORD.
	 */
	public AuthMethod getAuthMethod() {
		if (authMethod != null) {
			return authMethod;
		} else {
			if (this.accountType == MailAccountType.GOOGLE
					|| this.accountType == MailAccountType.GOOGLE_IMAP) {
				return AuthMethod.OAUTH2;
			} else {
				return AuthMethod.PASSWORD;
			}
		}
	}

	public void setAuthMethod(AuthMethod authMethod) {
		this.authMethod = authMethod;
	}

	/**
	 * Returns the stored provider if there is one. Otherwise GOOGLE and GOOGLE_IMAP give GOOGLE,
	 * and EXCHANGE gives MICROSOFT only when the stored refresh token is not blank. Every other
	 * case gives null.
	 */
	public OAuthProvider getOauthProvider() {
		if (oauthProvider != null) {
			return oauthProvider;
		} else {
			if (this.accountType == MailAccountType.GOOGLE
					|| this.accountType == MailAccountType.GOOGLE_IMAP) {
				return OAuthProvider.GOOGLE;
			} else if (this.accountType == MailAccountType.EXCHANGE
					&& !StringUtils.isBlank(this.oauth2refreshtoken)) {
				return OAuthProvider.MICROSOFT;
			} else {
				return null;
			}
		}
	}

	public void setOauthProvider(OAuthProvider oauthProvider) {
		this.oauthProvider = oauthProvider;
	}

	/**
	 * Goes through getAuthMethod, so a Google account with a null stored method still counts as
	 * OAuth2.
	 */
	public boolean isOAuth2Account() {
		if (this.getAuthMethod() == AuthMethod.OAUTH2) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True only for the IMAP type; an EXCHANGE account with Microsoft OAuth2 tokens returns false
	 * here.
	 */
	public boolean isMicrosoftOAuthMail() {
		if (this.getAccountType() == MailAccountType.IMAP
				&& this.getAuthMethod() == AuthMethod.OAUTH2
				&& this.getOauthProvider() == OAuthProvider.MICROSOFT) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the raw name, which can be null for an unnamed account.
	 */
	@Override
	public String toString() {
		return this.getName();
	}
}
