/*
 * Shows the number as given but keeps only plus signs and digits in the link, so "+1 (2) 3-4"
 * opens "tel:+1234".
 */
package com.prilelia.desktop.view;

import com.prilelia.desktop.view.modularlayout.ViewContext;

/**
 * A phone number in a text, opened as a tel: link.
 */
public class PhoneHyperlink extends ClickableHyperlink {

    public PhoneHyperlink(String number, ViewContext context) {
        super(number, "tel:" + number.replaceAll("[^+0-9]", ""), context);
    }
}
