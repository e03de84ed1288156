package com.prilelia.desktop.foundation;

import javafx.scene.control.ComboBox;

/*
* Callback for an initialization of something like a combo box.
 */
interface ComboBoxConfigurer {

    /**
     * Receives a raw-typed combo box to configure, so its items are untyped.
     */
    void configureComboBox(ComboBox comboBox);

}
