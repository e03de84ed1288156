/*
 * Keeps the contacts and contact groups of one account in step with the Google People API, in both
 * directions. syncContacts first downloads the group list, then pages through the account's
 * connections using a stored sync token, and hands each person to applyPerson. applyPerson writes
 * the person's fields onto a local Contact and merges each sub-list into ContactRepository through
 * ListMerger. uploadChangedContacts walks the contacts flagged needsUpload, and pushContact
 * deletes, creates or patches each one, reapplies the server's reply through applyPerson, updates
 * group membership and uploads any pending photo. The account's contactsSyncToken is the state
 * kept across runs: null forces a full reload, and photos are fetched on a shared pool through
 * queuePhotoDownload and storePhoto.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.common.http.HttpStatusException
import com.prilelia.common.http.NotFoundException
import com.prilelia.common.sync.ListMerger
import com.prilelia.desktop.foundation.BadRequestException
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.StringFormatter
import com.prilelia.desktop.foundation.UnauthorizedException
import com.prilelia.desktop.model.DatabaseCleanup
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.AccountRepository
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactEmail
import com.prilelia.desktop.model.db.ContactIM
import com.prilelia.desktop.model.db.ContactImage
import com.prilelia.desktop.model.db.ContactPhoneNumber
import com.prilelia.desktop.model.db.ContactRelation
import com.prilelia.desktop.model.db.ContactStructuredPostalAddress
import com.prilelia.desktop.model.google.contacts.Address
import com.prilelia.desktop.model.google.contacts.Biography
import com.prilelia.desktop.model.google.contacts.Birthday
import com.prilelia.desktop.model.google.contacts.EmailAddress
import com.prilelia.desktop.model.google.contacts.Event
import com.prilelia.desktop.model.google.contacts.FieldMetadata
import com.prilelia.desktop.model.google.contacts.FileAs
import com.prilelia.desktop.model.google.contacts.GDate
import com.prilelia.desktop.model.google.contacts.GooglePeopleAPIPhotoUpload
import com.prilelia.desktop.model.google.contacts.GooglePeopleAPIUploadResultPerson
import com.prilelia.desktop.model.google.contacts.GooglePeopleConnectionsList
import com.prilelia.desktop.model.google.contacts.GooglePeopleGroupsFeed
import com.prilelia.desktop.model.google.contacts.GooglePeopleGroupsFeed.PeopleContactGroup
import com.prilelia.desktop.model.google.contacts.GooglePeoplePerson
import com.prilelia.desktop.model.google.contacts.ImClient
import com.prilelia.desktop.model.google.contacts.ModifyContactGroupMembers
import com.prilelia.desktop.model.google.contacts.Name
import com.prilelia.desktop.model.google.contacts.Nickname
import com.prilelia.desktop.model.google.contacts.Organization
import com.prilelia.desktop.model.google.contacts.PhoneNumber
import com.prilelia.desktop.model.google.contacts.Relation
import com.prilelia.desktop.model.google.contacts.Url
import com.prilelia.desktop.model.google.contacts.UserDefined
import com.prilelia.desktop.network.GoogleApiClient
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.view.contacts.ContactEntry
import com.prilelia.desktop.view.contacts.SyncContactsProgressView
import java.io.IOException
import java.util.Base64
import java.util.ResourceBundle
import java.util.logging.Logger
import javax.xml.bind.JAXBException
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.RequestBody
import org.apache.commons.lang.StringUtils
import org.codehaus.jackson.map.DeserializationConfig
import org.codehaus.jackson.map.ObjectMapper

/**
 * Synchronizes the contacts of a particular account.
 */
class GoogleContactsSync(val account: Account, private val progressView: SyncContactsProgressView) {
    var syncCursor: String? = null

