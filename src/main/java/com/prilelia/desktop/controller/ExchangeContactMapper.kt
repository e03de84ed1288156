/*
 * Reads an Exchange contact property by property into the contact model and its child lists, then
 * wraps them in a ContactEntry for one account and an optional group. Every read goes through get,
 * so a property the server did not load becomes null instead of failing the whole mapping. Dates
 * are written as yyyy-MM-dd strings in the calendar data's time zone, and parseDate reads them
 * back with the same format. Both extended property definitions are exposed, so callers can
 * request and set them with the same identity that is used here when reading.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactEmail
import com.prilelia.desktop.model.db.ContactEvent
import com.prilelia.desktop.model.db.ContactGroup
import com.prilelia.desktop.model.db.ContactIM
import com.prilelia.desktop.model.db.ContactOrganization
import com.prilelia.desktop.model.db.ContactPhoneNumber
import com.prilelia.desktop.model.db.ContactRelation
import com.prilelia.desktop.model.db.ContactStructuredPostalAddress
import com.prilelia.desktop.model.db.ContactWebsite
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.view.contacts.ContactEntry
import microsoft.exchange.webservices.data.core.enumeration.property.DefaultExtendedPropertySet
import microsoft.exchange.webservices.data.core.enumeration.property.EmailAddressKey
import microsoft.exchange.webservices.data.core.enumeration.property.ImAddressKey
import microsoft.exchange.webservices.data.core.enumeration.property.MapiPropertyType
import microsoft.exchange.webservices.data.core.enumeration.property.PhoneNumberKey
import microsoft.exchange.webservices.data.core.enumeration.property.PhysicalAddressKey
import microsoft.exchange.webservices.data.misc.OutParam
import microsoft.exchange.webservices.data.property.complex.EmailAddress
import microsoft.exchange.webservices.data.property.complex.PhysicalAddressEntry
import microsoft.exchange.webservices.data.property.definition.ExtendedPropertyDefinition
import org.apache.commons.lang.StringUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import microsoft.exchange.webservices.data.core.service.item.Contact as ExchangeContact

/**
 * Maps an Exchange contact to a ContactEntry, the inverse of ExchangeContactsSync's upload. Types
 * are kept as plain names ("home", "work", "assistant", "child", "spouse", "anniversary"); phone
 * numbers and addresses carry the Exchange key name as their label.
 */
object ExchangeContactMapper {

    /**
     * Named custom property in the public-strings set. Reading and writing must use this same
     * definition for the title to round-trip.
     */
    private val titleProperty = ExtendedPropertyDefinition(DefaultExtendedPropertySet.PublicStrings, "PrileLiaTitle", MapiPropertyType.String)

    /** PR_PERSONAL_HOME_PAGE, which the Exchange contact has no property for. */
    private val homePageProperty = ExtendedPropertyDefinition(0x3A50, MapiPropertyType.String)

    fun titlePropertyDefinition(): ExtendedPropertyDefinition = titleProperty

    /**
     * Exposed so callers can request this property when loading a contact, because extended only
     * sees extended properties that the item was loaded with.
     */
    fun extendedPropertyDefinition(): ExtendedPropertyDefinition = homePageProperty

    fun setHomePage(contact: ExchangeContact, url: String?) {
        // A null URL removes the property instead of storing an empty value, so clearing the home
        // page deletes it.
        if (url == null) {
            contact.removeExtendedProperty(homePageProperty)
        } else {
            contact.setExtendedProperty(homePageProperty, url)
        }
    }

    /**
     * A yyyy-MM-dd date as midnight in the calendar's time zone; null for text that is no date.
     */
    fun parseDate(data: CalendarData?, date: String?): Date? {
        // Only the first ten characters are parsed, so a value with a time part after the date
        // still yields the date. Anything shorter than ten characters returns null.
        if (date == null || date.length < 10) return null
        return try {
            dateFormat(data).parse(date.substring(0, 10))
        } catch (e: Exception) {
            null
        }
    }

    /**
     * A new formatter per call means no SimpleDateFormat, which is not thread-safe, is shared. A
     * null data or a null time zone falls back to the JVM default zone.
     */
    private fun dateFormat(data: CalendarData?): SimpleDateFormat =
        SimpleDateFormat("yyyy-MM-dd").apply { timeZone = data?.timeZone ?: TimeZone.getDefault() }

