/*
 * Wraps an EntityStore of MailLabel, delegating store operations to it, and adds per-account
 * lookups. labelsByAccount builds a name-sorted view, filtered by account, over the shared items
 * list, and the other lookups build on it. findOrCreateLabel resolves a folder name to a label. It
 * first normalizes backslash-prefixed system names and the Inbox/Draft aliases, then searches by
 * attribute or by case-insensitive name and type, and can create and save a missing label.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.persistency.EntityStore
import com.prilelia.desktop.persistency.ObservableEntityList
import javafx.collections.ObservableList
import javafx.collections.transformation.SortedList
import org.apache.commons.lang.StringUtils

class MailLabelRepository(
        private val labelCache: EntityStore<MailLabel>
): EntityStore<MailLabel> by labelCache
{

    companion object {
        // Distinct instances, compared by identity to request the drafts or sent folder
        val DRAFTS_FOLDER: String = String()
        val SENT_FOLDER: String = String()
    }

    private fun isInAccount(accountPk: Int, label: MailLabel): Boolean {
        return label.fkMailAccount == accountPk
    }

    // Result keeps the order of labelIds, and a repeated id repeats its label; every id must exist
    // in the account, since !! throws NullPointerException otherwise.
    fun getLabelsByIds(labelIds: Collection<String>, accountPk: Int): List<MailLabel> {
        val labelsByName = labelsByAccount(accountPk)
            .associateBy { it.label }

        return labelIds
            .map { labelsByName[it]!! }
    }

    // The returned SortedList and its filtered source are views over items, so they follow later
    // changes; the lock only covers building them.
    fun labelsByAccount(accountPk: Int): ObservableList<MailLabel> = synchronized(items) {
        SortedList(
                items
                        .filtered { isInAccount(accountPk, it) },
                MailLabelNameComparator()
        )
    }

    fun getLabel(labelPk: Int): MailLabel? {
        return labelCache.findByPk(labelPk)
    }

    /**
     * Get an existing label, or create it if it is not found and createIfNotFound is set
     */
    fun findOrCreateLabel(accountPk: Int, foldername: String, createIfNotFound: Boolean = false, findOrCreateSystem: Boolean? = false): MailLabel? {
        // Compared by identity, so only the companion instances take this branch; attributes split
        // on spaces, e.g. "\HasNoChildren \Drafts" matches.
        if (foldername === DRAFTS_FOLDER) {
            return labelsByAccount(accountPk)
                    .firstOrNull { it.attributes?.split(" ")?.contains("\\Drafts") ?: false }
        }
        if (foldername === SENT_FOLDER) {
            return labelsByAccount(accountPk)
                    .firstOrNull { it.attributes?.split(" ")?.contains("\\Sent") ?: false }
        }

        // A leading backslash marks a system folder: "\Sent" becomes "Sent" and forces the system
        // lookup; otherwise findOrCreateSystem decides.
        val foundFoldername = if (foldername.startsWith("\\")) {
            foldername.substring(1)
        } else {
            foldername
        }
        val foundSystem = if (foldername.startsWith("\\")) true else findOrCreateSystem

        /*
         * The system folder "Inbox" is looked up as the user folder "INBOX", and "Draft" as "Drafts".
         */
        val (foldername, findOrCreateSystem) = if (foundSystem == true && foundFoldername == "Inbox") {
            "INBOX" to false
        } else if (foundSystem == true && foundFoldername == "Draft") {
            "Drafts" to true
        } else {
            foundFoldername to foundSystem
        }

        // A null findOrCreateSystem leaves labelType null, so the name lookup accepts any type and
        // a created label gets a null type.
        val labelType = findOrCreateSystem?.let { system ->
            if (system) {
                MailLabel.LabelType.SYSTEM
            } else {
                MailLabel.LabelType.USER
            }
        }

        // Serializes calls of this method so two concurrent calls cannot both miss a label and
        // create it twice.
        synchronized(this) {
            // E.g. "\Sent" looks for a label whose attributes contain "\Sent"; "\Draft" is looked
            // up as "\Drafts".
            val result = if (findOrCreateSystem == true) {
                /*
                 * look for a system folder by its attribute
                 */
                labelsByAccount(accountPk)
                        .firstOrNull { it.attributes?.split(" ")?.contains("\\" + foldername) ?: false }
            } else null

            // Reached when no attribute match exists; "inbox" finds a label "INBOX", and the type
            // name must match only when labelType is set.
            val pkFallback = result ?: labelsByAccount(accountPk)
                    .firstOrNull {
                        StringUtils.equalsIgnoreCase(it.label, foldername) && (
                                labelType == null || it.type == labelType.typename
                        )
                    }

            // A created label uses the folder name as both its label id and its display name.
            return pkFallback ?: if (createIfNotFound) {
                MailLabel(accountPk, foldername, foldername, labelType).also {
                    saveLabel(it)
                }
            } else {
                null
            }
        }
    }

    override fun saveAll(objects: List<out MailLabel>) {
        labelCache.saveAll(objects)
    }

    fun saveLabel(label: MailLabel) {
        labelCache.save(label)
    }

    // Exposes the store's shared list, the same one labelsByAccount views and GMailLabelSync
    // edits.
    override val items: ObservableEntityList<MailLabel>
        get() = labelCache.items
}