    /**
     * Runs the download side in a fixed order. Groups come first, so that group rows exist before
     * memberships are merged. Contacts follow page by page, then the account is saved with the
     * newest sync token. Only if groups or contacts changed is each group's member list fetched
     * and merged. Flags on contactsSyncedChanges are both read and set here, so the caller can
     * tell afterwards whether anything was downloaded.
     */
    fun syncContacts(resourceBundle: ResourceBundle, contactsSyncedChanges: ContactSyncState) {
        // Up to 1000 groups are requested in one call; no page token is followed for groups.
        val body = fetchText("https://people.googleapis.com/v1/contactGroups?pageSize=1000")
        try {
            val object_ = createObjectMapper()
            val groupsfeed = object_.readValue(body, GooglePeopleGroupsFeed::class.java)
            assert(groupsfeed.contactGroups != null)
            progressView.addMessage(StringFormatter.format("Loaded {0} contact groups", groupsfeed.contactGroups.size))
            // Server groups are merged against the stored ones. ContactGroupSyncCallback receives
            // the sync state and this instance, so it can record group changes before the
            // membership step below reads groupsChanged.
            val existingGroups = ContactRepository.getInstance()!!.getGroupsForAccount(account)
            ListMerger.merge(groupsfeed.contactGroups, existingGroups, ContactGroupSyncCallback(contactsSyncedChanges, this))
            val contactsUrl = HttpUrl.parse("https://people.googleapis.com/v1/people/me/connections")!!
            // personFields uses the read variant, which also asks for coverPhotos and photos so
            // that applyPerson can set photoLink and hasPhoto.
            val contactUriBuilder = contactsUrl
                    .newBuilder()
                    .addQueryParameter("pageSize", "100")
                    .addQueryParameter("personFields", buildPersonFields(false))
            // With no token stored, the account's local contacts are deleted and a full listing is
            // requested together with a new sync token. With a token, only changes since that
            // token are asked for.
            if (account.contactsSyncToken == null) {
                ContactRepository.getInstance()!!.deleteAccountContacts(account, resourceBundle)
                contactUriBuilder.addQueryParameter("requestSyncToken", "true")
            } else {
                contactUriBuilder.addQueryParameter("syncToken", account.contactsSyncToken)
            }
            // Loops until a page arrives with no next page token. Each pass rebuilds the URL from
            // the same builder, so parameters added in earlier passes, such as pageToken or
            // requestSyncToken, stay on the request.
            while (true) {
                try {
                    val contactsBody = fetchText(contactUriBuilder.build().toString())
                    // Each page is parsed with the same lenient mapper used for the groups feed.
                    val responseData = object_.readValue(contactsBody, GooglePeopleConnectionsList::class.java)

                    // Load the contacts.
                    responseData.connections?.forEach { person ->
                        applyPerson(person, true)
                        contactsSyncedChanges.downloadedContacts = true
                    }
                    // Overwritten on every page, so after the loop the token from the last page is
                    // the one saved.
                    account.contactsSyncToken = responseData.nextSyncToken

                    // Continue loading the contacts, if there are more.
                    if (responseData.nextPageToken == null || responseData.nextPageToken.isBlank()) break
                    else {
                        // setQueryParameter replaces any earlier pageToken, so only one is ever
                        // sent.
                        contactUriBuilder.setQueryParameter("pageToken", responseData.nextPageToken)
                    }
                } catch (e: HttpStatusException) {
                    // A 410 or 400 while a sync token is in use is treated as an expired token.
                    // The token is cleared and saved, local contacts are wiped, and the loop
                    // retries as a full listing with requestSyncToken. When no token was in use,
                    // the error is rethrown, so a failing full listing leaves the loop instead of
                    // retrying.
                    if (e.statusCode == 410 || e.statusCode == 400) {
                        if (account.contactsSyncToken != null) {
                            // Save the account here, then refetch everything
                            account.contactsSyncToken = null
                            // Saving at once means that even if the run stops later, the account
                            // stays marked for a full reload on the next run.
                            AccountRepository.getInstance(resourceBundle).saveAccount(account)
                            contactUriBuilder.removeAllQueryParameters("syncToken")
                            ContactRepository.getInstance()!!.deleteAccountContacts(account, resourceBundle)
                            contactUriBuilder.addQueryParameter("requestSyncToken", "true")
                        } else {
                            throw e
                        }
                    } else {
                        throw e
                    }
                }
            }
            // Persists the last nextSyncToken so that the next run fetches only changes.
            AccountRepository.getInstance(resourceBundle).saveAccount(account)
            // The membership refresh is skipped when neither groups nor contacts changed, which
            // saves one request per group.
            if (contactsSyncedChanges.groupsChanged || contactsSyncedChanges.downloadedContacts) {
                progressView.addMessage(resourceBundle.getString("loadingcontactgroupmembers"))
                val groups = ContactRepository.getInstance()!!.getGroupsForAccount(account)
                for (group in groups) {
                    // maxMembers=30000 asks for the group's member resource names in one response.
                    // fetchTextWithRetry retries once, after two seconds, on an HTTP status error.
                    val responseBody = fetchTextWithRetry("https://people.googleapis.com/v1/${group.identifier}?maxMembers=30000")
                    val groupResponse = createObjectMapper().readValue(responseBody, PeopleContactGroup::class.java)
                    val resourceNames = groupResponse.memberResourceNames
                    // Server member names are merged against the contacts stored for this group.
                    // ContactGroupMembershipSync(group) applies the additions and removals for
                    // this one group.
                    ListMerger.merge(resourceNames, ContactRepository.getInstance()!!.getContactsForGroup(group), ContactGroupMembershipSync(group))
                }
                // Collects this account's contacts that have a pending changedContactGroups value.
                // Each value is cleared, all such contacts are saved in one saveAll batch, and
                // downloadedContacts is raised. Because pushContact reads changedContactGroups to
                // push memberships, clearing it here drops any pending local group changes.
                val allContacts = ArrayList<Contact>()
                for (contact in ContactRepository.getInstance()!!.contacts.items) {
                    if (contact.fkAccount == account.pk) {
                        if (contact.changedContactGroups != null) {
                            contact.changedContactGroups = null
                            allContacts.add(contact)
                            contactsSyncedChanges.downloadedContacts = true
                        }
                    }
                }
                ContactRepository.getInstance()!!.contacts.saveAll(allContacts)
            }
        } catch (e: JAXBException) {
            e.printStackTrace()
        }
    }

