/*
 * A persisted mail message that holds header fields, IMAP flags, label links, attachments and
 * bodies that can be loaded lazily. parseHeader fills header fields one name/value pair per call.
 * setFlagsFrom and setLabelsFrom copy server state onto the record and return whether anything
 * changed, leaving any follow-up to the caller. After wasLoadedWithoutBody, the body getters fetch
 * the bodies from the database by pk on first access, and until then getSkipColumnsOnSave names
 * the unloaded body columns so a save leaves them out. asJavaMailMessage builds a MIME message
 * from the stored fields, and change listeners are created on demand and notified on the FX
 * thread.
 */
package com.prilelia.desktop.model.db.mails;

import com.prilelia.common.sync.ListMerger;
import com.prilelia.desktop.controller.MailAttachmentController;
import com.prilelia.desktop.foundation.ChangeNotifier;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.mails.EmailPriority;
import com.prilelia.desktop.model.db.DbEntity;
import com.prilelia.desktop.network.mail.MailFolderUid;
import com.prilelia.desktop.network.mail.MailManager;
import com.prilelia.desktop.network.mail.MailUtils;
import com.prilelia.desktop.persistency.DatabaseAccess;
import com.prilelia.desktop.persistency.SkipColumnsEntity;
import com.prilelia.desktop.view.AttachmentHelper;
import com.sun.mail.gimap.GmailMessage;
import com.sun.mail.imap.IMAPFolder;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The two composite indexes serve lookups of a message within one account, either by the server's
 * id or by the Message-ID header.
 */
@Entity
@Table(name = "MailMessage",
        indexes = { @Index(name = "MailMailId", columnList = "fkMailAccount,mailId"),
                @Index(name = "MailMessageId", columnList = "fkMailAccount,messageId")})

public class MailMessage implements DbEntity, SkipColumnsEntity {

    /**
     * The kind of message. Stored as the ordinal; keep the constant order.
     */
    public enum Type {
        MAIL,
        CALENDAR_INVITATION,
        MEETING_CANCELLATION
    }

    /**
     * What changed, as told to the message's change listeners.
     */
    public enum ChangeType {
        FLAGS,
        LABELS,
        NEEDSUPLOAD,
        DELETED,
        FOLDERCHANGE
    }
    // Identity assigned by the database on insert. loadBody re-reads the stored bodies by this
    // key, so it must be set before a lazily loaded body is asked for.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public int pk;

    public int fkMailAccount;
    public String mailId; // the ID as returned by the server
    public String messageId;
    public String threadId;

    public BigInteger historyId;



    @Override
    public int getPk() {
        return pk;
    }

    @Override
    public void setPk(int pk) {
        this.pk=pk;
    }

    // -1 means the attachments have not been counted yet. isHasAttachments treats it as no
    // attachments, and takeContentFrom replaces it with the real count, or 0 when there is no
    // list.
    @Column(columnDefinition = "int default -1")
    public int attachmentsCount = -1;

    @Nullable
    public MailMessage.Type mailType;

    @Nullable
    public String mailFrom;

    @Lob
    @Column(columnDefinition = "clob")
    @Nullable
    public String mailTo;

    @Lob
    @Column(columnDefinition = "clob")
    @Nullable
    public String mailCc;

    @Column(length = 32000)
    @Nullable
    public String mailBcc;

    @Lob
    @Column(columnDefinition = "clob")
    @Nullable
    public String mailReplyTo;

    // Raw Date header text, kept unparsed and written back unchanged by asJavaMailMessage;
    // mailDateAsDate holds the parsed form.
    public String mailDate; // original date
    public Date mailDateAsDate;

    @Column(length = 32000)
    @Nullable
    public String mailDNT; // disposition-notification-to

    @Lob
    @Column(columnDefinition = "clob")
    public String mailListUnsubscribe;

    @Lob
    @Column(columnDefinition = "clob")
    public String mailingList; // mailing list the mail is from

    @Lob
    @Column(columnDefinition = "clob")
    public String mailListId; // List-ID header

