/*
 * Turns a DOM click into a HyperlinkEvent. It finds the nearest href on the clicked element or its
 * ancestors and delivers an ACTIVATED event carrying it to each listener of the hook's dispatcher
 * on a later FX pulse. It also cancels the page's own navigation when the dispatcher's
 * preventDefault is set. Clicks with no href found are ignored.
 */
package com.prilelia.desktop.foundation;

import javafx.application.Platform;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

final class LinkClickListener implements EventListener {

    /**
     * The hook whose dispatcher receives clicked links
     */
    private WebViewLinkHook hook;

    LinkClickListener(WebViewLinkHook hook) {
        this.hook = hook;
    }

    @Override
    public void handleEvent(Event ev) {
        String domEventType = ev.getType();
        if (domEventType.equals("click")) {
            HyperlinkEvent.EventType type = HyperlinkEvent.EventType.ACTIVATED;

            Element eventElement = (Element) ev.getTarget();
            String href = eventElement.getAttribute("href");
            Node parentNode;
            // Climbs while href is null, stopping at the first parent that is not an Element, such
            // as the document node.
            while (href == null && (parentNode = eventElement.getParentNode()) instanceof Element) {
                eventElement = (Element) parentNode;
                href = eventElement.getAttribute("href");
            }
            if (href == null) {
                return;
            }
            final String finalHref =  href;

            Platform.runLater(() -> {
                HyperlinkEvent he = new HyperlinkEvent(hook.dispatcher, type, null, finalHref);

                for (HyperlinkListener listener : hook.dispatcher.listeners) {
                    listener.hyperlinkUpdate(he);
                }
            });

            if (hook.dispatcher.preventDefault) {
                ev.preventDefault();
            }
        }
    }
}
