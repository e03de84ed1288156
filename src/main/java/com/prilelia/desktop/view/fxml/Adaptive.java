/*
 * Lets HBoxAdaptive switch any child to its short or full label without knowing its class.
 */
package com.prilelia.desktop.view.fxml;

/**
 * A labeled control of an HBoxAdaptive that shows a short label in narrow mode.
 */
interface Adaptive {

    void setNarrow(boolean narrow);
}
