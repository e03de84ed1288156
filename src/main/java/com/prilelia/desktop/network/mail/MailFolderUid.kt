/*
 * Pairs a folder name with a message UID inside it.
 */
package com.prilelia.desktop.network.mail

class MailFolderUid(val foldername: String, val uid: Long) {
}
