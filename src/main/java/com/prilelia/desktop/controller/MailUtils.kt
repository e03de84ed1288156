/*
 * Stateless helpers for mail views and related screens; the only shared state is a locked cache of
 * classpath icon images. The methods are static entry points for Java callers and work
 * independently: javax.mail address parsing and formatting, Jackson 1.x mappers, jsoup rewriting
 * of mail HTML, file and zip helpers, certificate inspection of failed connections, dialog and
 * control setup, and lookups through DatabaseAccess and the mail store. Forwarding combines
 * formatAddresses and escape to build the quoted header, and both category dialogs read their
 * sorted lists through categoriesOf.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.foundation.DateUtils
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.IndexedStringListener
import com.prilelia.desktop.foundation.StringFormatter
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactEmail
import com.prilelia.desktop.model.db.ExchangeCategory
import com.prilelia.desktop.model.db.GTasksList
import com.prilelia.desktop.model.db.TasksAccount
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailAttachment
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.AttachmentHelper
import com.prilelia.desktop.view.mails.MailComposeLauncher
import com.prilelia.desktop.view.modularlayout.ViewContext
import com.prilelia.common.http.HttpClientFactory
import com.prilelia.notshared.LogMemSync
import javafx.application.Platform
import javafx.scene.control.ComboBox
import javafx.scene.control.ListView
import javafx.scene.control.TextArea
import javafx.scene.control.TextInputControl
import javafx.scene.image.Image
import javafx.scene.input.KeyEvent
import javafx.scene.text.Font
import javafx.stage.Screen
import javafx.stage.Window
import okhttp3.Request
import org.apache.commons.lang.StringUtils
import org.codehaus.jackson.JsonNode
import org.codehaus.jackson.map.DeserializationConfig
import org.codehaus.jackson.map.ObjectMapper
import org.codehaus.jackson.map.annotate.JsonSerialize
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.lang.reflect.Field
import java.net.URI
import java.net.URLEncoder
import java.nio.file.Files
import java.security.cert.CertPathValidatorException
import java.security.cert.X509Certificate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.Date
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.mail.MessagingException
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage
import kotlin.system.exitProcess

/**
 * Helpers of the mail views and a few others: addresses, JSON mappers, HTML, icons and fonts of the
 * mail list, files, Exchange categories. Header parsing is handed on to network.mail.MailUtils.
 */
object MailUtils {

    /**
     * Classpath folder prefix to which icon() appends a file name.
     */
    private const val ICONS = "/com/prilelia/desktop/controller/icons/"
    /**
     * Read and written only inside synchronized(iconCache) in icon().
     */
    private val iconCache = HashMap<String, Image?>()

    // ------------------------------------------------------------------ addresses

    @JvmStatic
    fun parseAddresses(s: String?): Array<InternetAddress> = com.prilelia.desktop.network.mail.MailUtils.parseAddresses(s)

    @JvmStatic
    fun getMessageDate(message: MimeMessage): Date = com.prilelia.desktop.network.mail.MailUtils.getMessageDate(message)

    /**
     * Parses non-strictly; a null header or any parse error gives null, which lets the formatters
     * fall back to the raw header text.
     */
    private fun addressList(s: String?): List<InternetAddress>? =
        try {
            if (s == null) null else InternetAddress.parse(s, false).toList()
        } catch (e: Exception) {
            null
        }

    /**
     * A header's addresses for display, "Name <address>" each, separated by ", ".
     */
    @JvmStatic
    fun formatAddresses(s: String?): String? =
        addressList(s)?.joinToString(", ") { it.toUnicodeString() } ?: s

    /**
     * A header's addresses by name only (the address where there is no name).
     */
    @JvmStatic
    fun formatAddressesPlain(s: String?): String? =
        addressList(s)?.joinToString(", ") { if (StringUtils.isBlank(it.personal)) it.address else it.personal } ?: s

    /**
     * Makes new InternetAddress objects with the personal name encoded as UTF-8, so changes to the
     * copies leave the originals alone.
     */
    @JvmStatic
    fun copyInternetAddresses(addresses: List<InternetAddress>): List<InternetAddress> =
        addresses.map { InternetAddress(it.address, it.personal, "utf-8") }