    /**
     * Each child list is built on its own and stays empty when the contact has no values of that
     * kind.
     */
    fun toContactEntry(exchangeContact: ExchangeContact, account: Account, data: CalendarData?, group: ContactGroup?): ContactEntry {
        val contact = Contact()
        // The Exchange unique id becomes the local identifier that links this contact to the
        // server item. A missing id leaves it null.
        contact.identifier = exchangeContact.id?.uniqueId
        contact.fkAccount = account.pk
        contact.displayName = get { exchangeContact.displayName }
        contact.givenName = get { exchangeContact.givenName }
        contact.familyName = get { exchangeContact.surname }
        contact.additionalName = get { exchangeContact.middleName }
        contact.fileAs = get { exchangeContact.fileAs }
        contact.nickname = get { exchangeContact.nickName }
        contact.nameSuffix = get { exchangeContact.generation }
        // Formatted with the same zone that parseDate uses, so the string parses back through
        // parseDate.
        contact.birthday = get { exchangeContact.birthday }?.let { dateFormat(data).format(it) }
        contact.content = get { exchangeContact.body?.toString() }
        contact.title = extended(exchangeContact, titleProperty)
        // Joins the non-blank name parts with single spaces. For example, given "A", a blank
        // middle name and family "B" give "A B". If every part is blank the result is null, not an
        // empty string.
        contact.fullName = listOf(contact.givenName, contact.additionalName, contact.familyName)
            .filter { StringUtils.isNotBlank(it) }.joinToString(" ").ifEmpty { null }
        // Only a blank server display name is replaced, and generateDisplayName runs after all the
        // name fields above are filled.
        if (StringUtils.isBlank(contact.displayName)) {
            contact.generateDisplayName()
        }

        val emails = ArrayList<ContactEmail>()
        // Every email slot is probed. Entries whose address is null are skipped, the label keeps
        // the key name such as EmailAddress2, and only the first slot is marked primary.
        for (key in EmailAddressKey.values()) {
            val out = OutParam<EmailAddress>()
            // get turns an unreadable collection into null, and the comparison with true treats
            // that null as no entry.
            if (get { exchangeContact.emailAddresses.tryGetValue(key, out) } == true && out.param?.address != null) {
                emails.add(ContactEmail(out.param.address).apply {
                    displayName = out.param.name
                    label = key.name
                    prim = key == EmailAddressKey.EmailAddress1
                })
            }
        }

        val phones = ArrayList<ContactPhoneNumber>()
        // The label keeps the raw key name, while rel holds the type from phoneRel. For example,
        // BusinessPhone2 gets label BusinessPhone2 and rel work, and only PrimaryPhone is marked
        // primary.
        for (key in PhoneNumberKey.values()) {
            val out = OutParam<String>()
            if (get { exchangeContact.phoneNumbers.tryGetValue(key, out) } == true && StringUtils.isNotBlank(out.param)) {
                phones.add(ContactPhoneNumber().apply {
                    text = out.param
                    label = key.name
                    rel = phoneRel(key)
                    prim = key == PhoneNumberKey.PrimaryPhone
                })
            }
        }

        val addresses = ArrayList<ContactStructuredPostalAddress>()
        for (key in PhysicalAddressKey.values()) {
            val out = OutParam<PhysicalAddressEntry>()
            if (get { exchangeContact.physicalAddresses.tryGetValue(key, out) } == true && out.param != null) {
                val entry = out.param
                addresses.add(ContactStructuredPostalAddress().apply {
                    street = entry.street
                    city = entry.city
                    region = entry.state
                    postcode = entry.postalCode
                    country = entry.countryOrRegion
                    label = key.name
                    // Only the business and home keys map to named types; every other key becomes
                    // other.
                    rel = when (key) {
                        PhysicalAddressKey.Business -> "work"
                        PhysicalAddressKey.Home -> "home"
                        else -> "other"
                    }
                    // Builds a multi-line address from the non-blank parts: street, then postcode
                    // and city on one line, then region, then country. For example, street S,
                    // postcode 12345, city C, no region and country X give the three lines "S",
                    // "12345 C" and "X".
                    formattedAddress = listOf(street, listOf(postcode, city).filter { StringUtils.isNotBlank(it) }.joinToString(" "), region, country)
                        .filter { StringUtils.isNotBlank(it) }.joinToString("\n")
                })
            }
        }

        val ims = ArrayList<ContactIM>()
        for (key in ImAddressKey.values()) {
            val out = OutParam<String>()
            if (get { exchangeContact.imAddresses.tryGetValue(key, out) } == true && StringUtils.isNotBlank(out.param)) {
                // IM entries get a label but no rel and no primary flag.
                ims.add(ContactIM().apply { address = out.param; label = key.name })
            }
        }

        val organizations = ArrayList<ContactOrganization>()
        val companyName = get { exchangeContact.companyName }
        val jobTitle = get { exchangeContact.jobTitle }
        val department = get { exchangeContact.department }
        // One primary organization is added when any of company, job title or department is
        // present, even if the company name itself is null.
        if (companyName != null || jobTitle != null || department != null) {
            organizations.add(ContactOrganization().apply {
                orgName = companyName
                orgJobDescription = jobTitle
                orgDepartment = department
                prim = true
            })
        }
        // Further company names become plain organizations. Blank names and the name already used
        // as the primary company are skipped, so companies X and Y with company name X add only Y.
        get { exchangeContact.companies }?.forEach { name ->
            if (StringUtils.isNotBlank(name) && name != companyName) {
                organizations.add(ContactOrganization().apply { orgName = name })
            }
        }

        val relations = ArrayList<ContactRelation>()
        // Assistant and spouse give at most one relation each, while each child name becomes its
        // own relation.
        get { exchangeContact.assistantName }?.let { relations.add(ContactRelation().apply { rel = "assistant"; text = it }) }
        get { exchangeContact.spouseName }?.let { relations.add(ContactRelation().apply { rel = "spouse"; text = it }) }
        get { exchangeContact.children }?.forEach { child -> relations.add(ContactRelation().apply { rel = "child"; text = child }) }

        val websites = ArrayList<ContactWebsite>()
        // The personal home page comes from the extended property and the business page from the
        // built-in property, so their rel values differ.
        extended(exchangeContact, homePageProperty)?.let { websites.add(ContactWebsite().apply { rel = "home"; href = it }) }
        get { exchangeContact.businessHomePage }?.let { websites.add(ContactWebsite().apply { rel = "work"; href = it }) }

        val events = ArrayList<ContactEvent>()
        // Formatted with the same zone as the birthday, so both dates stay comparable with what
        // parseDate reads.
        get { exchangeContact.weddingAnniversary }?.let {
            events.add(ContactEvent().apply { rel = "anniversary"; whenEvent = dateFormat(data).format(it) })
        }

        // Lists are passed in ContactEntry's constructor order. The group list holds the given
        // group, or is empty when group is null.
        return ContactEntry(contact, emails, events, if (group == null) ArrayList() else arrayListOf(group), ims, organizations,
            phones, addresses, ArrayList(), websites, relations)
    }

