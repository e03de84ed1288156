/*
 * Collects stateless text helpers: placeholder substitution, size and zone display, URL query
 * parsing, HTML and address tests, search-term splitting, and the suggestion, converter and search
 * callbacks of recipient and contact fields. createSuggestionProvider returns ContactTarget items
 * and the SEARCH_GAL_ENTRY marker, and createConverter turns exactly those back into display text,
 * so the two must change together. createContactSearch instead hands SEARCH_GAL_ITEM to the
 * contact repository and renames it from the bundle on every query.
 */
package com.prilelia.desktop.foundation

import com.prilelia.desktop.model.Task2
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.AccountRepository
import com.prilelia.desktop.network.contacts.ContactRepository
import com.prilelia.desktop.view.ContactQuery
import com.prilelia.desktop.view.contacts.ContactEntry
import com.prilelia.desktop.view.edit.ContactSearchSink
import javafx.util.Callback
import com.prilelia.desktop.view.modularlayout.ViewContext
import com.prilelia.desktop.model.TaskList
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactEmail
import com.prilelia.desktop.network.tasks.TaskUtils
import com.prilelia.desktop.persistency.CalendarData
import javafx.util.StringConverter
import org.apache.commons.lang.StringEscapeUtils
import org.apache.commons.lang.StringUtils
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Date
import java.util.Locale
import java.util.ResourceBundle
import java.util.TimeZone
import java.util.regex.Pattern

/**
 * Text helpers: "{0}"-style patterns, sizes, time zones, query strings, HTML and e-mail checks.
 */
object StringFormatter {

