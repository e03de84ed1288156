/*
 * Google system group resource names that stay visible in group lists.
 */
package com.prilelia.desktop.network.contacts

object SystemContactGroups {
    fun getSystemGroupResourceNames(): List<String> {
        return listOf("contactGroups/myContacts", "contactGroups/starred")
    }
}
