/*
 * The index is the position of the option in the list the dialog was given.
 */
package com.prilelia.desktop.foundation;

/**
 * Receives the index of the option the user picked.
 */
public interface ChoiceCallback {
    void optionSelected(int index);
}