    /**
     * Matches a brace-wrapped run of digits; group 1 is the index, so "{12}" gives 12.
     */
    private val PLACEHOLDER = Pattern.compile("\\{(\\d+)}")
    private val EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s.]+$")
    /**
     * Matches any of these opening or self-closing tags in any case, with optional attributes;
     * "<B>" and "<br/>" match, but "<bold>" does not, because a tag name must be followed by
     * whitespace, "/" or ">".
     */
    private val HTML = Pattern.compile("<(html|body|div|p|br|span|b|i|u|a|ul|ol|li|table|font|img)(\\s[^>]*)?/?>", Pattern.CASE_INSENSITIVE)

    /**
     * Replaces each "{n}" with the n-th argument. Other text, apostrophes included, stays as it
     * is, and a placeholder without an argument stays too.
     */
    @JvmStatic
    fun format(pattern: String?, vararg args: Any?): String {
        if (pattern == null) return ""
        val m = PLACEHOLDER.matcher(pattern)
        val sb = StringBuffer()
        while (m.find()) {
            // toIntOrNull yields null for digit runs too long for an Int, so such placeholders
            // stay as written.
            val index = m.group(1).toIntOrNull()
            // Example: format("{0} of {2}", 3, 5) gives "3 of {2}", because only indices 0 and 1
            // exist; a null argument becomes "null".
            val replacement = if (index != null && index < args.size) args[index].toString() else m.group()
            // quoteReplacement keeps "$" and backslashes in arguments literal, so they are not
            // read as group references.
            m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(replacement))
        }
        m.appendTail(sb)
        return sb.toString()
    }

    /** The short name of the zone at the current time, e.g. "CET" or "GMT+05:30". */
    @JvmStatic
    fun formatTimeZone(timeZone: TimeZone?): String {
        if (timeZone == null) return ""
        // Whether daylight time is in effect at this moment decides between the standard name and
        // the daylight name.
        return timeZone.getDisplayName(timeZone.inDaylightTime(Date()), TimeZone.SHORT, Locale.getDefault())
    }

    /** A size in bytes as "512 B", "1.5 KB", "2.3 MB" or "1.1 GB". */
    @JvmStatic
    fun formatFileSize(bytes: Long): String {
        // Values below 1024 stay in whole bytes; every larger value starts at KB.
        if (bytes < 1024) return "$bytes B"
        val units = arrayOf("KB", "MB", "GB", "TB")
        var value = bytes / 1024.0
        var unit = 0
        // Divides by 1024 while the value allows it, stopping at TB: 1,572,864 bytes is 1536.0 KB
        // and then 1.5 MB. The default locale may print a decimal comma.
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        return String.format(Locale.getDefault(), "%.1f %s", value, units[unit])
    }

    /** The parameters of a URL query ("a=1&b=x%20y"), decoded; a name without value maps to "". */
    @JvmStatic
    fun parseQuery(query: String?): MutableMap<String, String> {
        // LinkedHashMap keeps the parameters in query order; a repeated name keeps its last value.
        val result = LinkedHashMap<String, String>()
        if (query.isNullOrEmpty()) return result
        for (part in query.split("&")) {
            if (part.isEmpty()) continue
            // Only the first "=" splits, so "a=b=c" maps a to "b=c".
            val eq = part.indexOf('=')
            val name = decode(if (eq >= 0) part.substring(0, eq) else part)
            val value = if (eq >= 0) decode(part.substring(eq + 1)) else ""
            result[name] = value
        }
        return result
    }

    /**
     * URLDecoder turns "+" into a space and throws IllegalArgumentException on a malformed escape
     * such as "%zz"; the raw text is kept in that case.
     */
    private fun decode(s: String): String = try {
        URLDecoder.decode(s, "UTF-8")
    } catch (e: IllegalArgumentException) {
        s
    }

    /**
     * Parses the same way as parseQuery, except that a malformed escape propagates URLDecoder's
     * IllegalArgumentException instead of keeping the raw text.
     */
    @JvmStatic
    @Throws(UnsupportedEncodingException::class)
    fun parseQueryString(query: String?): MutableMap<String, String> {
        val result = LinkedHashMap<String, String>()
        if (query.isNullOrEmpty()) return result
        for (part in query.split("&")) {
            if (part.isEmpty()) continue
            val eq = part.indexOf('=')
            result[URLDecoder.decode(if (eq >= 0) part.substring(0, eq) else part, "UTF-8")] =
                if (eq >= 0) URLDecoder.decode(part.substring(eq + 1), "UTF-8") else ""
        }
        return result
    }

    /**
     * Form encoding turns spaces into "+"; null encodes as the empty string.
     */
    @JvmStatic
    @Throws(java.io.UnsupportedEncodingException::class)
    fun urlEncode(value: String?): String = URLEncoder.encode(value ?: "", "UTF-8")

    /** Escapes the text for HTML and keeps its line breaks. */
    @JvmStatic
    fun plainTextToHtml(text: String?): String {
        if (text == null) return ""
        // Escaping runs first so the inserted "<br>" tags stay unescaped, and "\r\n" is folded to
        // "\n" beforehand so each line break gives exactly one tag.
        return StringEscapeUtils.escapeHtml(text).replace("\r\n", "\n").replace("\n", "<br>")
    }

    /**
     * Any "</" also counts, so a closing tag alone, or even "a </ b", is treated as HTML.
     */
    @JvmStatic
    fun isHtml(text: String?): Boolean = text != null && (HTML.matcher(text).find() || text.contains("</"))

    /**
     * The address is trimmed before the match, so surrounding whitespace is ignored.
     */
    @JvmStatic
    fun isValidEmail(address: String?): Boolean = address != null && EMAIL.matcher(address.trim()).matches()

    /** True when the first letter with a direction is written right to left (Arabic, Hebrew, ...). */
    @JvmStatic
    fun isRightToLeft(text: String?): Boolean {
        if (text == null) return false
        // Neutral characters such as digits, spaces and punctuation are skipped until a strong one
        // decides: "42 abc" is left to right because "a" is the first strong letter.
        for (ch in text) {
            when (Character.getDirectionality(ch)) {
                Character.DIRECTIONALITY_RIGHT_TO_LEFT, Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC -> return true
                Character.DIRECTIONALITY_LEFT_TO_RIGHT -> return false
            }
        }
        return false
    }

    /** The words of a search; text in double quotes is one term. */
    @JvmStatic
    fun splitSearchTerms(search: String?): List<String> {
        val terms = ArrayList<String>()
        if (search == null) return terms
        // A quoted run is tried first, so say "big cat" now gives say, big cat and now; an
        // unmatched quote falls to the second branch and stays part of its word.
        val m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(search)
        while (m.find()) {
            val term = (m.group(1) ?: m.group(2)).trim()
            // Empty or blank quotes yield no term.
            if (term.isNotEmpty()) terms.add(term)
        }
        return terms
    }

    /** Adds the text below the notes, separated by an empty line. */
    @JvmStatic
    fun appendNotes(notes: String?, text: String?): String =
        if (StringUtils.isBlank(notes)) StringUtils.defaultString(text) else notes + "\n\n" + StringUtils.defaultString(text)

    /** Adds the text on a new line below the note. */
    @JvmStatic
    fun appendText(note: String?, text: String?): String =
        if (StringUtils.isBlank(note)) StringUtils.defaultString(text) else note + "\n" + StringUtils.defaultString(text)

    /** A label text with its first letter in upper case. */
    @JvmStatic
    fun formatLabel(text: String?): String = StringUtils.capitalize(StringUtils.defaultString(text))

    /** The list as text: its name, then one line per task, "[x]" for completed ones. */
    @JvmStatic
    fun formatTaskList(taskList: TaskList, viewType: TaskUtils.ViewType, calendarData: CalendarData): String {
        // A copy is sorted, so the task list's own order is left as it is.
        val tasks: MutableList<Task2> = ArrayList(taskList.getTasks())
        TaskUtils.sortTasks(tasks, viewType, calendarData, false, false)
        // The name line is written even when the list has no tasks; a null name gives an empty
        // first line.
        val sb = StringBuilder(StringUtils.defaultString(taskList.getName())).append('\n')
        for (task in tasks) {
            sb.append(if (task.isCompleted) "[x] " else "[ ] ").append(task.getDisplayTitle(calendarData)).append('\n')
        }
        return sb.toString()
    }

    /** "Name <address>" of an e-mail, or the address alone. */
    @JvmStatic
    fun emailConverter(): StringConverter<ContactEmail> = object : StringConverter<ContactEmail>() {
        override fun toString(email: ContactEmail?): String {
            if (email == null) return ""
            return if (StringUtils.isBlank(email.displayName)) StringUtils.defaultString(email.address)
            else email.displayName + " <" + email.address + ">"
        }

        override fun fromString(text: String?): ContactEmail? {
            if (text == null) return null
            val open = text.lastIndexOf('<')
            return if (open >= 0 && text.endsWith(">")) {
                ContactEmail(text.substring(open + 1, text.length - 1).trim()).apply { displayName = text.substring(0, open).trim() }
            } else ContactEmail(text.trim())
        }
    }

    /** The suggestion that opens the search in the Exchange directory (GAL). */
    @JvmField
    val SEARCH_GAL_ENTRY: Any = Any()

    /** The same suggestion among the contacts of the event editor's search; named from the bundle when offered. */
    @JvmField
    val SEARCH_GAL_ITEM = ContactEntry(Contact("GAL"))

    /** The directory search is offered for four or more letters while an Exchange account syncs contacts. */
    private fun offersDirectorySearch(context: ViewContext, text: String) = text.length >= 4 &&
        AccountRepository.getInstance(context.bundle).accounts.any { it.accountType == Account.AccountType.EXCHANGE_EWS_CALENDAR && it.isSyncContacts }

    /**
     * Suggestions for a recipient field: the contact groups and e-mail addresses whose name or
     * address contains the text, and the directory search when an Exchange account syncs contacts.
     */
    @JvmStatic
    fun createSuggestionProvider(context: ViewContext): (String) -> Collection<Any> = { text ->
        val suggestions = ArrayList<Any>()
        val query = text.trim().lowercase(Locale.getDefault())
        if (query.isNotEmpty()) {
            // Groups are listed before addresses; both are matched by a lower-case substring test
            // against the trimmed text.
            val repository = ContactRepository.getInstance()
            for (group in repository.contactGroups.items) {
                if (StringUtils.defaultString(group.title).lowercase(Locale.getDefault()).contains(query)) suggestions.add(ContactTarget(group))
            }
            // An address matches on its address or on its display name, so "ann" finds an entry
            // displayed as Ann Lee whatever its address.
            for (email in repository.contactEmails.items) {
                if (StringUtils.defaultString(email.address).lowercase(Locale.getDefault()).contains(query)
                    || StringUtils.defaultString(email.displayName).lowercase(Locale.getDefault()).contains(query)) {
                    suggestions.add(ContactTarget(email))
                }
            }
            // This check gets the untrimmed text, so surrounding spaces count toward its four
            // characters.
            if (offersDirectorySearch(context, text)) {
                suggestions.add(SEARCH_GAL_ENTRY)
            }
        }
        suggestions
    }

    /** The text of a suggestion made by createSuggestionProvider. */
    @JvmStatic
    fun createConverter(bundle: ResourceBundle): StringConverter<Any> = object : StringConverter<Any>() {
        override fun toString(item: Any?): String = when {
            // The marker is compared by identity; the bundle key is optional, and "GAL" is the
            // fallback.
            item === SEARCH_GAL_ENTRY -> if (bundle.containsKey("searchexchangegal")) bundle.getString("searchexchangegal") else "GAL"
            // A ContactTarget with a group shows the group title; otherwise its e-mail is shown
            // through emailConverter.
            item is ContactTarget && item.group != null -> StringUtils.defaultString(item.group.title)
            item is ContactTarget -> emailConverter().toString(item.email)
            else -> item?.toString() ?: ""
        }

        // Typed text comes back as a plain String, not as one of the suggestion objects.
        override fun fromString(text: String?): Any? = text
    }

    /**
     * The contacts whose name contains the text typed into a search, then the directory search,
     * which the repository's suggestions add for four or more letters.
     */
    @JvmStatic
    fun createContactSearch(context: ViewContext): Callback<ContactQuery<ContactEntry>, Collection<ContactEntry>> = Callback { query ->
        SEARCH_GAL_ITEM.contact.displayName = context.bundle.getString("searchexchangegal")
        // Each query first renames the shared SEARCH_GAL_ITEM; unlike createConverter, a missing
        // "searchexchangegal" key throws MissingResourceException here. The sink then keeps
        // entries whose display name contains the text, ignoring case.
        ContactRepository.getInstance().findSuggestions(query.searchText, ContactSearchSink { entry, list, text ->
            if (StringUtils.containsIgnoreCase(entry.contact.displayName, text)) list.add(entry)
        }, query.contacts, query, SEARCH_GAL_ITEM)
    }
}
