/*
 * Connects WebDAV requests, vCard conversion and the contact repository. Every server call goes
 * through client with the account's credentials, and findAddressBooks and listEtags build on
 * propfind. download first reconciles the books with groups through ListMerger, so each book has a
 * group before its vCards are stored, then handles vCards book by book. upload sends or deletes
 * each pending contact on its own and re-reads its etag. Neither call needs the other first:
 * download skips contacts awaiting upload, and both report through the ContactSyncState flags.
 * fromVCard and toVCard are static and usable alone.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.common.http.AuthHttpClient
import com.prilelia.common.http.HttpStatusException
import com.prilelia.common.sync.ListMerger
import com.prilelia.common.sync.SyncCallback
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactEmail
import com.prilelia.desktop.model.db.ContactEvent
import com.prilelia.desktop.model.db.ContactGroup
import com.prilelia.desktop.model.db.ContactImage
import com.prilelia.desktop.model.db.ContactOrganization
import com.prilelia.desktop.model.db.ContactPhoneNumber
import com.prilelia.desktop.model.db.ContactStructuredPostalAddress
import com.prilelia.desktop.model.db.ContactSubobject
import com.prilelia.desktop.model.db.ContactWebsite
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.view.contacts.ContactEntry
import com.prilelia.desktop.view.modularlayout.ViewContext
import ezvcard.Ezvcard
import ezvcard.VCard
import ezvcard.VCardVersion
import ezvcard.parameter.AddressType
import ezvcard.parameter.EmailType
import ezvcard.parameter.ImageType
import ezvcard.parameter.TelephoneType
import ezvcard.property.Address
import ezvcard.property.Email
import ezvcard.property.Organization
import ezvcard.property.Photo
import ezvcard.property.StructuredName
import ezvcard.property.Telephone
import ezvcard.property.Uid
import ezvcard.property.Url
import okhttp3.MediaType
import okhttp3.RequestBody
import org.apache.commons.lang.StringUtils
import org.w3c.dom.Element
import java.io.ByteArrayInputStream
import java.net.URI
import java.time.LocalDate
import java.util.UUID
import java.util.logging.Logger
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Syncs the contacts of a CardDAV account: every address book of the account's principal is a
 * contact group, every vCard in it a contact whose identifier is the vCard's URL and whose etag is
 * the server's. Download fetches the vCards whose etag changed and drops the local contacts the
 * server no longer has; upload writes the contacts marked needsUpload (PUT) and deletes the ones
 * marked deleted.
 */
