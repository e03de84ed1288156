/*
 * Opens IMAP and SMTP connections through JavaMail with SASL, timeouts and an OAuth token, and
 * retries once with certificate checks off when the failure's certificate issuer is tolerated.
 * connectImap builds a session and store, then gives connectWithFallback a StoreConnector lambda
 * that rebuilds both with a trust-all socket factory when asked. connectSmtp repeats that retry
 * inline. handleCertificateError decides on the retry: it returns true for issuers in the stored
 * ignore list or for errors MailUtils flags while a property allows them. Otherwise it shows a
 * one-time dialog whose button stores the issuer, so only a later attempt benefits.
 */
package com.prilelia.desktop.network.imap;

import com.prilelia.desktop.controller.MailUtils;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.network.mail.MailManager;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.sun.mail.gimap.GmailSSLStore;
import com.sun.mail.imap.IMAPStore;
import com.sun.mail.smtp.SMTPTransport;
import com.sun.mail.util.MailSSLSocketFactory;

import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.Security;
import java.util.HashSet;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Logger;

import javafx.scene.control.Label;

import javax.mail.MessagingException;
import javax.mail.Session;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Connects to IMAP and SMTP servers, retrying without certificate check when a certificate problem may be ignored.
 */
public class MailConnector {

    /**
     * Certificate issuers already shown the warning dialog. The set is static and never cleared,
     * so each issuer is warned about at most once per process, and its later failures are rethrown
     * without a dialog.
     */
    private static Set<String> warnedHosts = new HashSet<>();
    private static final Logger log = Logger.getLogger(MailConnector.class.getName());

    /**
     * Security.addProvider appends the provider at the lowest priority and skips it if one with
     * the same name is already installed, so repeated calls add nothing.
     */
    public static void registerSecurityProvider() {
        final Provider saslSecurityProvider = new SaslSecurityProvider();
        Security.addProvider(saslSecurityProvider);
    }


    /**
     * Connect to an IMAP server.
     * @param host Host name.
     * @param port Port number.
     * @param email Email address.
     * @param oauthToken OAuth token, for oauth login.
     * @param ignoreCerts Ignore certificate errors.
     * @param errorDialogResourceBundle Resource bundle for error dialogs.
     * @return The IMAP store.
     */
    public static IMAPStore connectImap(String host, int port, String email,
                                        String oauthToken, boolean ignoreCerts, @Nullable ResourceBundle errorDialogResourceBundle) throws MessagingException, GeneralSecurityException {

        // Settings are written under several protocol prefixes because JavaMail reads properties
        // by protocol name, and the store built below may be either imaps or gimaps.
        Properties props = new Properties();
        props.put("mail.imaps.sasl.enable", "true");
        props.put("mail.imaps.sasl.mechanisms", "");

        props.put("mail.gimaps.sasl.enable", "true");
        props.put("mail.gimaps.sasl.mechanisms", "");

        // Timeout of 30 seconds:
        props.put("mail.imap.timeout", "30000");
        props.put("mail.imaps.timeout", "30000");
        props.put("mail.gimaps.timeout", "30000");

        // With partial fetch off, JavaMail downloads each message part in one request instead of
        // in chunks.
        props.put("mail.imap.partialfetch", "false");
        props.put("mail.imaps.partialfetch", "false");
        props.put("mail.gimaps.partialfetch", "false");

        // OAuth2 bearer token used for the SASL login:
        props.put("mail.imaps.sasl.mechanisms.oauth2.oauthToken", oauthToken);

        // Single-element arrays let the lambda below replace the session and store, since a lambda
        // may only capture effectively final locals. The caller gets whatever stores[0] holds
        // after the last attempt.
        final Session[] sessions = new Session[]{Session.getInstance(props)};
        sessions[0].setDebug(true);

        final IMAPStore[] stores = new IMAPStore[]{createImapStore(host, sessions[0])};

        // On the trust-all path props is changed in place and a new Session and store are built
        // from it. When ignoreCerts is true and the first attempt fails with a tolerated error,
        // this rebuild runs twice.
        connectWithFallback(ignoreCerts, (trustAllHosts) -> {
            if (trustAllHosts) {
                Logger.getGlobal().info("Connecting without certificate check imap.");
                MailSSLSocketFactory sf = new MailSSLSocketFactory();
                sf.setTrustAllHosts(true);
                props.put("mail.imaps.ssl.socketFactory", sf);
                props.put("mail.gimaps.ssl.socketFactory", sf);
                sessions[0] = Session.getInstance(props);
                sessions[0].setDebug(true);
                stores[0] = createImapStore(host, sessions[0]);
            }
            // The OAuth token is passed as the password. A failure in the second call of this
            // lambda is not caught by connectWithFallback and reaches the caller.
            stores[0].connect(host, port, email, oauthToken);
        }, errorDialogResourceBundle);

        return stores[0];
    }

