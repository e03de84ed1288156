/*
 * Optional thread id and message id, both null by default.
 */
package com.prilelia.desktop.network.mail

class ThreadRef(val threadId: String? = null, val messageId: String? = null)
