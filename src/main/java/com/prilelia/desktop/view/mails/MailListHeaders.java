/*
 * Reads the mailing-list header fields of a MailMessage and turns them into display strings. Each
 * value is first unfolded: a line break followed by spaces or tabs becomes one space, and the
 * result is trimmed. hasListHeaders tells whether any of the seven fields has content.
 * getListAddress picks one short address by a fixed order of preference. getListHeaders lists
 * every non-blank field as a "Label: value" line, with the lines joined by newlines.
 */
package com.prilelia.desktop.view.mails;

import com.prilelia.desktop.model.db.mails.MailMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utility methods to extract short list headers (Mailing-list / List-ID / List-*) from messages.
 */
public final class MailListHeaders {

    /**
     * Captures the text inside each pair of angle brackets, without the brackets.
     */
    private static final Pattern angleBracketPattern = Pattern.compile("<([^>]+)>");

    /**
     * Collects candidates from the angle-bracketed parts, or from the comma-separated pieces when
     * there are none. It then returns the first mailto: candidate, else the first http or https
     * candidate, else null. So when an https candidate comes before a mailto one, the mailto one
     * still wins. A null or blank value gives no candidates and returns null.
     */
    @Nullable
    public static String extractContactLink(@Nullable String headerValue) {
        List<String> extracted = new ArrayList<>();
        String normalized = unfoldHeader(headerValue);
        if (!StringUtils.isBlank(normalized)) {
            Matcher matcher = angleBracketPattern.matcher(normalized);
            while (matcher.find()) {
                addAddress(extracted, matcher.group(1));
            }
            // The comma split is only a fallback for values written without brackets.
            if (extracted.isEmpty()) {
                for (String part : normalized.split(",")) {
                    addAddress(extracted, part);
                }
            }
        }
        for (String candidate : extracted) {
            if (StringUtils.startsWithIgnoreCase(candidate, "mailto:")) {
                return candidate;
            }
        }
        for (String candidate : extracted) {
            if (StringUtils.startsWithIgnoreCase(candidate, "https://")
                    || StringUtils.startsWithIgnoreCase(candidate, "http://")) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * A null message returns false, and fields holding only whitespace count as absent.
     */
    public static boolean hasListHeaders(@Nullable MailMessage message) {
        return message != null
                && (!StringUtils.isBlank(message.mailListUnsubscribe)
                || !StringUtils.isBlank(message.mailingList)
                || !StringUtils.isBlank(message.mailListId)
                || !StringUtils.isBlank(message.mailListPost)
                || !StringUtils.isBlank(message.mailListHelp)
                || !StringUtils.isBlank(message.mailListArchive)
                || !StringUtils.isBlank(message.mailListSubscribe));
    }

    /**
     * Preference order: List-ID with one enclosing bracket pair removed, then Mailing-list, then
     * the contact link found in List-Unsubscribe, then the first non-blank unfolded value among
     * Unsubscribe, Post, Help, Archive and Subscribe. The result is an empty string when all of
     * these are blank.
     */
    @NotNull
    public static String getListAddress(@NotNull MailMessage message) {
        if (!StringUtils.isBlank(message.mailListId)) {
            String listId = StringUtils.defaultString(unfoldHeader(message.mailListId));
            // For example "<abc>" becomes "abc"; a value not wrapped in both brackets is returned
            // unfolded as it is.
            if (listId.startsWith("<") && listId.endsWith(">") && listId.length() > 1) {
                return listId.substring(1, listId.length() - 1);
            }
            return listId;
        }
        if (!StringUtils.isBlank(message.mailingList)) {
            return unfoldHeader(message.mailingList);
        }

        String extracted = extractContactLink(message.mailListUnsubscribe);
        if (!StringUtils.isBlank(extracted)) {
            return extracted;
        }

        // This fallback returns the whole unfolded header. An Unsubscribe value with neither a
        // mailto nor an http candidate therefore still yields its full text here.
        for (String candidate : new String[] {
                message.mailListUnsubscribe,
                message.mailListPost,
                message.mailListHelp,
                message.mailListArchive,
                message.mailListSubscribe
        }) {
            String unfolded = unfoldHeader(candidate);
            if (!StringUtils.isBlank(unfolded)) {
                return unfolded;
            }
        }
        return "";
    }

    @NotNull
    public static String getListHeaders(@NotNull MailMessage message) {
        List<String> headers = new ArrayList<>();
        addHeader(headers, "List-ID", message.mailListId);
        addHeader(headers, "Mailing-list", message.mailingList);
        addHeader(headers, "List-Unsubscribe", message.mailListUnsubscribe);
        addHeader(headers, "List-Post", message.mailListPost);
        addHeader(headers, "List-Help", message.mailListHelp);
        addHeader(headers, "List-Archive", message.mailListArchive);
        addHeader(headers, "List-Subscribe", message.mailListSubscribe);
        // When no field has content, the empty list joins to an empty string.
        return StringUtils.join(headers, "\n");
    }

    @Nullable
    private static String unfoldHeader(@Nullable String value) {
        if (value == null) {
            return null;
        }
        // An optional CR, then an LF, then one or more tabs or spaces are together replaced by a
        // single space.
        return value.replaceAll("\\r?\\n[\\t ]+", " ").trim();
    }

    private static void addAddress(@NotNull List<String> results, @Nullable String candidate) {
        // Surrounding double quotes, single quotes and spaces are stripped, and blank results are
        // dropped.
        String normalized = StringUtils.trimToNull(StringUtils.strip(candidate, "\"' "));
        if (!StringUtils.isBlank(normalized)) {
            results.add(normalized);
        }
    }

    private static void addHeader(@NotNull List<String> headers, @NotNull String label, @Nullable String value) {
        String unfolded = unfoldHeader(value);
        if (!StringUtils.isBlank(unfolded)) {
            headers.add(label + ": " + unfolded);
        }
    }
}