    @Lob
    @Column(columnDefinition = "clob")
    public String mailListPost;

    @Lob
    @Column(columnDefinition = "clob")
    public String mailListHelp;

    @Lob
    @Column(columnDefinition = "clob")
    public String mailListArchive;

    @Lob
    @Column(columnDefinition = "clob")
    public String mailListSubscribe;

    @Lob
    @Column(columnDefinition = "clob")
    public String mailDeliveredTo;

    @Lob
    @Column(columnDefinition = "clob")
    @Nullable
    public String mailReferences; // References header, comma separated

    /**
     * Explicit values for standard flags (derived from IMAP)
     */
    @Column(columnDefinition = "boolean default false")
    public boolean answered;

    @Column(columnDefinition = "boolean default false")
    public boolean deleted;

    @Column(columnDefinition = "boolean default false")
    public boolean draft;

    @Column(columnDefinition = "boolean default false")
    public boolean flagged;

    @Column(columnDefinition = "boolean default false")
    public boolean recent;

    @Column(columnDefinition = "boolean default false")
    public boolean seen;

    // Unlike the other flags this is not a system flag; setFlagsFrom reads it from the
    // "$Forwarded" user keyword.
    @Column(columnDefinition = "boolean default false")
    public boolean forwarded;

    // parseHeader only ever sets this to true, so once one header marks the message, later headers
    // cannot clear it.
    @Column(columnDefinition = "boolean default false")
    public boolean autoresponse; // response sent by an auto-responder (vacation)

    @Column(columnDefinition = "boolean default false")
    public boolean needsUpload; // the message was updated locally and has to be pushed to the server


    @Transient
    public boolean _isReply = true;

    // Created lazily by get_changedListeners. Until that happens fireChangedListener drops events,
    // so messages that no one watches never allocate a notifier.
    @Transient
    private ChangeNotifier<MailMessage.ChangeType> _changedListeners;

    public String mailInReplyTo;

    @Lob
    @Column(columnDefinition = "clob")
    @Nullable
    public String subject;

    @Lob
    @Column(columnDefinition = "clob")
    public String snippet;

    public String mimetypePlain;



    // Synchronized so that two threads asking at once cannot each create a notifier and lose the
    // other's listeners.
    public synchronized ChangeNotifier<MailMessage.ChangeType> get_changedListeners() {
        if (_changedListeners == null) {
            _changedListeners = new ChangeNotifier<MailMessage.ChangeType>();
        }
        return _changedListeners;
    }

    // Notification is handed to DialogUtils.runOnFxThread, so listeners run on the FX thread
    // whichever thread fires the event.
    public void fireChangedListener(MailMessage.ChangeType... changeTypes) {
        if (_changedListeners != null) {
            DialogUtils.runOnFxThread (() -> {_changedListeners.notifyListeners(changeTypes);} );
        }
    }





    /**
     * Returns an empty array if mailReferences is null.
     */
    @NotNull
    public String[] getMailReferencesList() {
        // Splits on bare commas without trimming, e.g. "<a>,<b>" gives ["<a>", "<b>"] but "<a>,
        // <b>" gives ["<a>", " <b>"]. The null case returns one shared zero-length array.
        if (mailReferences != null) {
            return mailReferences.split(",");
        } else {
            return _emptyStringArray;
        }
    }
    private static final String[] _emptyStringArray = new String[0];

    // Starts as the time the object was constructed.
    public Date internalDate=new Date();

    // Private because the value may not be loaded yet; read it only through getBodyPlain so the
    // lazy load runs.
    @Lob
    @Column(columnDefinition = "clob")
    private String bodyPlain;

    // True by default, so a newly built message counts as fully loaded; only wasLoadedWithoutBody
    // clears it.
    private boolean _bodyPlainLoaded = true;
    // Lock for loadBody, so concurrent getter calls run a single database fetch and never see
    // half-filled flags.
    private final Object _mutexBodyLoad = new Object();

    @Lob
    @Column(columnDefinition = "clob")
    private String bodyHtml;
    private boolean _bodyHtmlLoaded = true;

