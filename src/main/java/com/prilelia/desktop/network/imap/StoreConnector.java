/*
 * Callback for one connection attempt, told whether certificate checks should be skipped.
 */
package com.prilelia.desktop.network.imap;

import java.security.GeneralSecurityException;

import javax.mail.MessagingException;

/**
 * Store connector function.
 */
public interface StoreConnector {

    void storeConnect(boolean trustAllHosts) throws MessagingException, GeneralSecurityException;

}