    /**
     * The primary (else first) e-mail address of each contact as a recipient list.
     */
    @JvmStatic
    fun contactsToAddressList(contacts: List<Contact>): String {
        // Runs one database query per contact; contacts without any address are dropped, and an
        // empty list gives an empty string.
        return contacts.mapNotNull { contact ->
            val emails = DatabaseAccess.getInstance().findWhere(ContactEmail::class.java, "fkContact=?", contact.pk)
            val email = emails.firstOrNull { it.isPrim } ?: emails.firstOrNull()
            // toUnicodeString keeps non-ASCII display names readable instead of MIME-encoded.
            email?.address?.let { InternetAddress(it, contact.displayName, "utf-8").toUnicodeString() }
        }.joinToString(", ")
    }

    // ------------------------------------------------------------------ JSON

    /**
     * A mapper for reading server answers: properties it does not know are skipped.
     */
    @JvmStatic
    fun createObjectMapper(): ObjectMapper {
        val mapper = ObjectMapper()
        // Turned off, so fields the model classes lack are ignored rather than failing the read.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        return mapper
    }

    /**
     * A mapper for writing requests: null properties are left out.
     */
    @JvmStatic
    fun createSerializingObjectMapper(): ObjectMapper {
        val mapper = createObjectMapper()
        // Set on this mapper's own serialization config, so the mapper also keeps the lenient
        // reading of createObjectMapper.
        mapper.serializationConfig.serializationInclusion = JsonSerialize.Inclusion.NON_NULL
        return mapper
    }

    /**
     * The JSON tree of the text, or null when it is empty or not JSON.
     */
    @JvmStatic
    fun parseJson(text: String?): JsonNode? =
        if (StringUtils.isBlank(text)) null else try {
            // Blank text returns null without logging; only real parse failures are logged, at
            // INFO.
            ObjectMapper().readTree(text)
        } catch (e: Exception) {
            Logger.getGlobal().log(Level.INFO, "No JSON: " + e.localizedMessage)
            null
        }

    // ------------------------------------------------------------------ text and HTML

    @JvmStatic
    fun parseHtmlDocument(html: String?): Document = Jsoup.parse(html ?: "")

    @JvmStatic
    fun containsHtml(text: String?): Boolean = StringFormatter.isHtml(text)

    /**
     * The HTML as a whole document, as the HTML editor edits it.
     */
    @JvmStatic
    fun prepareEditorHtml(html: String): String = parseHtmlDocument(html).outerHtml()

    /**
     * Adds the mail font settings (font choice, default size, custom font) as a style sheet in front
     * of the mail's own styles.
     */
    @JvmStatic
    fun applyEmailFonts(html: String): String {
        // Setting 1, the default, and setting 2 choose a family; any other value leaves the family
        // out of the style.
        val family = when (PropertyUtils.getIntegerProperty("emailfonts", 1)) {
            1 -> "Roboto"
            2 -> "Heebo"
            else -> null
        }
        val css = StringBuilder("body {")
        // With the custom font switched on, family and size both come from the stored text style,
        // and the two settings above are ignored.
        if (PropertyUtils.getBooleanProperty("emailswcusfont", false)) {
            val font = PropertyUtils.getTextStyleProperty("emailcusfont", "11:0:Normal:Roboto")
            css.append(" font-family: '").append(font.fontFamily).append("'; font-size: ").append(font.fontSize).append("pt;")
        } else {
            if (family != null) {
                css.append(" font-family: '").append(family).append("';")
            }
            // e.g. setting 0 with size 12 gives "body { font-size: 12pt; }".
            css.append(" font-size: ").append(PropertyUtils.getIntegerProperty("emaildeffontsize", 11)).append("pt;")
        }
        css.append(" }")
        val document = parseHtmlDocument(html)
        // As the first child of head, this style comes before the mail's own style sheets, which
        // therefore win where they set the same properties.
        document.head().prependElement("style").text(css.toString())
        return document.outerHtml()
    }

    /**
     * Characters outside ASCII as numeric entities, so the page shows the same whatever encoding
     * the web view assumes.
     */
    @JvmStatic
    fun toAsciiHtml(html: String): String {
        val sb = StringBuilder(html.length)
        var i = 0
        while (i < html.length) {
            // Reads by code point, so a character outside the basic plane becomes one entity: e.g.
            // U+1F600 gives "&#128512;" rather than one entity per surrogate half, and "é" gives
            // "&#233;".
            val cp = html.codePointAt(i)
            if (cp < 128) sb.append(cp.toChar()) else sb.append("&#").append(cp).append(';')
            i += Character.charCount(cp)
        }
        return sb.toString()
    }