    private static IMAPStore createImapStore(String host, Session session) throws MessagingException {
        // Hosts containing gmail or googlemail get a GmailSSLStore, which uses the gimaps
        // properties. Any other host, including null, gets the standard imaps store.
        if (host != null && (host.contains("googlemail") || host.contains("gmail"))) {
            return new GmailSSLStore(session, null);
        } else {
            return (IMAPStore) session.getStore("imaps");
        }
    }


    /**
     * Connect with a fallback.
     * @param ignoreCerts Ignore certificate errors.
     * @param storeConnector Connector to the store.
     * @param errorDialogResourceBundle Resource bundle for error dialogs.
     */
    public static void connectWithFallback(boolean ignoreCerts, StoreConnector storeConnector, @Nullable ResourceBundle errorDialogResourceBundle) throws MessagingException, GeneralSecurityException {
        // With ignoreCerts set, the first attempt already skips certificate checks, and a
        // tolerated failure still triggers one more identical attempt.
        boolean trustAllHosts = ignoreCerts;
        if (ignoreCerts) {
            Logger.getGlobal().info("Connecting without certificate check (ignore errors).");
        }

        try {
            storeConnector.storeConnect(trustAllHosts);
        } catch (MessagingException messagingException) {
            // Only a tolerated certificate problem leads to a second attempt. Any other error,
            // including one whose issuer was just warned about, is rethrown. The retry sits
            // outside the try, so its exception goes to the caller.
            boolean warningDisplayed = handleCertificateError(errorDialogResourceBundle, messagingException);
            if (warningDisplayed) {
                trustAllHosts = true;
                Logger.getGlobal().info("Connecting without certificate check.");
                storeConnector.storeConnect(trustAllHosts);
            } else {
                messagingException.printStackTrace();
                throw messagingException;
            }
        }
    }


