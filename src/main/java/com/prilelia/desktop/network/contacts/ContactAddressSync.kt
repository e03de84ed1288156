/*
 * Maps postal addresses received from the People API onto a contact's stored
 * ContactStructuredPostalAddress rows through the SyncCallback operations. matches decides whether
 * a received Address and an existing row correspond, and add, update and delete persist through
 * ContactRepository's contactAddresses store. Rows pair on address type alone, after conversion
 * with fromPeopleAPIToRel. Every parameter is cast without a check, so received must be an Address
 * and existing a ContactStructuredPostalAddress, or a ClassCastException is thrown.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.common.sync.SyncCallback
import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactStructuredPostalAddress
import com.prilelia.desktop.model.google.contacts.Address
import org.apache.commons.lang.StringUtils

/**
 * Callback to sync contact addresses.
 */
class ContactAddressSync(private val contact: Contact) : SyncCallback<Any?, Any?> {


    /**
     * Overwrites every copied field, so a value missing from received clears the stored one;
     * primary becomes false when metadata or its primary flag is absent.
     */
    private fun copyFields(received: Address, contactStructuredPostalAddress: ContactStructuredPostalAddress) {
        contactStructuredPostalAddress.rel = ContactStructuredPostalAddress.fromPeopleAPIToRel(received.type)
        contactStructuredPostalAddress.prim = received.metadata?.primary?:false
        contactStructuredPostalAddress.street = received.streetAddress
        contactStructuredPostalAddress.pobox = received.poBox
        contactStructuredPostalAddress.city = received.city
        contactStructuredPostalAddress.region = received.region
        contactStructuredPostalAddress.postcode = received.postalCode
        contactStructuredPostalAddress.country = received.country
        contactStructuredPostalAddress.countryCode = received.countryCode
        contactStructuredPostalAddress.extendedAddress = received.extendedAddress
        contactStructuredPostalAddress.formattedAddress = received.formattedValue
    }

    override fun add(received: Any?) {
        val receivedAddress = received as Address
        val contactStructuredPostalAddress = ContactStructuredPostalAddress()
        // copyFields never sets the contact key, so a new row must be linked here before saving.
        contactStructuredPostalAddress.fkContact = contact.pk
        copyFields(receivedAddress, contactStructuredPostalAddress)
        ContactRepository.getInstance()!!.contactAddresses.save(contactStructuredPostalAddress)
    }

    override fun update(received: Any?, internalExisting: Any?) {
        val receivedAddress = received as Address
        val contactStructuredPostalAddress = internalExisting as ContactStructuredPostalAddress
        // An existing row keeps its own contact key; only the copied fields change.
        copyFields(receivedAddress, contactStructuredPostalAddress)
        ContactRepository.getInstance()!!.contactAddresses.save(contactStructuredPostalAddress)
    }

    override fun delete(existing: Any?) {
        val contactStructuredPostalAddress = existing as ContactStructuredPostalAddress
        ContactRepository.getInstance()!!.contactAddresses.delete(contactStructuredPostalAddress)
    }

    override fun matches(received: Any?, internalExisting: Any?): Boolean {
        val receivedAddress = received as Address
        val contactStructuredPostalAddress = internalExisting as ContactStructuredPostalAddress
        // StringUtils.equals treats two nulls as equal, so a type that converts to null matches a
        // row whose rel is null.
        return StringUtils.equals(ContactStructuredPostalAddress.fromPeopleAPIToRel(receivedAddress.type), contactStructuredPostalAddress.rel)
    }
}