    /**
     * Writes one People API person into the local store. A person flagged deleted removes the
     * matching local contact. Any other person carrying at least one field creates or updates the
     * contact, saves it, handles its photo and merges its sub-lists against the stored rows.
     * pushContact also calls it with the server's reply, so uploads and downloads share one path
     * into the database. storePhoto decides whether the photo is queued for download or the stored
     * image deleted.
     */
    private fun applyPerson(entry: GooglePeoplePerson, storePhoto: Boolean) {
        val localStorage = ContactRepository.getInstance()!!
        // Matching is by account and resourceName; a null resourceName throws at the !!.
        var contact = localStorage.contacts.findContact(account, entry.resourceName!!)
        // A deleted person with no local copy is ignored.
        if (entry.metadata?.deleted == true) {
            // Deleted
            if (contact != null) {
                // The deletion is reported to the progress view before the contact leaves the
                // in-memory list.
                progressView.addDeletedContact(contact)
                progressView.addMessage(progressView.programSettings.resourceBundle.getString("syncdeleted") + ' ' + contact.displayName)
                // Removed only from the in-memory item list. The return skips all merging for this
                // person.
                ContactRepository.getInstance()!!.contacts.items.remove(contact)
                return
            }
        } else if (entry.names != null || entry.metadata != null
                || entry.addresses != null || entry.ageRanges != null
                || entry.ageRange != null || entry.biographies != null
                || entry.birthdays != null || entry.braggingRights != null
                || entry.calendarUrls != null || entry.clientData != null
                || entry.coverPhotos != null || entry.emailAddresses != null
                || entry.events != null || entry.externalIds != null
                || entry.fileAses != null || entry.imClients != null
                || entry.interests != null || entry.locales != null
                || entry.locations != null || entry.memberships != null
                || entry.miscKeywords != null || entry.nicknames != null
                || entry.occupations != null || entry.organizations != null
                || entry.phoneNumbers != null || entry.relations != null
                || entry.relationshipInterests != null || entry.relationshipStatuses != null
                || entry.residences != null || entry.taglines != null
                || entry.userDefined != null || entry.urls != null) {

            // Update the contact.
            val isnew = contact == null
            // Reached only when at least one field in the long check is non-null; a person with
            // every listed field null is skipped. A new contact gets its identifier, etag and
            // account key once. updated always takes the newest etag.
            contact = contact ?: Contact().apply {
                identifier = entry.resourceName
                etag = entry.etag
                fkAccount = account.pk
            }
            contact.updated = entry.etag
            // Only the first entry of each list is kept. For example, with names [A, B] the given,
            // middle and family names, prefix, suffix and display name all come from A. A null
            // list yields null, which clears any old local value.
            contact.fileAs = entry.fileAses?.first()?.value
            contact.nickname = entry.nicknames?.first()?.value
            contact.deleted = false
            // Stored through asISOString; parseGDate later reads this back by fixed character
            // positions when uploading.
            contact.birthday = entry.birthdays?.first()?.date?.asISOString()
            contact.givenName = entry.names?.first()?.givenName
            contact.additionalName = entry.names?.first()?.middleName
            contact.familyName = entry.names?.first()?.familyName
            contact.namePrefix = entry.names?.first()?.honorificPrefix
            contact.nameSuffix = entry.names?.first()?.honorificSuffix
            contact.fullName = entry.names?.first()?.displayName
            contact.content = entry.biographies?.first()?.value
            contact.contentType = entry.biographies?.first()?.contentType
            contact.photoLink = entry.photos?.first()?.url
            // hasPhoto is true only when a photo URL exists and the first photo is not marked
            // default. A null isDefault counts as not default.
            contact.hasPhoto = contact.photoLink != null && entry.photos?.first()?.isDefault != true

            // The display name is derived after the name fields are set, because the progress
            // messages below print it.
            contact.generateDisplayName()
            println("Loaded ${contact.fullName}")
            if (isnew) {
                progressView.addMessage(progressView.programSettings.resourceBundle.getString("syncnew") + ' ' + contact.displayName)
            } else {
                progressView.addMessage(progressView.programSettings.resourceBundle.getString("syncchanged") + ' ' + contact.displayName)
            }
            // Saved before the photo and sub-list steps, because those steps address rows by
            // contact.pk.
            ContactRepository.getInstance()!!.contacts.saveContact(contact)

            // syncContacts always passes true. pushContact passes true only when a stored image
            // exists with no pending upload, so a pending local image is never replaced by a
            // download or deleted here.
            if (storePhoto) {
                // Store the photo, if there should be one. If not, delete the photo from the database.
                if (contact.isHasPhoto) {
                    queuePhotoDownload(contact)
                } else {
                    // With no photo, every ContactImage row for this contact is deleted.
                    DatabaseAccess.getInstance().deleteWhere("fkContact=${contact.pk}",
                            ContactImage::class.java,
                            null as List<Any?>?)
                }
            }

            val repository = ContactRepository.getInstance()!!
            // Each merge takes the server list (possibly null) and the rows stored for this
            // contact. The handler gets the contact so that new rows can be linked to it.
            ListMerger.merge(entry.organizations, repository.contactOrganizations.listByContactPk(contact.pk),
                    OrganizationSyncHandler(contact))
            ListMerger.merge(entry.emailAddresses, repository.contactEmails.listByContactPk(contact.pk),
                    EmailSyncHandler(contact))
            ListMerger.merge(entry.events, repository.contactEvents.listByContactPk(contact.pk),
                    EventSyncHandler(contact))
            ListMerger.merge(entry.imClients, repository.contactIms.listByContactPk(contact.pk),
                    ImSyncHandler(contact))
            ListMerger.merge(entry.urls, repository.contactWebsites.listByContactPk(contact.pk),
                    ContactWebsiteSync(contact))
            ListMerger.merge(entry.phoneNumbers, repository.contactPhoneNumbers.listByContactPk(contact.pk),
                    ContactPhoneNumberSync(contact))
            ListMerger.merge(entry.addresses, repository.contactAddresses.listByContactPk(contact.pk),
                    ContactAddressSync(contact))
            // User-defined fields and relations are merged only when the person carries them, so a
            // null list leaves their stored rows untouched. The merges above run even for a null
            // list.
            if (entry.userDefined != null) {
                ListMerger.merge(entry.userDefined, repository.contactUserDefinedFields.listByContactPk(contact.pk),
                        ContactUserDefinedFieldSync(contact))
            }
            if (entry.relations != null) {
                ListMerger.merge(entry.relations, repository.contactRelations.listByContactPk(contact.pk),
                        ContactRelationSync(contact))
            }
        }
    }

