/*
 * One method words the offer for the entered text; the other creates the entry, given the view the
 * text came from.
 */
package com.prilelia.desktop.view;

import javafx.scene.Node;

/**
 * Offers to create a new entry from the text typed into a chooser.
 */
public interface CreateChoiceHandler {

    String formatCreateLabelPrompt(String enteredText);

    void createLabel(String label, Node view);
}