    private static boolean handleCertificateError(@Nullable ResourceBundle errorDialogResourceBundle, MessagingException messagingException) {
        boolean warningDisplayed = false;
        // A blank issuer means the failure is not handled as a certificate problem: false is
        // returned and the caller rethrows.
        String certificateIssuer = MailUtils.INSTANCE.getCertificateIssuer(messagingException);
        if (!StringUtils.isBlank(certificateIssuer)) {
            boolean avastError = MailUtils.INSTANCE.isAvastCertificateError(messagingException) && PropertyUtils.getBooleanProperty("emailavast", true);
            if (!avastError && !PropertyUtils.getDecodedStringSetProperty("emailigncert", "").contains(certificateIssuer)) {
                // Example: the first failure with issuer X shows the dialog and returns false. If
                // the user clicks the button, X is stored, and the next failure finds X in
                // emailigncert, returns true and triggers the trust-all retry.
                if (!warnedHosts.contains(certificateIssuer)) {
                    warnedHosts.add(certificateIssuer);
                    DialogUtils.showDialog(
                            errorDialogResourceBundle != null ? errorDialogResourceBundle.getString("certificateproblem")
                                    : "When connecting to your email server a wrong certificate was received. Are you maybe using a virus scanner "
                                    + "that tries to manipulate the SSL connection? Please try to turn the email scanner of your virus scanner off "
                                    + "and try to sync PrileLia again.", errorDialogResourceBundle,
                            (controller) -> {
                                Label label = new Label(certificateIssuer);
                                label.setWrapText(true);
                                label.getStyleClass().add("certificatename");
                                controller.addRow(label);
                                controller.addButton(errorDialogResourceBundle != null ? errorDialogResourceBundle.getString("ignoreandconnect")
                                        : "Ignore and connect", () -> {
                                    Set<String> ignCert = PropertyUtils.getDecodedStringSetProperty("emailigncert", "");
                                    ignCert.add(certificateIssuer);
                                    PropertyUtils.setStringCollectionProperty("emailigncert", ignCert);
                                });
                            });
                }
            } else {
                // Reached for a tolerated error or an ignored issuer. True tells the caller to
                // retry without certificate checks.
                warningDisplayed = true;

                if (avastError) {
                    MailManager.getSyncRunning().set(true);
                }

                // This notice checks only the error kind, not the emailavast property, so it also
                // appears when the issuer was tolerated through the ignore list. Setting
                // emailavastdisplayed afterwards keeps it from showing again.
                if (MailUtils.INSTANCE.isAvastCertificateError(messagingException) && !PropertyUtils.getBooleanProperty("emailavastdisplayed", false)) {
                    DialogUtils.showDialog(errorDialogResourceBundle != null ? errorDialogResourceBundle.getString("avastwarning")
                            : "It seems that Avast is manipulating the SSL connection to the server. According to your configuration PrileLia "
                            + "will ignore this problem and will nevertheless connect. But it might reduce the security of your connection. "
                            + "You can fix this by turning the Avast email scanner off and restarting PrileLia. This warning will be displayed only once.", errorDialogResourceBundle, null);
                    PropertyUtils.setBooleanProperty("emailavastdisplayed", true);
                }
            }
        }

        return warningDisplayed;
    }


    /**
     * Connect to an SMTP server.
     */
    public static SMTPTransport connectSmtp(String host, int port, String email,
                                            String oauthToken, boolean ignoreCerts, @Nullable ResourceBundle errorDialogResourceBundle) throws MessagingException, GeneralSecurityException {
        Properties props = new Properties();
        // Because STARTTLS is required, a server that does not offer it makes connect fail rather
        // than continue unencrypted.
        props.put("mail.smtp.starttls.enable", "true");
        props.put("mail.smtp.starttls.required", "true");
        props.put("mail.smtp.sasl.enable", "true");
        props.put("mail.smtp.sasl.mechanisms", "");

        // OAuth2 bearer token used for the SASL login:
        props.put("mail.smtp.sasl.mechanisms.oauth2.oauthToken", oauthToken);
        if (ignoreCerts) {
            MailSSLSocketFactory sf = new MailSSLSocketFactory();
            sf.setTrustAllHosts(true);
            props.put("mail.smtp.ssl.socketFactory", sf);
        }

        Session session = Session.getInstance(props);
        session.setDebug(true);

        SMTPTransport store = new SMTPTransport(session, null);

        try {
            store.connect(host, port, email, oauthToken);
        } catch (MessagingException messagingException) {
            // Same decision as connectWithFallback, done inline: a tolerated error rebuilds props,
            // session and transport with a trust-all factory and tries once more, and that second
            // connect is not caught.
            boolean warningDisplayed = handleCertificateError(errorDialogResourceBundle, messagingException);
            if (warningDisplayed) {
                Logger.getGlobal().info("Connecting without certificate check smtp.");
                MailSSLSocketFactory sf = new MailSSLSocketFactory();
                sf.setTrustAllHosts(true);
                props.put("mail.smtp.ssl.socketFactory", sf);
                session = Session.getInstance(props);
                session.setDebug(true);
                store = new SMTPTransport(session, null);

                store.connect(host, port, email, oauthToken);
            } else {
                messagingException.printStackTrace();
                throw messagingException;
            }
        }

        return store;
    }

}
