/*
 * Follows the load state of the WebView that shows a single message. While images are not allowed,
 * it counts load workers in flight in DialogUtils.pendingWorkers; once images are allowed, the
 * counter is reset to 0. When a load succeeds, it applies the view's render state and adds
 * capture-phase DOM listeners. These enable the context menu only over images and record a
 * right-clicked mailto address in view.hoveredLink. When a new load is scheduled, the menu is
 * turned off and the address cleared.
 */
package com.prilelia.desktop.view.mails;

import java.net.URI;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MouseEvent;

import com.prilelia.desktop.foundation.DialogUtils;

final class WebLoadStateListener implements ChangeListener<Worker.State> {

    private EmailView view;

    WebLoadStateListener(EmailView view) {
        this.view = view;
    }

    @Override
    public final void changed(ObservableValue<? extends Worker.State> value, Worker.State oldState, Worker.State state) {
        if (!view.imagesAllowed) {
            if (state == Worker.State.SCHEDULED) {
                // SCHEDULED adds one pending worker, and each end state (succeeded, cancelled or
                // failed) removes one without going below 0.
                ++DialogUtils.pendingWorkers;
            }
            if (state == Worker.State.SUCCEEDED
                    || state == Worker.State.CANCELLED
                    || state == Worker.State.FAILED) {
                if (DialogUtils.pendingWorkers > 0) {
                    --DialogUtils.pendingWorkers;
                }
            }
        } else {
            DialogUtils.pendingWorkers = 0;
        }


        if (state == Worker.State.SUCCEEDED) {
            view.renderState.apply(view.webViewSingleEmail);

            EventTarget document = (EventTarget) view.webViewSingleEmail.getEngine().getDocument();
            // Walks up from the event target through its parents, enabling the context menu only
            // when the target is an img or lies inside one.
            EventListener mouseOverListener = event -> {
                Node target = (Node) event.getTarget();
                boolean found = false;
                while (target != null) {
                    if ("img".equalsIgnoreCase(target.getNodeName())) {
                        found = true;
                        break;
                    }
                    target = target.getParentNode();
                }
                view.webViewSingleEmail.setContextMenuEnabled(found);
            };

            // All listeners are registered for the capture phase, so they run before handlers on
            // the target's own elements.
            document.addEventListener("mouseover", mouseOverListener, true);
            document.addEventListener("mousemove", mouseOverListener, true);
            document.addEventListener("mousedown", mouseOverListener, true);
            document.addEventListener("contextmenu", mouseOverListener, true);

            EventListener hoverListener = event -> {
                view.hoveredLink = null;

                Node target = (Node) event.getTarget();

                while (target != null) {
                    if (target instanceof Element && "a".equalsIgnoreCase(target.getNodeName())) {
                        String link = ((Element) target).getAttribute("href");
                        if (StringUtils.startsWithIgnoreCase(link, "mailto:")) {
                            try {
                                // The first 7 characters, "mailto:" in any case, are cut and
                                // everything from the first question mark on is dropped, so
                                // "mailto:x?subject=y" leaves "x". URI.create then checks the
                                // rebuilt link and yields its scheme-specific part.
                                String cleanedLink = link.substring(7).split("\\?", 2)[0];
                                view.hoveredLink = URI.create("mailto:" + cleanedLink).getSchemeSpecificPart();
                            } catch (IllegalArgumentException e) {
                                // invalid mailto links are ignored
                            }
                        }
                        // The walk stops at the first a element even when it holds no mailto link,
                        // leaving hoveredLink null.
                        break;
                    } else {
                        target = target.getParentNode();
                    }
                }
            };
            // hoveredLink is refreshed both on a right-button press and on the contextmenu event.
            document.addEventListener("mousedown", event -> {
                // right mouse button
                if (event instanceof MouseEvent && ((MouseEvent) event).getButton() == 2) {
                    hoverListener.handleEvent(event);
                }
            }, true);
            document.addEventListener("contextmenu", hoverListener, true);
            return;
        }
        if (state == Worker.State.SCHEDULED) {
            //Disable context menu:
            view.webViewSingleEmail.setContextMenuEnabled(false);
            // Clearing the address here stops a link from the previous page from outliving the new
            // load.
            view.hoveredLink = null;
        }
    }

}