    /**
     * '|' is not allowed in a URI, e.g. in links that join several values with it.
     */
    @JvmStatic
    fun encodePipes(url: String?): String = StringUtils.replace(StringUtils.defaultString(url), "|", "%7C")

    /**
     * The non-blank parts joined with the separator, e.g. a full name from its parts.
     */
    @JvmStatic
    fun join(separator: String, vararg parts: String?): String = parts.filter { !StringUtils.isBlank(it) }.joinToString(separator)

    /**
     * The values URL-encoded and joined with ';' (read back with MimeTypes.splitAndDecode).
     */
    @JvmStatic
    fun joinUrlEncodedValues(values: List<String>): String = values.joinToString(";") { URLEncoder.encode(it, "utf-8") }

    @JvmStatic
    fun joinFieldNames(fields: List<Field>): String = fields.joinToString(", ") { it.name }

    /**
     * A distinguished name without its parts that hold an e-mail address (e.g. EMAILADDRESS=...).
     */
    @JvmStatic
    fun removeAtSignSections(value: String): String =
        value.split(",").filter { !it.contains("@") }.joinToString(",").trim()

    /**
     * Compares sizes plus mutual containment, so order does not matter and neither do repeat
     * counts beyond the size: [a, a, b] and [a, b, b] count as equal.
     */
    @JvmStatic
    fun <T> sameElements(a: List<T>, b: List<T>): Boolean = a.size == b.size && a.containsAll(b) && b.containsAll(a)

    // ------------------------------------------------------------------ files and streams

    @JvmStatic
    fun readAllText(file: File): String = file.readText(Charsets.UTF_8)

    @JvmStatic
    fun readAllText(reader: java.io.Reader): String = reader.readText()

    /**
     * Closes the stream and decodes its bytes as UTF-8.
     */
    @JvmStatic
    fun readStreamAsString(input: InputStream): String = input.use { it.readBytes().toString(Charsets.UTF_8) }

    /**
     * Neither stream is closed; the caller owns both.
     */
    @JvmStatic
    fun copyStream(input: InputStream, output: OutputStream) {
        input.copyTo(output)
    }

    /**
     * Writes the attachment into a temporary file under its own name.
     */
    @JvmStatic
    fun saveAttachmentToTempFile(attachment: MailAttachment): URI {
        // A new directory per call, so attachments with the same name never overwrite each other.
        val dir = Files.createTempDirectory("prilelia").toFile()
        // Blank or missing names become "attachment"; characters forbidden in file names on common
        // systems become '_', e.g. "a/b:c.pdf" gives "a_b_c.pdf", which also keeps the file inside
        // dir.
        val name = StringUtils.defaultIfBlank(attachment.findFilename(), "attachment").replace(Regex("[/\\\\:*?\"<>|]"), "_")
        val file = File(dir, name)
        // Missing data gives an empty file.
        file.writeBytes(attachment.data ?: ByteArray(0))
        // Deletion on exit runs in reverse order of registration, so the file goes before its
        // directory, which must be empty by then.
        file.deleteOnExit()
        dir.deleteOnExit()
        return file.toURI()
    }

    /**
     * Copies the directory tree; entries named excluded (at any depth) are left out.
     */
    @JvmStatic
    fun copyDirectoryExcluding(source: File, target: File, excluded: String) {
        // The target is created even when the source is empty or unreadable; listFiles returns
        // null then and nothing is copied.
        target.mkdirs()
        source.listFiles()?.forEach {
            // Matched by plain name, so a file or directory of that name is left out wherever it
            // sits.
            if (it.name != excluded) {
                // Existing target files are overwritten.
                if (it.isDirectory) copyDirectoryExcluding(it, File(target, it.name), excluded)
                else it.copyTo(File(target, it.name), true)
            }
        }
    }

