/*
 * Declares a single method that returns some text.
 */
package com.prilelia.desktop.view;

public interface TextProvider {

    String getText();

}