    /**
     * Turns phone keys into relation names; any key not listed here becomes other.
     */
    private fun phoneRel(key: PhoneNumberKey): String = when (key) {
        PhoneNumberKey.BusinessPhone, PhoneNumberKey.BusinessPhone2 -> "work"
        PhoneNumberKey.HomePhone, PhoneNumberKey.HomePhone2 -> "home"
        PhoneNumberKey.MobilePhone -> "mobile"
        PhoneNumberKey.PrimaryPhone -> "main"
        PhoneNumberKey.BusinessFax -> "work_fax"
        PhoneNumberKey.HomeFax -> "home_fax"
        PhoneNumberKey.Pager -> "pager"
        else -> "other"
    }

    /**
     * Reads a string-typed extended property. The result is null when the property is absent or
     * when the collection cannot be read.
     */
    private fun extended(contact: ExchangeContact, definition: ExtendedPropertyDefinition): String? {
        val out = OutParam<String>()
        return if (get { contact.extendedProperties.tryGetValue(String::class.java, definition, out) } == true) out.param else null
    }

    /**
     * A property the server did not return reads as null.
     */
    private inline fun <T> get(read: () -> T?): T? = try {
        read()
    } catch (e: Exception) {
        // Any exception from the read becomes null, so one unreadable property leaves only that
        // field empty instead of stopping the whole mapping.
        null
    }
}