    /**
     * Pushes every contact of this account whose needsUpload flag is set, one at a time, through
     * pushContact. contactsSyncedChanges is not read here. If any push uploaded or deleted a
     * photo, the thread blocks for ten seconds before returning.
     */
    fun uploadChangedContacts(resources: ResourceBundle, contactsSyncedChanges: ContactSyncState) {
        var imageUploaded = false
        // filter copies the matches into a new list, so pushContact can remove contacts from the
        // repository's items while this loop runs.
        val changedContacts = ContactRepository.getInstance()!!.contacts.items.filter {
            it.needsUpload && it.fkAccount == account.pk
        }

        for (contact in changedContacts) {
            // ContactEntry.convert gathers the contact with its sub-objects; a null element makes
            // the !! throw.
            val uploadResult = pushContact(ContactEntry.convert(contact!!), resources)
            if (uploadResult.hasUploadedImage) {
                imageUploaded = true
            }
        }

        // The ten-second wait happens once per call, after all contacts, not once per image.
        if (imageUploaded) {
            // Wait 10 seconds after an image upload.
            Thread.sleep(10L * 1000L)
        }
    }

    /**
     * Pushes a single contact to the Google People API.
     */
    private fun pushContact(contactWithSubobjects: ContactEntry, resources: ResourceBundle): ImageUploadResult {
        // Records a photo upload or photo deletion. The flag is returned even when an IOException
        // or JAXBException cuts the push short, so uploadChangedContacts can still wait after a
        // partial push.
        var hasPhotoUpload = false
        try {
            val contact = contactWithSubobjects.contact
            // A contact marked deleted is removed on the server and then from the in-memory list.
            // A 404 from the server counts as already deleted, so the local removal still happens.
            if (contact.deleted) {
                // Delete the contact.
                try {
                    val googleapi = GoogleApiClient(account, "https://people.googleapis.com/v1/${contact.identifier}:deleteContact", false)
                    googleapi.deleteRequest("*")
                } catch (e: NotFoundException) {
                    Logger.getGlobal().info("Contact was already deleted.")
                }
                val contactRepository = ContactRepository.getInstance()!!
                contactRepository.contacts.items.remove(contact)
            } else {
                val object_ = createObjectMapper()
                // Load the original JSON.
                val person = if (contact.identifier != null) {
                    try {
                        val googleapi = GoogleApiClient(account, "https://people.googleapis.com/v1/${contact.identifier}?personFields=${buildPersonFields(false)}", false)
                        object_.readValue(googleapi.readBodyString(), GooglePeoplePerson::class.java)
                    } catch (e: HttpStatusException) {
                        Logger.getGlobal().info("Contact could not be loaded ${e.statusCode}.")
                        GooglePeoplePerson().apply {
                            // If it could not be loaded, consider it a new contact.
                            contact.identifier = null
                        }
                    }
                } else {
                    GooglePeoplePerson()
                }

                // A blank content keeps whatever biography the fetched copy had. A null
                // contentType falls back to CONTENT_TYPE_UNSPECIFIED.
                if (StringUtils.isNotBlank(contact.content)) {
                    val biography = Biography()
                    biography.value = contact.content
                    biography.contentType = contact.contentType ?: "CONTENT_TYPE_UNSPECIFIED"
                    person.biographies = listOf(biography)
                }
                // Each list below is replaced wholesale from the local rows. A null local list
                // sets the person's field to null.
                person.organizations = contactWithSubobjects.organizations?.map { organization ->
                    Organization().apply {
                        this.domain = organization.label
                        metadata = FieldMetadata().apply {
                            primary = organization.prim
                        }
                        type = organization.rel
                        department = organization.orgDepartment
                        jobDescription = organization.orgJobDescription
                        name = organization.orgName
                        symbol = organization.orgSymbol
                        title = organization.orgTitle
                        location = organization.gwhere
                    }
                }
                person.emailAddresses = contactWithSubobjects.emails?.map { email ->
                    EmailAddress().apply {
                        value = email.address
                        displayName = email.displayName
                        // Email, IM, phone, address and relation rel values are translated through
                        // their entity helpers.
                        type = ContactEmail.fromRelToPeopleAPI(email.rel)
                        metadata = FieldMetadata().apply {
                            this.primary = email.prim
                        }
                    }
                }
                // Event and website types take rel as stored, without translation; the event date
                // goes through parseGDate.
                person.events = contactWithSubobjects.events?.map { event ->
                    Event().apply {
                        type = event.rel
                        date = parseGDate(event.whenEvent)
                    }
                }
                person.imClients = contactWithSubobjects.ims?.map { im ->
                    ImClient().apply {
                        this.username = im.address
                        metadata = FieldMetadata().apply {
                            this.primary = im.prim
                        }
                        this.protocol = ContactIM.fromProtocolToPeopleAPI(im.protocol)
                        type = ContactIM.fromRelToPeopleAPI(im.rel)
                    }
                }
                person.urls = contactWithSubobjects.websites?.map { website ->
                    Url().apply {
                        this.value = website.href
                        type = website.rel
                        metadata = FieldMetadata().apply {
                            primary = website.prim
                        }
                    }
                }
                person.phoneNumbers = contactWithSubobjects.phoneNumbers?.map { number ->
                    PhoneNumber().apply {
                        type = ContactPhoneNumber.fromRelToPeopleAPI(number.rel)
                        value = number.text
                        metadata = FieldMetadata().apply {
                            primary = number.prim
                        }
                    }
                }

                person.addresses = contactWithSubobjects.postalAddresses?.map { address ->
                    Address().apply {
                        type = ContactStructuredPostalAddress.fromRelToPeopleAPI(address.rel)
                        metadata = FieldMetadata().apply {
                            primary = address.prim
                        }
                        streetAddress = address.street
                        extendedAddress = address.extendedAddress
                        poBox = address.pobox
                        city = address.city
                        region = address.region
                        postalCode = address.postcode
                        country = address.country
                        countryCode = address.countryCode
                        formattedValue = address.formattedAddress
                    }
                }
                person.userDefined = contactWithSubobjects.userDefinedFields?.map { field ->
                    UserDefined().apply {
                        key = field.keyname
                        value = field.valuecontent
                    }
                }
                person.relations = contactWithSubobjects.relations?.map { relation ->
                    Relation().apply {
                        type = ContactRelation.fromRelToPeopleAPI(relation.rel)
                        this.person = relation.text
                    }
                }
                // fileAs, nickname and birthday each become a one-element list, or null when
                // unset.
                person.fileAses = if (contact.fileAs != null) { listOf(FileAs().apply {
                    this.value = contact.fileAs
                }) } else { null }
                person.nicknames = if (contact.nickname != null) { listOf(Nickname().apply {
                    value = contact.nickname
                }) } else { null }
                person.birthdays = if (contact.birthday != null) { listOf(Birthday().apply {
                    date = parseGDate(contact.birthday)
                })} else { null }
                // names is always sent as a single entry built from the local fields, so the
                // server copy's names are fully replaced.
                person.names = listOf(Name().apply {
                    displayName = contact.displayName
                    unstructuredName = contact.fullName
                    givenName = contact.givenName
                    familyName = contact.familyName
                    middleName = contact.additionalName
                    honorificPrefix = contact.namePrefix
                    honorificSuffix = contact.nameSuffix
                })

                // Image bytes are read only when the stored image is flagged for upload. If it is
                // flagged but no bytes come back, the photo is deleted on the server when the
                // contact has an identifier. A contact without one keeps the flag.
                val imageEntity = ContactRepository.getContactImageEntity(contact)
                var image = if (imageEntity != null && imageEntity.needsUpload) {
                    ContactRepository.getContactImageBytes(contact)
                } else {
                    null
                }
                if (image == null && imageEntity != null && imageEntity.needsUpload) {
                    if (StringUtils.isNotBlank(contact.identifier)) {
                        // Delete the photo.
                        GoogleApiClient(account, "https://people.googleapis.com/v1/${contact.identifier}:deleteContactPhoto", false)
                                .deleteRequest("*")
                        // Clearing and saving the flag stops the deletion from repeating on the
                        // next upload.
                        imageEntity.needsUpload = false
                        DatabaseAccess.getInstance().save(imageEntity)
                        hasPhotoUpload = true
                    }
                }

                // With no identifier the person is created. Otherwise it is patched, with
                // updatePersonFields naming the fifteen writable fields and personFields asking
                // for the full read set in the reply. On a bad request, the JSON that was sent is
                // logged before the exception is rethrown.
                var jsonString = if (contact.identifier == null) {
                    // Create
                    try {
                        val googleapi = GoogleApiClient(account, "https://people.googleapis.com/v1/people:createContact", false)
                        googleapi.postBody(RequestBody.create(MediaType.parse("application/json"), object_.writeValueAsString(person)))
                    } catch (e: BadRequestException) {
                        Logger.getGlobal().severe("POST failed: " + object_.writeValueAsString(person))
                        throw e
                    }
                } else {
                    // Update
                    try {
                        val googleapi = GoogleApiClient(account,
                                "https://people.googleapis.com/v1/${contact.identifier}:updateContact" +
                                        "?updatePersonFields=${buildPersonFields(true)}" +
                                        "&personFields=${buildPersonFields(false)}",false)
                        googleapi.patchJson(object_.writeValueAsString(person))
                    } catch (e: BadRequestException) {
                        Logger.getGlobal().severe("POST failed: " + object_.writeValueAsString(person))
                        throw e
                    }
                }

                // The server reply is applied back, so server-assigned values such as
                // resourceName, etag and photo URL reach the local contact. The identifier is set
                // first, so the lookup inside applyPerson uses the new name.
                val newPerson = object_.readValue(jsonString, GooglePeoplePerson::class.java)
                contact.identifier = newPerson.resourceName
                applyPerson(newPerson, imageEntity != null && !imageEntity.needsUpload)

                // currentAssignments holds this contact's stored group keys; below, it decides
                // between add and remove.
                val allGroupAssignments  = ContactRepository.getInstance()!!.contactsInGroup.listByContactPk(contact.pk)
                val currentAssignments = allGroupAssignments.map {
                    it.fkContactGroup
                }
                val changedContactGroups = contact.changedContactGroups

                // changedContactGroups is JSON whose lists array holds group resource names. For
                // each named group owned by this account, the contact is added on the server when
                // the stored assignments include the group, and removed otherwise. System groups
                // count only when listed by SystemContactGroups. For example, with lists [g1, g2]
                // and a stored assignment only to g1, g1 gets an add and g2 a remove. A one-second
                // pause comes before each group.
                if (changedContactGroups != null) {
                    val groups = object_.readTree(changedContactGroups).get("lists")
                    for (group in groups) {
                        Thread.sleep(1000L) // Sleep for 1 second between group updates.
                        // Names matching no stored group are skipped.
                        val foundgroup = ContactRepository.getInstance()!!.findGroupByIdentifier(group?.textValue)
                        if (foundgroup != null) {
                            if (foundgroup.fkAccount == account.pk &&
                                    (foundgroup.systemGroup != "SYSTEM_CONTACT_GROUP" ||
                                            SystemContactGroups.getSystemGroupResourceNames().contains(foundgroup.identifier))) {
                                if (currentAssignments.contains(foundgroup.pk)) {
                                    Logger.getGlobal().info("Added contact ${contact.identifier} to ${foundgroup.title}")

                                    // Assign the contact to the group.
                                    val batchUrl = "https://people.googleapis.com/v1/${foundgroup.identifier}/members:modify"
                                    val googleapis = GoogleApiClient(account, batchUrl, false)
                                    val jsonPostData = ModifyContactGroupMembers().apply {
                                        this.resourceNamesToAdd = listOf(contact.identifier)
                                    }
                                    print(googleapis.postBody(RequestBody.create(MediaType.parse("application/json"),
                                            object_.writeValueAsString(jsonPostData))))
                                } else {
                                    Logger.getGlobal().info("Removed contact ${contact.identifier} from ${foundgroup.title}")

                                    val batchUrl = "https://people.googleapis.com/v1/${foundgroup.identifier}/members:modify"
                                    val googleapis = GoogleApiClient(account, batchUrl, false)
                                    val jsonPostData = ModifyContactGroupMembers().apply {
                                        resourceNamesToRemove = listOf(contact.identifier)
                                    }
                                    print(googleapis.postBody(RequestBody.create(MediaType.parse("application/json"),
                                            object_.writeValueAsString(jsonPostData))))
                                }
                            }
                        }
                    }
                }

                // Also upload the photo, if any, and if necessary.
                if (imageEntity != null && imageEntity.needsUpload) {
                    // The photo goes up only when it is flagged for upload and its bytes were
                    // read. The request carries personFields so that the reply includes the
                    // updated person.
                    val putUrl = "https://people.googleapis.com/v1/${contact.identifier}:updateContactPhoto"

                    if (image != null) {
                        Logger.getGlobal().info("Upload image to $putUrl")

                        val uploadData =GooglePeopleAPIPhotoUpload().apply {
                            // Image bytes are sent base64-encoded inside the JSON body.
                            photoBytes = Base64.getEncoder().encodeToString(image)
                            personFields = buildPersonFields(false)
                        }
                        val googleapi = GoogleApiClient(account, putUrl, false)
                        val responseBytes = googleapi.patchJson(object_.writeValueAsString(uploadData))

                        val returnValue = object_.readValue(responseBytes, GooglePeopleAPIUploadResultPerson::class.java)
                        // On success, the image row is created or updated with the uploaded bytes
                        // and its flag cleared. The returned person is then applied with
                        // storePhoto false, so the just-uploaded bytes are not replaced by a
                        // download.
                        if (returnValue.person != null) {
                            // Store locally, and apply.
                            var dbEntity = ContactRepository.getContactImageEntity(contact)
                            if (dbEntity == null) {
                                dbEntity = ContactImage()
                            }
                            dbEntity.fkContact = contact.pk
                            dbEntity.needsUpload = false
                            dbEntity.imageBytes = image
                            DatabaseAccess.getInstance().save(dbEntity)
                            hasPhotoUpload = true
                            applyPerson(returnValue.person, false)
                            Logger.getGlobal().info("Loaded PhotoLink: ${contact.photoLink}")
                        }
                    }

                }

                // A contact that still lacks an identifier after the create call is dropped from
                // the in-memory list. Otherwise needsUpload is cleared and saved, so the next
                // uploadChangedContacts skips it.
                if (StringUtils.isBlank(contact.identifier)) {
                    // Still no identifier, remove them.
                    val contactRepository = ContactRepository.getInstance()!!
                    contactRepository.contacts.items.remove(contactRepository.contacts.getContactById(contact.pk))
                } else {
                    // Contact is now synchronized.
                    contact.needsUpload = false
                    ContactRepository.getInstance()!!.contacts.saveContact(contact)
                }
            }
            return ImageUploadResult(hasPhotoUpload)
        } catch (e: IOException) {
            e.printStackTrace()
            DialogUtils.showError("Google Contacts Sync", e)
            return ImageUploadResult(hasPhotoUpload)
        } catch (e: JAXBException) {
            e.printStackTrace()
            return ImageUploadResult(hasPhotoUpload)
        }
    }

