/*
 * Subclass of Contact built from a display name alone, which it passes to Contact's constructor.
 */
package com.prilelia.desktop.model.db;

/**
 * Stands for a linked name or address that matches no stored contact.
 */
public class MissingContact extends Contact {

    public MissingContact(String displayName) {
        super(displayName);
    }
}
