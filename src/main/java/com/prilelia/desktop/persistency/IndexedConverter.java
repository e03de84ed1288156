/*
 * Two-way conversion: idOf gives the stored int for an item, labelById gives the item for an int.
 */
package com.prilelia.desktop.persistency;

/**
 * Maps combo box items to the int stored in a setting and back.
 */
public interface IndexedConverter {
    int idOf(Object obj);

    Object labelById(int pk);
}