    /**
     * Downloads the bytes behind the contact's photoLink, which must be non-null. A 404 waits ten
     * seconds and tries once more through fetchPhotoBytes. A 401 or 403 becomes
     * UnauthorizedException, and any other status returns null.
     */
    private fun downloadPhoto(contact: Contact): ByteArray? {
        val photoLink = contact.photoLink
        return try {
            val googleapi = GoogleApiClient(account, photoLink!!, false)
            googleapi.readBodyBytes()
        } catch (e: HttpStatusException) {
            if (e.statusCode == 404) {
                // Retry once in 10 seconds.
                Thread.sleep(10L * 1000L)
                fetchPhotoBytes(photoLink!!)
            } else if (e.statusCode == 401 || e.statusCode == 403) {
                throw UnauthorizedException()
            } else {
                null
            }
        }
    }

    /**
     * Reads a response body as text. The !! throws if the client returns no body, and HTTP errors
     * propagate to the caller.
     */
    private fun fetchText(url: String): String {
        val googleapi = GoogleApiClient(account, url, false)
        return googleapi.readBodyString()!!
    }

    /**
     * Retries once, after two seconds, on any HTTP status error; a second failure propagates.
     */
    private fun fetchTextWithRetry(url: String): String {
        try {
            val googleapi = GoogleApiClient(account, url, false)
            return googleapi.readBodyString()!!
        } catch (e: HttpStatusException) {
            e.printStackTrace()
            Thread.sleep(2000)
            val googleapi = GoogleApiClient(account, url, false)
            return googleapi.readBodyString()!!
        }
    }