    public EmailPriority emailPriority = EmailPriority.DEFAULT;

    // Not persisted; attachmentsCount is the stored count, and takeContentFrom keeps the two in
    // step.
    @Transient
    @Nullable
    public List<MailAttachment> _attachments;




    public String getMailFrom() {
        return mailFrom;
    }

    public void setMailFrom(String mailFrom) {
        this.mailFrom = mailFrom;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    // Matches the header name case-insensitively and sets at most one field per call; unknown or
    // null names are ignored. Only Subject is decoded, all other values are stored raw, and the
    // auto-response checks can only set autoresponse, never clear it.
    public void parseHeader(@Nullable String header, @Nullable String headerValue) {
        if (StringUtils.equalsIgnoreCase("From", header)) {
            mailFrom = headerValue;
        }
        else if (StringUtils.equalsIgnoreCase("To", header)) {
            mailTo = headerValue;
        }
        else if (StringUtils.equalsIgnoreCase("Subject", header)) {
            try {
                // Decodes RFC 2047 encoded-words into plain text. If the charset is unsupported,
                // the exception is printed and subject keeps its previous value.
                subject = headerValue!=null ? MimeUtility.decodeText(headerValue) : null;
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        else if (StringUtils.equalsIgnoreCase("Cc", header)) {
            mailCc = headerValue;
        }
        else if (StringUtils.equalsIgnoreCase("Reply-To", header)) {
            mailReplyTo = headerValue;
        }
        else if (StringUtils.equalsIgnoreCase("Message-ID", header)) {
            messageId = headerValue;
        }
        else if (StringUtils.equalsIgnoreCase("Mailing-list", header)) {
            mailingList = headerValue;
        }
        else if (StringUtils.equalsIgnoreCase("List-ID", header)) {
            mailListId = headerValue;
        }
        else if (StringUtils.equalsIgnoreCase("List-Unsubscribe", header)) {
            mailListUnsubscribe = headerValue;
        }
        else if (StringUtils.equalsIgnoreCase("List-Post", header)) {
            mailListPost = headerValue;
        }
        else if (StringUtils.equalsIgnoreCase("List-Help", header)) {
            mailListHelp = headerValue;
        }
        else if (StringUtils.equalsIgnoreCase("List-Archive", header)) {
            mailListArchive = headerValue;
        }
        else if (StringUtils.equalsIgnoreCase("List-Subscribe", header)) {
            mailListSubscribe = headerValue;
        }
        else if (StringUtils.equalsIgnoreCase("Delivered-To", header)) {
            mailDeliveredTo = headerValue;
        }
        else if (StringUtils.equalsIgnoreCase("In-Reply-To", header)) {
            // Keeps at most the first 256 characters; StringUtils.substring returns null for a
            // null value instead of throwing.
            mailInReplyTo = StringUtils.substring(headerValue, 0, 256);
        }
        else if (StringUtils.equalsIgnoreCase("References", header)) {
            mailReferences = headerValue;
        }
        else if (StringUtils.equalsIgnoreCase("Auto-Submitted", header)) {
            String lower = headerValue != null ? headerValue.toLowerCase(Locale.ROOT) : null;
            if (lower != null && (lower.contains("auto-replied") || lower.contains("auto-generated"))) {
                autoresponse = true;
            }
        }
        else if (StringUtils.equalsIgnoreCase("X-Apple-Action", header)) {
            String lower = headerValue != null ? headerValue.toLowerCase(Locale.ROOT) : null;
            if (lower != null && lower.contains("vacation")) {
                autoresponse = true;
            }
        }
        else if (StringUtils.equalsIgnoreCase("Precedence", header)) {
            String lower = headerValue != null ? headerValue.toLowerCase(Locale.ROOT) : null;
            if (lower != null && lower.contains("auto_reply")) {
                autoresponse = true;
            }
        }
        else if (StringUtils.equalsIgnoreCase("X-Autoreply", header) || StringUtils.equalsIgnoreCase("X-Auto-Reply", header) ||
                 StringUtils.equalsIgnoreCase("X-AutoReply", header) || StringUtils.equalsIgnoreCase("X-Auto-Response", header)) {
            // For these headers any non-blank value is enough; the content is not inspected.
            if (!StringUtils.isBlank(headerValue)) {
                autoresponse = true;
            }
        }
        else if (StringUtils.equalsIgnoreCase("X-Out-Of-Office", header) || StringUtils.equalsIgnoreCase("X-OOF", header)) {
            if (!StringUtils.isBlank(headerValue)) {
                autoresponse = true;
            }
        }
        else if (StringUtils.equalsIgnoreCase("X-Mailer", header) || StringUtils.equalsIgnoreCase("User-Agent", header)) {
            // Only a mailer name that mentions an autoresponder counts; other clients leave the
            // flag as it is.
            String lower = headerValue != null ? headerValue.toLowerCase(Locale.ROOT) : null;
            if (lower != null && (lower.contains("autoresponder") || lower.contains("auto responder") || lower.contains("auto-responder"))) {
                autoresponse = true;
            }
        }
        else if (StringUtils.equalsIgnoreCase("Date", header)) {
            mailDate = headerValue;
            if (headerValue != null) {
                try {
                    // A comma means the value starts with a weekday name, so the pattern with
                    // "EEE, " is used; without one, the value must start with the day number.
                    // parse reads from the start and ignores trailing text such as a zone comment.
                    // On failure mailDateAsDate keeps its previous value.
                    SimpleDateFormat formatter = StringUtils.contains(headerValue, ',')
                            ? new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH)
                            : new SimpleDateFormat("dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
                    mailDateAsDate = formatter.parse(headerValue);
                }
                catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Goes through the getters, so on a message loaded without body this triggers the database
    // fetch in loadBody.
    public boolean isContentDownloaded() {
        return (getBodyHtml() != null) || (getBodyPlain() != null);
    }

    // The setters mark both bodies as loaded, so a later save writes the copied columns.
    // _attachments and attachmentsCount must be set before AttachmentHelper.saveAttachments
    // receives this message.
    public void takeContentFrom(@NotNull MailMessage msg) {
        // bodyHtml, bodyPlain, _attachments
        setBodyPlain(msg.getBodyPlain());
        setBodyHtml(msg.getBodyHtml());
        _attachments = MailAttachmentController.INSTANCE.copyAttachments(msg._attachments);
        attachmentsCount = _attachments != null ? _attachments.size() : 0;
        AttachmentHelper.saveAttachments(this);
    }

    // @SneakyThrows lets MessagingException and address errors escape unchecked. Without
    // attachments the result is one text/html part. With attachments it is multipart/related,
    // holding a wrapper part for multipart/mixed (HTML body plus ordinary attachments) and then
    // the inline parts the HTML refers to.
    @SneakyThrows
    public Message asJavaMailMessage(Session session) {
        MimeMessage mimeMessage = new MimeMessage(session);

        if (mailFrom != null) mimeMessage.setFrom(new InternetAddress(mailFrom));
        mimeMessage.setSubject(subject);

        if (! StringUtils.isBlank(mailTo)) {
            mimeMessage.setRecipients(Message.RecipientType.TO, MailUtils.INSTANCE.parseAddresses(mailTo));
        }
        if (! StringUtils.isBlank(mailCc)) {
            mimeMessage.setRecipients(Message.RecipientType.CC, MailUtils.INSTANCE.parseAddresses(mailCc));
        }
        if (! StringUtils.isBlank(mailBcc)) {
            mimeMessage.setRecipients(Message.RecipientType.BCC, MailUtils.INSTANCE.parseAddresses(mailBcc));
        }

        if (mailInReplyTo != null) mimeMessage.addHeader("In-Reply-To", mailInReplyTo);
        if (mailReferences != null) mimeMessage.addHeader("References", mailReferences);
        if (mailReplyTo != null) mimeMessage.addHeader("Reply-To", mailReplyTo);
        if (messageId != null) mimeMessage.addHeader("Message-ID", messageId);
        if (mailDate != null) mimeMessage.addHeader("Date", mailDate);
        if (mailDNT != null) mimeMessage.addHeader("Disposition-Notification-To", mailDNT);

        // Reads the body through the getter, which may load it from the database. This plain HTML
        // content is replaced below when there are attachments.
        mimeMessage.setContent(getBodyHtml(), "text/html; charset=UTF-8");

        if ((_attachments != null) && (_attachments.size() > 0)) {
            // Set the structure for multipart/mixed
            MimeMultipart rootMultipart = new MimeMultipart("mixed");

            // Set the structure for multipart/related
            MimeMultipart multipartRelated = new MimeMultipart("related");
            mimeMessage.setContent(multipartRelated, "related");

            MimeBodyPart relatedBodyPart = new MimeBodyPart();
            relatedBodyPart.setContent(rootMultipart);
            multipartRelated.addBodyPart(relatedBodyPart);

            // Contains the HTML body
            MimeBodyPart bodyPart2 = new MimeBodyPart();
            bodyPart2.setContent(getBodyHtml(), "text/html; charset=UTF-8");
            rootMultipart.addBodyPart(bodyPart2);

            // Chooses how to attach each file by base type: XML goes through a byte data source,
            // plain text and HTML are decoded as UTF-8 strings, and any other type is passed as
            // raw bytes with the full MIME type. A malformed mimeType makes the ContentType
            // constructor throw.
            for (MailAttachment atach : _attachments) {
                ContentType contentType = new ContentType(atach.mimeType);
                // Lower-cased so that a value such as "Text/Plain; charset=..." still matches the
                // comparisons below.
                String baseType = contentType.getBaseType().toLowerCase();
                MimeBodyPart fileBodyPart = new MimeBodyPart();
                if (StringUtils.equals("text/xml", baseType)) {
                    fileBodyPart.setContent(new ByteArrayDataSource(atach.data, baseType), baseType);
                } else if (StringUtils.equals("text/plain", baseType)) {
                    fileBodyPart.setContent(new String(atach.data, StandardCharsets.UTF_8),baseType);
                } else if (StringUtils.equals("text/html", baseType)) {
                    fileBodyPart.setContent(new String(atach.data, StandardCharsets.UTF_8), baseType);
                } else {
                    fileBodyPart.setContent(atach.data, atach.mimeType);
                }
                // The angle brackets give the standard Content-ID form that "cid:" references in
                // the HTML resolve against.
                fileBodyPart.setContentID("<" + atach.cid + ">");
                try {
                    // Falls back to the "name" parameter of the content type, then to an empty
                    // string, so encodeText never receives null.
                    String filename = StringUtils.defaultString(atach.filename, StringUtils.defaultString(contentType.getParameter("name")));
                    fileBodyPart.setFileName(MimeUtility.encodeText(filename));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // A part goes inline into the related container only when it is marked as a body
                // part and its cid actually appears in the HTML; otherwise it is an ordinary
                // attachment in the mixed part.
                if (atach.isBodyPart && getBodyHtml().contains(atach.cid)) {
                    multipartRelated.addBodyPart(fileBodyPart);
                } else {
                    rootMultipart.addBodyPart(fileBodyPart);
                }
            }

            // only the body ended up in the mixed part: put the body directly into the related part
            if (rootMultipart.getCount() == 1) {
                multipartRelated.removeBodyPart(relatedBodyPart);
                multipartRelated.addBodyPart(bodyPart2, 0);
            }

        }
        return mimeMessage;
    }


    /**
     * Returns true if {@code o} is an equal message.
     */
    public boolean isEqualTo(@NotNull MailMessage o) {
        // Compares pk and the identity, address, subject, body and flag fields. It ignores the
        // date, mailing-list headers, forwarded, autoresponse, attachments and labels. Bodies are
        // read through the getters, so either message may load them from the database.
        return pk == o.pk &&
                StringUtils.equals(mailId, o.mailId) &&
                StringUtils.equals(messageId, o.messageId) &&
                StringUtils.equals(threadId, o.threadId) &&
                StringUtils.equals(mailFrom, o.mailFrom) &&
                StringUtils.equals(mailTo, o.mailTo) &&
                StringUtils.equals(mailCc, o.mailCc) &&
                StringUtils.equals(mailBcc, o.mailBcc) &&
                StringUtils.equals(mailReplyTo, o.mailReplyTo) &&
                StringUtils.equals(mailInReplyTo, o.mailInReplyTo) &&
                StringUtils.equals(mailDeliveredTo, o.mailDeliveredTo) &&
                StringUtils.equals(mailReferences, o.mailReferences) &&
                StringUtils.equals(subject, o.subject) &&
                StringUtils.equals(getBodyHtml(), o.getBodyHtml()) &&
                StringUtils.equals(getBodyPlain(), o.getBodyPlain()) &&
                StringUtils.equals(snippet, o.snippet) &&
                answered == o.answered &&
                deleted == o.deleted &&
                draft == o.draft &&
                flagged == o.flagged &&
                recent == o.recent &&
                seen == o.seen &&
                needsUpload == o.needsUpload;

    }

    // The -1 "not counted" value also reports false.
    public  boolean isHasAttachments(){
        return (attachmentsCount > 0);
    }

    // Returns the field at once when loaded; otherwise loadBody fetches it first.
    public String getBodyPlain(){
        if (_bodyPlainLoaded) return bodyPlain;
        loadBody();
        return bodyPlain;
    }
    // Setting a body marks it loaded, so loadBody will not overwrite it and a save includes the
    // column again.
    public void setBodyPlain(String body){
        bodyPlain=body;
        _bodyPlainLoaded = true;
    }

    public String getBodyHtml(){
        if (_bodyHtmlLoaded) return bodyHtml;
        loadBody();
        return bodyHtml;
    }
    public void setBodyHtml(String body){
        bodyHtml=body;
        _bodyHtmlLoaded=true;
    }

    // A body that is already non-null counts as loaded even if the flag says otherwise. Then one
    // findByPk fills only the missing fields. Both flags end up true even if no record is found,
    // so a failed lookup is not retried and the bodies stay null.
    private void loadBody(){
        synchronized (_mutexBodyLoad){
            if (bodyPlain != null) _bodyPlainLoaded = true;
            if (bodyHtml != null) _bodyHtmlLoaded = true;
            if (!_bodyPlainLoaded || !_bodyHtmlLoaded) {
                MailMessage msg = (MailMessage) DatabaseAccess.getInstance().findByPk(getPk(), MailMessage.class);
                if (msg != null) {
                        if (!_bodyHtmlLoaded) bodyHtml=msg.bodyHtml;
                        if (!_bodyPlainLoaded) bodyPlain=msg.bodyPlain;
                }

                _bodyHtmlLoaded=true;
                _bodyPlainLoaded=true;
            }
        }

    }
    // Marks both bodies as not loaded and clears them, so the getters fetch on demand and saves
    // skip both columns until a body is loaded or set.
    public void wasLoadedWithoutBody(){
        bodyPlain=bodyHtml=null;
        _bodyHtmlLoaded=_bodyPlainLoaded=false;
    }

    // These sets are shared by every message and returned directly from getSkipColumnsOnSave;
    // changing one would change the skip list of all messages.
    private static final TreeSet<String> _noColumns = new TreeSet<>(); // empty
    private static final TreeSet<String> _onlyBodyHtml = stringSetOf("bodyHtml");
    private static final TreeSet<String> _onlyBodyPlain = stringSetOf("bodyPlain");
    private static final TreeSet<String> _bodyHtmlAndBodyPlain = stringSetOf("bodyHtml", "bodyPlain");

    private static TreeSet<String> stringSetOf(String... fieldName) {
        TreeSet<String> s = new TreeSet();
        Collections.addAll(s, fieldName);
        return s;
    }

    // Returns the names of the body columns not loaded yet. For example, HTML loaded and plain not
    // gives {"bodyPlain"}, and both unloaded gives both names, so the nulls held in memory are not
    // saved over the stored bodies.
    @Override
    public TreeSet<String> getSkipColumnsOnSave() {
        return _bodyHtmlLoaded
                ? (_bodyPlainLoaded ? _noColumns : _onlyBodyPlain)
                : (_bodyPlainLoaded ? _onlyBodyHtml : _bodyHtmlAndBodyPlain);
    }


    // Brings seven flags into line with the server's Flags and returns true if any differed. It
    // neither fires listeners nor sets needsUpload; the caller decides what to do with the result.
    public boolean setFlagsFrom(Flags flags) {
        boolean flagsChanged = false;

        if(answered != flags.contains(Flags.Flag.ANSWERED)) {
            flagsChanged = true;
            answered = flags.contains(Flags.Flag.ANSWERED);
        }
        if(deleted != flags.contains(Flags.Flag.DELETED)) {
            flagsChanged = true;
            deleted = flags.contains(Flags.Flag.DELETED);
        }
        if(draft != flags.contains(Flags.Flag.DRAFT)) {
            flagsChanged = true;
            draft = flags.contains(Flags.Flag.DRAFT);
        }
        if(flagged != flags.contains(Flags.Flag.FLAGGED)) {
            flagsChanged = true;
            flagged = flags.contains(Flags.Flag.FLAGGED);
        }
        if(recent != flags.contains(Flags.Flag.RECENT)) {
            flagsChanged = true;
            recent = flags.contains(Flags.Flag.RECENT);
        }
        if(seen != flags.contains(Flags.Flag.SEEN)) {
            flagsChanged = true;
            seen = flags.contains(Flags.Flag.SEEN);
        }
        if(forwarded != flags.contains("$Forwarded")) {
            flagsChanged = true;
            forwarded = flags.contains("$Forwarded");
        }
        return flagsChanged;
    }

    /**
     * Sets the labels (tags) attached to a mail message from the Gmail labels
     * and the folder the message was read from.
     */
    public boolean setLabelsFrom(@NotNull GmailMessage message, @NotNull MailAccount mailAccount, @NotNull javax.mail.Folder folder) throws MessagingException {
        boolean linksChanged = false;

        // Turns each Gmail label name into a MailLabel for this account through the label store.
        List<MailLabel> l = new ArrayList<MailLabel>();
        for (String s: message.getLabels()) {
            l.add(MailManager.getStore().getLabelLinks().getLabelByName(mailAccount.pk, s, true));
        }

        // the folder the message was read from counts as a label as well
        String fullName = folder.getFullName();
        // The folder counts as present when a label's label field equals its full name. When
        // absent, it is appended and linksChanged is set even before the merge, so the method
        // returns true in that case whatever the merge finds.
        long count = l.stream().filter(label -> StringUtils.equals(label.label, fullName)).count();
        if (count == 0) {
            l.add(MailManager.getStore().getLabelLinks().getLabelByName(mailAccount.pk, fullName, true));
            linksChanged = true;
        }


        List<MailLabel> existingLinks = MailManager.getStore().getLabelLinks().getLabels(this);
        // One-element array so that LabelSyncListener can report back to this method.
        boolean[] labelsChanged = {false};
        ListMerger.merge(l, existingLinks, new LabelSyncListener(this, labelsChanged));

        // The stored links are rewritten only when the merge added or removed a label other than
        // the all-mails folder. If fetching the UID throws, MailLabelToMessage._UNKNOWN_UID is
        // stored instead.
        if (labelsChanged[0]) {
            Long uid;
            try {
                uid = Long.valueOf(((IMAPFolder)folder).getUID(message));
            } catch (MessagingException e) {
                e.printStackTrace();
                uid = null;
            }
        	MailManager.getStore().getLabelLinks().updateLabels(this, l, Collections.singletonList(new MailFolderUid(folder.getFullName(), uid != null ? uid.longValue() : MailLabelToMessage._UNKNOWN_UID)));
            linksChanged = true;
        }

        return linksChanged;
    }




}
