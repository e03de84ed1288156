/*
 * Checks the text helpers of StringFormatter: filling numbered placeholders, parsing queries and
 * search terms, and the HTML, e-mail and text-direction checks. It also checks the suggestion
 * sources for recipient and title fields, whose directory-search entry depends on the account and
 * contacts stored in the repositories.
 */
package com.prilelia.desktop.foundation

import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.AccountRepository
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.network.contacts.ContactRepository
import com.prilelia.desktop.network.contacts.ContactsTestSupport
import com.prilelia.desktop.view.ContactQuery
import com.prilelia.desktop.view.contacts.ContactEntry
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StringFormatterTest {

    @Test
    fun fillsNumberedPlaceholdersOfBundleTexts() {
        // As the settings window does with "calendarshidden" and Controller with "signinagainidchange".
        assertEquals("3 calendars are hidden", StringFormatter.format("{0} calendars are hidden", 3))
        assertEquals("Bob's account: bob@example.com, again bob@example.com",
            StringFormatter.format("{1}'s account: {0}, again {0}", "bob@example.com", "Bob"))
        // "Day".substring(0, 1) is "D", so the pattern is "{0}D" and the argument 7 fills it to
        // give "7D".
        assertEquals("7D", StringFormatter.format("{0}" + "Day".substring(0, 1), 7))
    }

    @Test
    fun keepsPlaceholdersWithoutArgumentAndSpecialCharacters() {
        assertEquals("{0} %", StringFormatter.format("{0} %"))
        // There are three placeholders but only two arguments: {0} and {1} are filled and {2}
        // stays as written. Neither % nor $ is treated specially, whether it appears in the
        // pattern or in an argument.
        assertEquals("100 % of \$5 {2}", StringFormatter.format("{0} % of {1} {2}", 100, "\$5"))
        assertEquals("", StringFormatter.format(null, 1))
        // A null argument is printed as "null", while a null pattern gives an empty string.
        assertEquals("x null", StringFormatter.format("x {0}", null))
    }

    @Test
    fun parsesQueriesAndSearchTerms() {
        // "+" becomes a space and %26 becomes "&". A key without "=" maps to an empty value.
        assertEquals(mapOf("account" to "a b&c", "flag" to ""), StringFormatter.parseQuery("account=a+b%26c&flag"))
        // The quotes keep "new york" together as one term, and the double and trailing spaces
        // produce no empty terms.
        assertEquals(listOf("new york", "pizza"), StringFormatter.splitSearchTerms("\"new york\"  pizza "))
    }

    @Test
    fun recognisesHtmlMailAddressesAndDirection() {
        assertTrue(StringFormatter.isHtml("Hello<br>world"))
        // Angle brackets around plain words do not count as HTML, while a real tag such as br
        // does.
        assertFalse(StringFormatter.isHtml("1 < 2 and 3 > 2"))
        assertTrue(StringFormatter.isValidEmail(" anna@example.org "))
        // The address is trimmed before it is checked, but a host of just "localhost" is rejected.
        assertFalse(StringFormatter.isValidEmail("anna@localhost"))
        assertTrue(StringFormatter.isRightToLeft("  שלום"))
        // Leading spaces are skipped. With digits and Latin letters first, the text counts as left
        // to right even though Hebrew follows.
        assertFalse(StringFormatter.isRightToLeft("123 abc שלום"))
        // The brackets are escaped, and the CR LF pair becomes a single br.
        assertEquals("a &lt;b&gt;<br>c", StringFormatter.plainTextToHtml("a <b>\r\nc"))
    }

    @Test
    fun recipientAndEventTitleSuggestionsOfferTheDirectorySearchForAnExchangeAccount() {
        val context = ContactsTestSupport.newContext()
        val url = ContactsTestSupport.stubsUrl() + "/exchange.localhost/EWS/Exchange.asmx"
        val account = ContactsTestSupport.account(Account.AccountType.EXCHANGE_EWS_CALENDAR, "ews", url, "user@example.org", "secret")
        val recipients = StringFormatter.createSuggestionProvider(context)
        val titles = StringFormatter.createContactSearch(context)

        // The directory search is offered for the four-letter "Paul" but not for the three-letter
        // "Pau".
        assertTrue(recipients("Paul").contains(StringFormatter.SEARCH_GAL_ENTRY))
        assertFalse(recipients("Pau").contains(StringFormatter.SEARCH_GAL_ENTRY))
        ContactRepository.getInstance().saveContact(ContactEntry(Contact("Paula Kern")), account)
        // The contact saved for the account matches "Paul". The search item comes after it, shown
        // with the bundle's "searchexchangegal" text.
        val offered = titles.call(ContactQuery("Paul")).toList()
        assertEquals(listOf("Paula Kern", context.bundle.getString("searchexchangegal")), offered.map { it.contact.displayName })
        assertEquals(StringFormatter.SEARCH_GAL_ITEM, offered.last())

        // Once contact syncing is turned off and the account is saved, the title search no longer
        // offers the directory item.
        account.syncContacts = false
        AccountRepository.getInstance(context.bundle).saveAccount(account)
        assertFalse(titles.call(ContactQuery("Paul")).contains(StringFormatter.SEARCH_GAL_ITEM))
    }
}
