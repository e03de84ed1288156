package com.prilelia.desktop.persistency.toodledo

/**
 * The Toodledo account of the signed-in user.
 */
class AccountInfo(val userid: String?, val alias: String?, val email: String?)
