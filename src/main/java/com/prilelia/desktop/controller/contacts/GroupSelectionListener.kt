/*
 * Handles a choice from a list of groups by adding that group to the controller's groups and
 * rebuilding the groups section.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.foundation.ChoiceCallback
import com.prilelia.desktop.model.db.ContactGroup

/**
 * Listener for selecting groups in contact edit dialogs.
 */
internal class GroupSelectionListener(
  private val groups: List<ContactGroup>,
  private val controller: ContactEditController
) : ChoiceCallback {
  override fun optionSelected(index: Int) {
    val group = groups[index]
    // Matching by pk skips duplicates. A null groups list or an out-of-range index throws.
    if (controller.groups!!.none { it.pk == group.pk }) {
      controller.groups!!.add(group)
      ContactEditController.recreateGroupsSection(controller)
    }
  }
}
