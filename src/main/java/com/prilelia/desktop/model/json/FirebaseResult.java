/*
 * failure is a primitive boolean, so a missing failure key reads as false.
 */
package com.prilelia.desktop.model.json;

/**
 * The push service's answer to a send request (JSON); failure is set when the message was not
 * delivered.
 */
public class FirebaseResult {
    public boolean failure;
    public String error;
}