    @JvmStatic
    fun zipDirectory(sourcePath: String, zipPath: String) {
        val source = File(sourcePath)
        // Any existing zip file is overwritten; use closes it after the last entry, and also on
        // failure.
        ZipOutputStream(File(zipPath).outputStream()).use { zip ->
            source.walkTopDown().filter { it.isFile }.forEach { file ->
                zip.putNextEntry(ZipEntry(file.relativeTo(source).invariantSeparatorsPath))
                // Entry names are relative to the source with '/' separators, and only files get
                // entries, so empty directories are not kept.
                file.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
    }

    @JvmStatic
    fun deleteDirectoryContents(dir: File) {
        // Only the contents are deleted; the directory itself stays.
        dir.listFiles()?.forEach { it.deleteRecursively() }
    }

    // ------------------------------------------------------------------ certificates, screen, network

    /**
     * The issuer of the server certificate a mail connection failed on, or null.
     */
    @JvmStatic
    fun getCertificateIssuer(e: MessagingException): String? {
        // Walks the cause chain; for a MessagingException its next exception is taken before its
        // plain cause, so wrapped certificate failures are found.
        var cause: Throwable? = e
        while (cause != null) {
            if (cause is CertPathValidatorException) {
                // The first certificate of a path is the one the path was built for, i.e. the
                // server's, and its issuer is the signer.
                val cert = cause.certPath?.certificates?.firstOrNull()
                if (cert is X509Certificate) {
                    return removeAtSignSections(cert.issuerX500Principal.name)
                }
            }
            cause = if (cause is MessagingException) cause.nextException ?: cause.cause else cause.cause
        }
        // With no certificate failure anywhere in the chain the result is null, and the issuer
        // check built on this method then gives false.
        return null
    }

    /**
     * The virus scanner Avast replaces server certificates with its own.
     */
    @JvmStatic
    fun isAvastCertificateError(e: MessagingException): Boolean =
        StringUtils.containsIgnoreCase(getCertificateIssuer(e), "avast")

    /**
     * True as soon as any screen intersects the rectangle, even partly.
     */
    @JvmStatic
    fun isVisibleOnScreen(x: Double, y: Double, width: Double, height: Double): Boolean =
        Screen.getScreensForRectangle(x, y, width, height).isNotEmpty()

    @JvmStatic
    fun isGoogleReachable(): Boolean =
        try {
            // Uses a derived client with a 10-second limit on the whole call; for the HEAD request
            // any HTTP answer, even an error status, counts as reachable, and only an exception
            // gives false.
            HttpClientFactory.getClient().newBuilder().callTimeout(10, TimeUnit.SECONDS).build()
                .newCall(Request.Builder().url("https://www.google.com/").head().build()).execute().use { true }
        } catch (e: Exception) {
            false
        }

    // ------------------------------------------------------------------ application

    @JvmStatic
    fun exitApplication() {
        // Platform.exit alone would leave other non-daemon threads running; exitProcess then ends
        // the JVM with status 0.
        Platform.exit()
        exitProcess(0)
    }

    /**
     * A tasks account kept only in the local database, with a task list for its tasks to live in.
     */
    @JvmStatic
    fun addLocalTasksAccount(context: ViewContext) {
        val taskManager = context.settings.getTaskManager()
        val account = TasksAccount()
        account.accountType = TasksAccount.TasksAccountType.LOCAL
        account.name = context.bundle.getString("local")
        // Stored first, so the list gets the account's key and the account's task manager loads it.
        DatabaseAccess.getInstance().save(account)
        val list = GTasksList()
        list.setName(context.bundle.getString("tasklist"))
        // The palette colour is picked from the number of lists that exist before this one is
        // added.
        Utils.applyPaletteColorToTasks(list, taskManager.getTaskLists().size)
        list.fkAccount = account.pk
        DatabaseAccess.getInstance().save(list)
        // Added to the observed items last, once the account and its list are both stored.
        taskManager.accounts.items.add(account)
    }

    /**
     * A new mail of the account with the message quoted below a forward header; without images
     * the message's pictures are left out.
     */
    @JvmStatic
    fun openForwardComposer(context: ViewContext, message: MailMessage, accountPk: Int, withImages: Boolean) {
        // Messages without an HTML body are converted from plain text; with neither, the body is
        // empty.
        val original = parseHtmlDocument(message.bodyHtml ?: StringFormatter.plainTextToHtml(message.bodyPlain ?: ""))
        if (!withImages) {
            // Removes every img element, remote or inline.
            original.select("img").remove()
        }
        val header = StringBuilder("<p>---------- Forwarded message ----------<br>")
        // Each value is HTML-escaped, so an address shown as "Name <address>" appears as text
        // rather than being read as a tag.
        header.append("From: ").append(escape(formatAddresses(message.mailFrom))).append("<br>")
        // Uses Date.toString, in the JVM's default time zone; without a date the line is left out.
        message.mailDateAsDate?.let { header.append("Date: ").append(escape(it.toString())).append("<br>") }
        header.append("Subject: ").append(escape(message.subject)).append("<br>")
        header.append("To: ").append(escape(formatAddresses(message.mailTo))).append("</p>")
        // The original's attachments go along; without images its inline pictures stay behind.
        MailComposeLauncher.composeNew(accountPk, context, null, "Fwd: " + StringUtils.defaultString(message.subject),
            header.toString() + original.body().html(), AttachmentHelper.getAttachments(message).filter { withImages || !it.isBodyPart })
    }

    /**
     * Null becomes an empty string before escaping.
     */
    private fun escape(s: String?): String = org.apache.commons.lang.StringEscapeUtils.escapeHtml(StringUtils.defaultString(s))

    // ------------------------------------------------------------------ controls

    /**
     * Expands text shortcuts (Settings > Shortcuts) while typing in the control.
     */
    @JvmStatic
    fun installKeyLogger(input: TextInputControl) {
        val message = LogMemSync.Message(object : IndexedStringListener {
            override fun accept(index: Int, value: String) {
                // The listener replaces the index characters before the caret, clamped at the
                // start of the text: caret 10 and index 3 replace positions 7 to 10 with value.
                val end = input.caretPosition
                val start = Math.max(0, end - index)
                input.replaceText(start, end, value)
            }
        })
        // Only key-pressed events are handed on.
        input.addEventHandler(KeyEvent.KEY_PRESSED, KeyEventMessageForwarder(message))
    }

    @JvmStatic
    fun setupTextArea(textArea: TextArea) {
        textArea.isWrapText = true
        installKeyLogger(textArea)
    }

    /**
     * An editable choice of the times of day in half hours, in the time format of the settings.
     */
    @JvmStatic
    fun configureTimePicker(picker: ComboBox<String>) {
        val formatter = DateUtils.getTimeFormatter()
        picker.isEditable = true
        // 48 half-hour slots: slot i is hour i/2 and minute (i%2)*30, e.g. slot 27 is 13:30 and
        // the last is 23:30; the picker is editable so other times can be typed.
        picker.items.setAll((0 until 48).map { formatter.format(LocalTime.of(it / 2, (it % 2) * 30)) })
    }

    @JvmStatic
    fun createDateTimeFormatter(pattern: String, lenient: Boolean): DateTimeFormatter =
        adaptDateFormat(DateTimeFormatter.ofPattern(pattern), lenient)

    /**
     * Lenient parsing accepts typed dates such as 31/2 by moving on into the next month.
     */
    @JvmStatic
    fun adaptDateFormat(formatter: DateTimeFormatter, lenient: Boolean): DateTimeFormatter =
        formatter.withResolverStyle(if (lenient) ResolverStyle.LENIENT else ResolverStyle.SMART)

    // ------------------------------------------------------------------ mail labels

    /**
     * The label stored as "pk;label" for the account (e.g. its archive folder), found by pk, else by
     * label.
     */
    @JvmStatic
    fun findMailLabel(pkAndLabel: String?, account: MailAccount): MailLabel? {
        if (StringUtils.isBlank(pkAndLabel)) {
            return null
        }
        // toIntOrNull gives null for a non-numeric key, which matches no label, so the name
        // decides; e.g. "42;Archive" tries pk 42 and then the name "Archive".
        val pk = StringUtils.substringBefore(pkAndLabel, ";").toIntOrNull()
        // Without ';' the whole text is taken as the key and the name is empty.
        val label = StringUtils.substringAfter(pkAndLabel, ";")
        val labels = MailManager.store.labels.labelsByAccount(account.pk)
        // Every label is tried by key before any is tried by name, so a renamed folder is still
        // found by its key.
        return labels.firstOrNull { it.pk == pk } ?: labels.firstOrNull { StringUtils.equals(it.label, label) }
    }

    @JvmStatic
    fun hasInboxLabel(labels: List<MailLabel>): Boolean = labels.any { it.isInboxFolder }

    // ------------------------------------------------------------------ Exchange categories

    @JvmStatic
    fun findExchangeCategory(fkAccount: Int, name: String, type: ExchangeCategory.AccountType): ExchangeCategory? =
        DatabaseAccess.getInstance().findFirst(ExchangeCategory::class.java, "fkAccount=? AND name=? AND accountType=?",
            listOf<Any>(fkAccount, name, type))

    /**
     * Sorted case-insensitively by name; Kotlin's sortedBy puts categories with a null name first.
     */
    private fun categoriesOf(accountPk: Int, type: ExchangeCategory.AccountType): List<ExchangeCategory> =
        DatabaseAccess.getInstance().findWhere(ExchangeCategory::class.java, "fkAccount=? AND accountType=?", accountPk, type)
            .sortedBy { it.name?.lowercase() }

    /**
     * A list of the account's categories to tick; each change is written through setter at once.
     */
    @JvmStatic
    fun showExchangeCategoriesSelector(accountPk: Int, type: ExchangeCategory.AccountType, owner: Window?,
                                       getter: () -> String?, setter: (String) -> Unit, onUpdated: () -> Unit) {
        val list = ListView<ExchangeCategory>()
        list.items.setAll(categoriesOf(accountPk, type))
        // Each cell gets the getter rather than a value, so it reads the current one; a null value
        // is passed on as an empty string.
        list.setCellFactory { ExchangeCategoryListCell({ getter() ?: "" }, setter, Runnable { onUpdated() }) }
        // No title, 300 by 400.
        DialogUtils.showInStage(null, list, 300.0, 400.0, true, owner, owner)
    }

    /**
     * The account's categories, as the server keeps them.
     */
    @JvmStatic
    fun showExchangeCategories(accountPk: Int, type: ExchangeCategory.AccountType, owner: Window?, context: ViewContext) {
        val list = ListView<String>()
        // Names only, for display; nothing is written back.
        list.items.setAll(categoriesOf(accountPk, type).map { it.name })
        DialogUtils.showInStage(context.bundle.getString("exchangecategories"), list, 300.0, 400.0, true, owner, owner)
    }

    // ------------------------------------------------------------------ fonts and icons of the mail list

    @JvmStatic
    fun getLightFontName(): String = "Roboto"

    @JvmStatic
    fun getMediumFontName(): String = "Roboto Medium"

    @JvmStatic
    fun getBoldFontName(): String = "Roboto Bold"

    @JvmStatic
    fun createLightFont(size: Double): Font = Font(getLightFontName(), size)

    @JvmStatic
    fun createRegularFont(size: Double): Font = Font(getMediumFontName(), size)

    private fun icon(name: String): Image? = synchronized(iconCache) {
        // Kotlin's getOrPut treats a stored null as absent, so a missing resource is looked up
        // again on every call, while found images are loaded once.
        iconCache.getOrPut(name) { MailUtils::class.java.getResource(ICONS + name)?.let { Image(it.toExternalForm()) } }
    }

    /**
     * Each getter shares the cache and returns null when its file is missing from the classpath.
     */
    @JvmStatic fun getFileIcon() = icon("icons_file.png")
    @JvmStatic fun getFileIcsIcon() = icon("icons_file_ics.png")
    @JvmStatic fun getFilePdfIcon() = icon("icons_file_pdf.png")
    @JvmStatic fun getFileDocIcon() = icon("icons_file_doc.png")
    @JvmStatic fun getFileXlsIcon() = icon("icons_file_xls.png")
    @JvmStatic fun getFilePptIcon() = icon("icons_file_ppt.png")
    @JvmStatic fun getFileZipIcon() = icon("icons_file_zip.png")
    @JvmStatic fun getFileMailIcon() = icon("icons_file_mail.png")
    @JvmStatic fun getFileTnefIcon() = icon("icons_file_tnef.png")
    @JvmStatic fun getInboxIcon() = icon("icons_mail_inbox.png")
    @JvmStatic fun getOutbox2Icon() = icon("icons_mail_sent.png")
    @JvmStatic fun getStarredIcon() = icon("icons_mail_starred.png")
    @JvmStatic fun getSpamIcon() = icon("icons_mail_spam.png")
    @JvmStatic fun getTrashIcon() = icon("icons_mail_trash.png")
    @JvmStatic fun getDraftIcon() = icon("icons_mail_draft.png")
    @JvmStatic fun getAnsweredIcon() = icon("icons_mail_answered.png")
    @JvmStatic fun getForwardedIcon() = icon("icons_mail_forwarded.png")
}