    /**
     * Serves as the second photo attempt. A 401 or 403 becomes UnauthorizedException; other status
     * errors are logged and give null.
     */
    @Throws(UnauthorizedException::class)
    private fun fetchPhotoBytes(url: String): ByteArray? {
        try {
            val googleapi = GoogleApiClient(account, url, false)
            return googleapi.readBodyBytes()
        } catch (e: HttpStatusException) {
            if (e.statusCode == 401 || e.statusCode == 403) {
                throw UnauthorizedException()
            }
            e.printStackTrace()
            return null
        }
    }

    /**
     * Queues the download of a photo.
     */
    private fun queuePhotoDownload(contact: Contact) {
        // A blank or null photo link queues nothing. The download runs on the shared parallelPool,
        // so it may finish after applyPerson and syncContacts have returned.
        if (!StringUtils.isBlank(contact.photoLink)) {
            DatabaseCleanup.parallelPool.execute { storePhoto(this, contact) }
        }
    }

    companion object {
        /**
         * Unknown JSON properties are ignored, so fields in the response beyond the model classes
         * do not fail parsing. A fresh mapper is built on each call.
         */
        private fun createObjectMapper(): ObjectMapper {
            val mapper = ObjectMapper()
            mapper.getDeserializationConfig().disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES)
            return mapper
        }

