/*
 * Adapts stored contacts to the auto-complete contract. Lookups go to the shared contact
 * repository, matches are tested against the display name, and a selected entry is handed straight
 * back as the result. Entries act as both the candidate and the selected value, so no conversion
 * happens anywhere.
 */
package com.prilelia.desktop.view.tasks

import com.prilelia.desktop.foundation.FutureResult
import com.prilelia.desktop.network.contacts.ContactDatabaseObjectsCache
import com.prilelia.desktop.network.contacts.ContactRepository
import com.prilelia.desktop.view.contacts.ContactEntry
import com.prilelia.desktop.view.edit.ContactItemConverter
import com.prilelia.desktop.view.edit.ContactResolver
import org.apache.commons.lang.StringUtils
import java.util.Locale

/**
 * Adapter for the contacts auto complete.
 */
internal class ContactAutoCompleteAdapter(
  private val taskEditView: TaskEditView,
  private val editor: ContactItemConverter,
) : ContactResolver<ContactEntry, ContactEntry> {
  override fun handleSelection(
    entry: ContactEntry,
    result: FutureResult<ContactEntry>,
  ) {
    result.finished(entry)
  }

  override fun lookupContacts(query: String): List<ContactEntry> {
    val repository = ContactRepository.getInstance()!!
    // Asks the repository to include remote sources only when it judges them necessary.
    return repository.searchContacts(query, ContactDatabaseObjectsCache.IncludeRemoteSources.ONLY_IF_NECESSARY)
  }

  override fun addMatchingContactObjects(
    entry: ContactEntry,
    list: MutableList<ContactEntry>,
    query: String,
  ) {
    // A null display name is treated as empty. The name is lowercased but the query is compared as
    // given, so the name "Anna Berg" with the query "berg" is added.
    if (StringUtils.defaultString(entry.contact.displayName).lowercase(Locale.getDefault()).contains(query)) {
      list.add(entry)
    }
  }

  override fun matchesText(
    query: String,
    item: Any,
  ): Boolean {
    val entry = item as ContactEntry?
    if (!StringUtils.isBlank(query)) {
      val name: String? = ContactItemConverter.getContactName(entry!!)
      return StringUtils.equals(query, name)
    }
    return false
  }

  /**
   * The entry itself is returned as its email value.
   */
  override fun getFirstEmail(entry: ContactEntry): Any? = entry

  override fun toDisplayText(item: Any): String {
    val entry = item as ContactEntry
    return entry.contact.displayName ?: ""
  }
}