class CardDavContactSync(
    private val username: String?,
    private val password: String?,
    private val url: String,
    private val ignoreSSLErrors: Boolean,
    private val programSettings: ViewContext,
    private val account: Account
) {

    /**
     * An address book found by discovery. href is absolute, resolved against the request URL;
     * displayName and ctag are null when the server sends none or only blanks.
     */
    private class AddressBook(val href: String, val displayName: String?, val ctag: String?)

    fun download(changes: ContactSyncState) {
        val repository = ContactRepository.getInstance()
        val books = findAddressBooks()
        /**
         * Books and groups are paired by matches, that is, a book href equal to the group
         * identifier. The callbacks create, retitle or remove groups and set groupsChanged only
         * when they do.
         */
        ListMerger.merge(books, repository.getGroupsForAccount(account), object : SyncCallback<AddressBook, ContactGroup> {
            override fun add(received: AddressBook) {
                repository.contactGroups.addContactGroup(ContactGroup().apply {
                    identifier = received.href
                    // A book with no display name takes its last path segment:
                    // ".../books/contacts/" gives "contacts".
                    title = received.displayName ?: lastSegment(received.href)
                    fkAccount = account.pk
                })
                changes.groupsChanged = true
            }

            override fun update(received: AddressBook, inDb: ContactGroup) {
                val title = received.displayName ?: lastSegment(received.href)
                if (inDb.title != title) {
                    inDb.title = title
                    repository.contactGroups.save(inDb)
                    changes.groupsChanged = true
                }
            }

            override fun delete(inDb: ContactGroup) {
                repository.contactGroups.remove(inDb)
                changes.groupsChanged = true
            }

            override fun matches(received: AddressBook, inDb: ContactGroup) = received.href == inDb.identifier
        })

        for (book in books) {
            // Books that still have no group at this point are skipped.
            val group = repository.findGroupByIdentifier(book.href) ?: continue
            // Listed once and used twice: to fetch changed vCards and to find the contacts to
            // remove.
            val etags = listEtags(book.href)
            for ((href, etag) in etags) {
                val local = repository.contacts.findContact(account, href)
                // Unchanged etags are not fetched again, and local edits awaiting upload are not
                // overwritten by the server's copy. A null etag on both sides also counts as
                // unchanged.
                if (local != null && (local.etag == etag || local.needsUpload)) {
                    continue
                }
                // A failed fetch, or text without a vCard, skips this href. Since no etag was
                // stored for it, it is tried again on the next run.
                val text = client(href).get() ?: continue
                val entry = fromVCard(text) ?: continue
                entry.contact.identifier = href
                entry.contact.etag = etag
                // The contact's groups are replaced by this book's group alone.
                entry.groups = mutableListOf(group)
                repository.saveContact(entry, account)
                // Runs after saveContact, since the image row is keyed by contact.pk.
                storePhoto(entry.contact, text)
                changes.downloadedContacts = true
            }
            // Contacts of this address book that the server no longer lists are removed, unless
            // they wait for their upload.
            repository.contacts.items
                .filter { c -> c.fkAccount == account.pk && c.identifier != null && !c.needsUpload && c.identifier !in etags &&
                        repository.contactsInGroup.listByContactPk(c.pk).any { it.fkContactGroup == group.pk } }
                .forEach {
                    // The filter spares contacts with no identifier, which were never on the
                    // server. It also spares contacts outside this book's group, so one book's
                    // listing cannot remove another book's contacts.
                    repository.contacts.items.remove(it)
                    changes.downloadedContacts = true
                }
            // The book's ctag is kept in the group's syncState and written only when it differs.
            if (group.syncState != book.ctag) {
                group.syncState = book.ctag
                repository.contactGroups.save(group)
            }
        }
    }

    fun upload(changes: ContactSyncState) {
        val repository = ContactRepository.getInstance()
        // Only contacts flagged needsUpload are handled, deleted ones included.
        val pending = repository.contacts.items.filter { it.needsUpload && it.fkAccount == account.pk }
        if (pending.isEmpty()) {
            return
        }
        // One contact's error is logged and does not stop the others.
        for (contact in pending) try {
            // A contact that was never uploaded has no identifier and is only removed locally. A
            // 404 means the server already lacks it. Any other error leaves the contact pending,
            // so it is retried on the next run.
            if (contact.deleted) {
                if (contact.identifier != null) {
                    try {
                        client(contact.identifier).delete()
                    } catch (e: HttpStatusException) {
                        if (e.statusCode != 404) throw e
                    }
                }
                repository.contacts.items.remove(contact)
                continue
            }
            val entry = ContactEntry.convert(contact)
            // A new contact gets a fresh href, and its UID is the file name without .vcf:
            // ".../contacts/abc.vcf" gives "abc". Existing contacts pass no uid, so toVCard keeps
            // theirs.
            val href = contact.identifier ?: newHref(entry)
            val uid = if (contact.identifier == null) lastSegment(href).removeSuffix(".vcf") else null
            val vcard = toVCard(entry, ContactRepository.getContactImageBytes(contact), uid)
            // PUT replaces the vCard at href, creating it when new.
            client(href).addHeader("Content-Type", "text/vcard; charset=utf-8")
                .put2(RequestBody.create(MediaType.parse("text/vcard; charset=utf-8"), vcard))
            contact.identifier = href
            // The etag is read back with a depth-0 PROPFIND on the vCard itself, because the href
            // has no trailing slash. It is null when the server lists the file under a different
            // href form.
            contact.etag = listEtags(href)[href]
            contact.needsUpload = false
            repository.contacts.saveContact(contact)
            // The photo went up inside the vCard, so the image is no longer pending.
            ContactRepository.getContactImageEntity(contact)?.let {
                it.needsUpload = false
                DatabaseAccess.getInstance().save(it)
            }
            // Reuses download's flag to mark that contacts changed.
            changes.downloadedContacts = true
        } catch (e: Exception) {
            log.warning(contact.displayName + ": " + e)
        }
    }

    /**
     * A new vCard goes into the address book of the contact's first group of this account, else
     * into the first address book.
     */
    private fun newHref(entry: ContactEntry): String {
        // Group identifiers are book hrefs ending in "/", so appending the file name puts the
        // vCard inside the book: ".../contacts/" + uuid + ".vcf". With no book at all, the
        // exception reaches upload's catch and only this contact is affected.
        val book = entry.groups?.firstOrNull { it.fkAccount == account.pk }?.identifier
            ?: findAddressBooks().firstOrNull()?.href
            ?: throw IllegalStateException("No address book on " + url)
        return book + UUID.randomUUID().toString() + ".vcf"
    }

    private fun storePhoto(contact: Contact, vcardText: String) {
        // Only the first vCard's first photo is stored, and only when it has inline data; a photo
        // given only by URL has none.
        val data = Ezvcard.parse(vcardText).first()?.photos?.firstOrNull()?.data ?: return
        // An existing image row is reused, so the contact keeps a single image.
        val image = ContactRepository.getContactImageEntity(contact) ?: ContactImage().apply { fkContact = contact.pk }
        image.imageBytes = data
        image.needsUpload = false
        DatabaseAccess.getInstance().save(image)
    }

    /**
     * Null credentials become empty strings.
     */
    private fun client(href: String): AuthHttpClient =
        AuthHttpClient(href, ignoreSSLErrors, StringUtils.defaultString(username), StringUtils.defaultString(password))

    private fun propfind(href: String, depth: String, props: String): List<Element> {
        // props is inserted as given, so its elements must use the d, card or cs prefixes declared
        // here.
        val body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><d:propfind xmlns:d=\"DAV:\" " +
                "xmlns:card=\"urn:ietf:params:xml:ns:carddav\" xmlns:cs=\"http://calendarserver.org/ns/\"><d:prop>$props</d:prop></d:propfind>"
        // No answer text gives an empty list, which callers see as no books or no vCards.
        val text = client(href).addHeader("Depth", depth).propfind("application/xml; charset=utf-8", body) ?: return emptyList()
        val factory = DocumentBuilderFactory.newInstance()
        // Namespace awareness is needed for the lookups by namespace URI here and in firstText.
        factory.isNamespaceAware = true
        // External entities, external DTDs and XInclude are turned off, so parsing reads nothing
        // beyond the answer text.
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        factory.isXIncludeAware = false
        factory.isExpandEntityReferences = false
        val document = factory.newDocumentBuilder().parse(ByteArrayInputStream(text.toByteArray(Charsets.UTF_8)))
        val responses = document.getElementsByTagNameNS("DAV:", "response")
        // One element per DAV response, in document order.
        return (0 until responses.length).map { responses.item(it) as Element }
    }

    /**
     * An href "/p/u1/" keeps the base's scheme and host and replaces its path. A relative "u1/" is
     * appended to the base's path when the base ends in "/".
     */
    private fun resolve(base: String, href: String): String = URI(base).resolve(href).toString()

    private fun firstText(element: Element, namespace: String, name: String): String? {
        val nodes = element.getElementsByTagNameNS(namespace, name)
        // Takes the first matching descendant at any depth; blank text counts as missing.
        return if (nodes.length == 0) null else nodes.item(0).textContent.trim().ifEmpty { null }
    }

    private fun firstHref(element: Element, namespace: String, name: String): String? {
        val nodes = element.getElementsByTagNameNS(namespace, name)
        if (nodes.length == 0) return null
        // Reads the DAV href nested in the named property, as in current-user-principal holding
        // one href.
        return firstText(nodes.item(0) as Element, "DAV:", "href")
    }

    /**
     * The address books of the account: its URL when that is an address book, else those in the
     * address book home of the current user's principal.
     */
    private fun findAddressBooks(): List<AddressBook> {
        // The slash makes the URL a collection for resolve. Without it, a relative href would
        // replace the URL's last segment instead of extending it.
        val start = if (url.endsWith("/")) url else "$url/"
        // Depth 0 asks only about the URL itself.
        val own = propfind(start, "0", "<d:resourcetype/><d:displayname/><cs:getctag/><d:current-user-principal/>")
        // An account URL that is itself an address book becomes the only book.
        own.firstOrNull { isAddressBook(it) }?.let { return listOf(toAddressBook(start, it)) }
        // Without a principal, the URL itself is asked for the home; without a home, the principal
        // is listed.
        val principal = own.firstNotNullOfOrNull { firstHref(it, "DAV:", "current-user-principal") }?.let { resolve(start, it) } ?: start
        val home = propfind(principal, "0", "<card:addressbook-home-set/>")
            .firstNotNullOfOrNull { firstHref(it, "urn:ietf:params:xml:ns:carddav", "addressbook-home-set") }
            ?.let { resolve(principal, it) } ?: principal
        // Depth 1 returns the home and its direct children; only those typed as address books are
        // kept.
        return propfind(home, "1", "<d:resourcetype/><d:displayname/><cs:getctag/>")
            .filter { isAddressBook(it) }
            .map { toAddressBook(home, it) }
    }

    private fun isAddressBook(response: Element) =
        response.getElementsByTagNameNS("urn:ietf:params:xml:ns:carddav", "addressbook").length > 0

    /**
     * The href is required; a response without one throws here.
     */
    private fun toAddressBook(base: String, response: Element) = AddressBook(
        resolve(base, firstText(response, "DAV:", "href")!!),
        firstText(response, "DAV:", "displayname"),
        firstText(response, "http://calendarserver.org/ns/", "getctag"))

    /**
     * The vCards of an address book (or the one vCard href) with their etags.
     */
    private fun listEtags(href: String): Map<String, String?> =
        propfind(href, if (href.endsWith("/")) "1" else "0", "<d:getetag/><d:resourcetype/>")
            .filter { it.getElementsByTagNameNS("DAV:", "collection").length == 0 }
            .associate { resolve(href, firstText(it, "DAV:", "href")!!) to firstText(it, "DAV:", "getetag") }

    /**
     * Gives the last path segment, ignoring a trailing slash: ".../contacts/" gives "contacts" and
     * ".../contacts/abc.vcf" gives "abc.vcf".
     */
    private fun lastSegment(href: String) = href.trimEnd('/').substringAfterLast('/')

    companion object {
        private val log = Logger.getLogger(CardDavContactSync::class.java.name)

        /** vCard types are kept as rels: the type "work" is stored as the rel ".../2005#work". */
        private fun rel(types: List<String>, vararg known: String): String =
            ContactSubobject.peopleTypeToRel(types.map { it.lowercase() }.firstOrNull { it in known })

        // Turns a stored rel back into a vCard type. A null result or "other" writes no type.
        private fun type(rel: String?): String? = ContactSubobject.relToPeopleType(rel)?.takeIf { it != "other" }

        /**
         * The contact of a vCard, with its e-mails, phone numbers, addresses, organizations,
         * websites and anniversary; null for text that holds no vCard.
         */
        @JvmStatic
        fun fromVCard(text: String): ContactEntry? {
            // Only the first vCard of the text is read.
            val vcard = Ezvcard.parse(text).first() ?: return null
            val contact = Contact()
            vcard.structuredName?.let { n ->
                contact.familyName = n.family
                contact.givenName = n.given
                // Several additional names, prefixes or suffixes are joined by spaces; none gives
                // null rather than an empty string.
                contact.additionalName = n.additionalNames.joinToString(" ").ifEmpty { null }
                contact.namePrefix = n.prefixes.joinToString(" ").ifEmpty { null }
                contact.nameSuffix = n.suffixes.joinToString(" ").ifEmpty { null }
            }
            contact.uid = vcard.uid?.value
            contact.fullName = vcard.formattedName?.value
            // The display name is the full name; a blank one is generated by the contact.
            contact.displayName = contact.fullName
            contact.nickname = vcard.nickname?.values?.firstOrNull()
            // A dated birthday is stored as its date's text, and a text-only birthday as that
            // text.
            contact.birthday = vcard.birthday?.let { it.date?.toString() ?: it.text }
            contact.content = vcard.notes.firstOrNull()?.value
            if (StringUtils.isBlank(contact.displayName)) {
                contact.generateDisplayName()
            }

            val emails = vcard.emails.map { e ->
                ContactEmail(e.value).apply {
                    // Only work and home are kept as types; other types are ignored.
                    rel = rel(e.types.map { it.value }, "work", "home")
                    // Primary when pref is 1 (vCard 4 style) or when PREF is among the types
                    // (vCard 3 style).
                    prim = e.pref == 1 || e.types.contains(EmailType.PREF)
                }
            }
            val phones = vcard.telephoneNumbers.map { t ->
                ContactPhoneNumber().apply {
                    this.text = t.text ?: t.uri?.number
                    uri = t.uri?.toString()
                    val types = t.types.map { it.value.lowercase() }
                    // The first matching case wins. Types [cell, work] give mobile, [fax, work]
                    // give work_fax and [fax] gives home_fax. Types with none of these give no
                    // rel.
                    rel = ContactSubobject.peopleTypeToRel(when {
                        "cell" in types -> "mobile"
                        "fax" in types && "work" in types -> "work_fax"
                        "fax" in types -> "home_fax"
                        "pager" in types -> "pager"
                        "work" in types -> "work"
                        "home" in types -> "home"
                        else -> null
                    })
                    prim = t.pref == 1 || t.types.contains(TelephoneType.PREF)
                }
            }
            val addresses = vcard.addresses.map { a ->
                ContactStructuredPostalAddress().apply {
                    pobox = a.poBox
                    extendedAddress = a.extendedAddress
                    street = a.streetAddress
                    city = a.locality
                    region = a.region
                    postcode = a.postalCode
                    country = a.country
                    // Without a label, the address is composed line by line, skipping blank parts.
                    // Street S, postcode P, city C and no region or country give "S\nP C".
                    formattedAddress = a.label ?: listOf(street, listOf(postcode, city).filter { StringUtils.isNotBlank(it) }.joinToString(" "), region, country)
                        .filter { StringUtils.isNotBlank(it) }.joinToString("\n")
                    rel = rel(a.types.map { it.value }, "work", "home")
                    prim = a.pref == 1 || a.types.contains(AddressType.PREF)
                }
            }
            val organizations = vcard.organizations.mapIndexed { index, o ->
                ContactOrganization().apply {
                    // The first organization value is the name, the second the department.
                    orgName = o.values.getOrNull(0)
                    orgDepartment = o.values.getOrNull(1)
                    // Titles pair with organizations by position.
                    orgTitle = vcard.titles.getOrNull(index)?.value
                }
            }
            val websites = vcard.urls.map { u -> ContactWebsite().apply { href = u.value; rel = rel(listOfNotNull(u.type), "work", "home") } }
            // Only a dated anniversary is read; a text-only one is dropped.
            val events = listOfNotNull(vcard.anniversary?.date?.let { d ->
                ContactEvent().apply { rel = "anniversary"; whenEvent = d.toString() }
            })
            // The arguments are positional in ContactEntry's order; the empty lists are kinds that
            // no vCard property is read into.
            return ContactEntry(contact, emails.toMutableList(), events.toMutableList(), mutableListOf(), mutableListOf(),
                organizations.toMutableList(), phones.toMutableList(), addresses.toMutableList(), mutableListOf(),
                websites.toMutableList(), mutableListOf())
        }

        /**
         * The vCard 3.0 text of a contact; uid names a new vCard, an existing one keeps the UID it
         * came with (else the name of its file).
         */
        @JvmStatic
        @JvmOverloads
        fun toVCard(entry: ContactEntry, photo: ByteArray? = null, uid: String? = null): String {
            val contact = entry.contact
            val vcard = VCard()
            // The UID comes from, in order: the given uid, the stored UID, the href's file name
            // without .vcf, then a random UUID.
            vcard.uid = Uid(uid ?: contact.uid ?: contact.identifier?.substringAfterLast('/')?.removeSuffix(".vcf") ?: UUID.randomUUID().toString())
            // FN is the full name; when that is blank, the display name; when both are missing,
            // empty.
            vcard.setFormattedName(StringUtils.defaultIfBlank(contact.fullName, StringUtils.defaultString(contact.displayName)))
            vcard.structuredName = StructuredName().apply {
                family = contact.familyName
                given = contact.givenName
                contact.additionalName?.let { additionalNames.add(it) }
                contact.namePrefix?.let { prefixes.add(it) }
                contact.nameSuffix?.let { suffixes.add(it) }
            }
            contact.nickname?.let { vcard.setNickname(it) }
            // A birthday that does not start with a yyyy-MM-dd date is dropped, since parseDate
            // logs it and returns null.
            contact.birthday?.let { b -> parseDate(b)?.let { vcard.setBirthday(it) } }
            contact.content?.let { vcard.addNote(it) }
            entry.emails?.filter { StringUtils.isNotBlank(it.address) }?.forEach { e ->
                vcard.addEmail(Email(e.address).apply {
                    type(e.rel)?.let { types.add(EmailType.get(it)) }
                    // pref=1 marks the primary entry, which fromVCard reads back as prim.
                    if (e.prim) pref = 1
                })
            }
            entry.phoneNumbers?.filter { StringUtils.isNotBlank(it.text) }?.forEach { p ->
                vcard.addTelephoneNumber(Telephone(p.text).apply {
                    // Reverses fromVCard's phone mapping; fax numbers get both their place type
                    // and FAX.
                    when (type(p.rel)) {
                        "mobile" -> types.add(TelephoneType.CELL)
                        "work" -> types.add(TelephoneType.WORK)
                        "home" -> types.add(TelephoneType.HOME)
                        "work_fax" -> { types.add(TelephoneType.WORK); types.add(TelephoneType.FAX) }
                        "home_fax" -> { types.add(TelephoneType.HOME); types.add(TelephoneType.FAX) }
                        "pager" -> types.add(TelephoneType.PAGER)
                    }
                    if (p.prim) pref = 1
                })
            }
            entry.postalAddresses?.forEach { a ->
                vcard.addAddress(Address().apply {
                    poBox = a.pobox
                    extendedAddress = a.extendedAddress
                    streetAddress = a.street
                    locality = a.city
                    region = a.region
                    postalCode = a.postcode
                    country = a.country
                    // The formatted address is written as LABEL, which fromVCard prefers when
                    // reading back.
                    label = a.formattedAddress
                    type(a.rel)?.let { types.add(AddressType.get(it)) }
                    if (a.prim) pref = 1
                })
            }
            entry.organizations?.filter { !it.isEmpty }?.forEach { o ->
                vcard.addOrganization(Organization().apply {
                    // The name is always the first value, empty when missing, so the department
                    // stays second, where fromVCard reads it.
                    values.add(StringUtils.defaultString(o.orgName))
                    o.orgDepartment?.let { values.add(it) }
                })
                // Titles are added in organization order, matching fromVCard's pairing by index.
                o.orgTitle?.let { vcard.addTitle(it) }
            }
            entry.websites?.filter { StringUtils.isNotBlank(it.href) }?.forEach { w ->
                vcard.addUrl(Url(w.href).apply { type = type(w.rel) })
            }
            // Only the first anniversary is written, and only when its text parses as a date.
            entry.events?.firstOrNull { it.rel == "anniversary" }?.whenEvent?.let { d -> parseDate(d)?.let { vcard.setAnniversary(it) } }
            // The photo bytes are always labelled JPEG.
            photo?.let { vcard.addPhoto(Photo(it, ImageType.JPEG)) }
            // Written as vCard 3.0 without a PRODID line.
            return Ezvcard.write(vcard).version(VCardVersion.V3_0).prodId(false).go()
        }

        private fun parseDate(text: String): LocalDate? = try {
            // Only the first ten characters are parsed, so both "yyyy-MM-ddTHH:mm" and a bare
            // "yyyy-MM-dd" give the date. Anything else is logged and gives null.
            LocalDate.parse(text.take(10))
        } catch (e: Exception) {
            log.info("Not a date: $text")
            null
        }
    }
}
