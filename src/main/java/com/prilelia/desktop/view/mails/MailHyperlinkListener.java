package com.prilelia.desktop.view.mails;

import com.prilelia.desktop.controller.Browser;
import com.prilelia.desktop.controller.MailUtils;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.net.URI;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.commons.lang.StringUtils;

/**
 * Swing hyperlink listener that opens activated links in the system browser or the mail composer.
 */
final class MailHyperlinkListener implements HyperlinkListener {

    private ViewContext modularLayout;
    private EmailView view;

    MailHyperlinkListener(EmailView view, ViewContext modularLayout) {
        this.view = view;
        this.modularLayout = modularLayout;
    }

    @Override
    public final void hyperlinkUpdate(HyperlinkEvent hyperlinkEvent) {
        HyperlinkEvent.EventType type = hyperlinkEvent.getEventType();
        String target = StringUtils.trim(hyperlinkEvent.getDescription());
        if (type.equals(HyperlinkEvent.EventType.ACTIVATED)) {
            // The description is trimmed and its pipes are passed through encodePipes before
            // URI.create. URI.create throws IllegalArgumentException on syntax a URI does not
            // allow; such a link is not opened.
            try {
                Browser.openURLWithSystemBrowserOrMailComposer(URI.create(MailUtils.encodePipes(target)), modularLayout);
            } catch (IllegalArgumentException e) {
                // the link target is not a valid URI, so there is nothing to open
            }
        } else if (type.equals(HyperlinkEvent.EventType.ENTERED)) {
        } else if (type.equals(HyperlinkEvent.EventType.EXITED)) {
        }
    }

}