        /**
         * For example, forUpdate = false returns the 15 editable fields plus
         * ",coverPhotos,photos". forUpdate = true returns the 15 fields alone.
         */
        private fun buildPersonFields(forUpdate: Boolean): String {
            // The shorter list names the fields pushContact writes and sends as
            // updatePersonFields. The longer one also asks for the photo fields read by
            // applyPerson.
            var fields = "addresses,birthdays,emailAddresses,imClients,locations,names," +
                    "organizations,phoneNumbers,relations,urls,userDefined,biographies,events," +
                    "nicknames,fileAses"
            if (!forUpdate) {
                fields += ",coverPhotos,photos"
            }
            return fields
        }

        /**
         * Expects the first ten characters in year-month-day layout; for example, "1990-04-23"
         * gives year 1990, month 4, day 23. Null, blank and the literal text "null" give null. A
         * shorter or differently laid out string throws from substring or toInt.
         */
        private fun parseGDate(date: String?): GDate? {
            if (date?.equals("null") == true || date.isNullOrBlank()) {
                return null
            }
            return GDate().apply {
                year = date.substring(0, 4).toInt()
                month = date.substring(5, 7).toInt()
                day = date.substring(8, 10).toInt()
            }
        }

        /**
         * Stores a photo.
         */
        private fun storePhoto(sync: GoogleContactsSync, contact: Contact) {
            // Runs on the pool thread. An existing ContactImage row is looked up only when the
            // contact's pk is non-zero; otherwise a new row is made for it. A null download result
            // is still saved as the row's bytes. HTTP and IO errors are logged and swallowed
            // inside the task.
            try {
                val data = sync.downloadPhoto(contact)
                var image: ContactImage? = null
                if (contact.pk != 0) {
                    image = DatabaseAccess.getInstance().findFirst(ContactImage::class.java, "fkContact=${contact.pk}", null)
                }
                if (image == null) {
                    image = ContactImage()
                    image.fkContact = contact.pk
                }
                image.imageBytes = data
                DatabaseAccess.getInstance().save(image)
            } catch (e: HttpStatusException) {
                Logger.getGlobal().info("PhotoLink: ${contact.photoLink}")
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }
}
