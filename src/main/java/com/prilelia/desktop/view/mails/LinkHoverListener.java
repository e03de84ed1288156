/*
 * Shows a delayed tooltip with a link's href when the pointer rests over a hyperlink in a WebView.
 * handleEvent walks up from the event target to the nearest a element, marks the shared HoverState
 * active and schedules showTooltip after 1000 ms, keyed on this listener. showTooltip runs on the
 * FX thread and compares the pointer with the position captured when it was scheduled. If the
 * pointer has stayed close, it adds a label box to the WebView's parent pane; otherwise it
 * reschedules itself from the new position while the hover state stays active.
 */
package com.prilelia.desktop.view.mails;

import java.awt.MouseInfo;
import java.awt.Point;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.web.WebView;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.TimerManager;

final class LinkHoverListener implements EventListener {

    private WebView webView;
    private HoverState hoverState;

    LinkHoverListener(HoverState hoverState, WebView webView) {
        this.hoverState = hoverState;
        this.webView = webView;
    }

    @Override
    public final void handleEvent(final Event event) {
        Element hyperLink = (Element) event.getTarget();
        // Climbs parent nodes until an a element is found. Reaching a parent that is not an
        // Element, such as the document, ends the walk with null, so events outside any link do
        // nothing.
        while (hyperLink != null && (!StringUtils.equalsIgnoreCase(hyperLink.getTagName(), "a"))) {
            if (hyperLink.getParentNode() instanceof Element) {
                hyperLink = (Element) hyperLink.getParentNode();
            } else {
                hyperLink = null;
                break;
            }
        }
        if (hyperLink != null) {
            if (StringUtils.equalsIgnoreCase(hyperLink.getTagName(), "a")) {
                String url = hyperLink.getAttribute("href");
                // This screen position is the reference the pointer must stay near when the delay
                // has passed.
                Point point = MouseInfo.getPointerInfo().getLocation();
                hoverState.active = true;
                TimerManager.scheduleKeyedDelayed(this, () -> showTooltip(this, url, point), 1000);
            }
        }
    }

    private void showTooltip(Object caller, String url, Point point) {
        Logger.getGlobal().info("Mouse checkHover hyperlink");
        WebView webViewFinal = webView;
        Platform.runLater(() -> {
            Point point2 = MouseInfo.getPointerInfo().getLocation();
            // A tooltip is built only if the pointer stayed within DialogUtils.distance 15 of
            // where the hover started; otherwise the check repeats later from the new position.
            if (DialogUtils.distance(point, point2) < 15) {
                // Any earlier tooltip is hidden and the hover state cleared before the new box is
                // built.
                if (hoverState.tooltip != null) {
                    hoverState.tooltip.hide();
                }
                hoverState.tooltip = null;
                hoverState.clearTooltip();
                Label tooltip = new Label(url);
                tooltip.getStyleClass().add("mytooltip");
                HBox tooltipBox = new HBox(tooltip);
                tooltipBox.setMouseTransparent(true);
                tooltipBox.setFocusTraversable(false);
                tooltipBox.setManaged(true);
                // Screen coordinates are converted to the parent's local space because the box is
                // added to that parent.
                Point2D coordinates = webViewFinal.getParent().screenToLocal(point2.x, point2.y);
                // The box is positioned with padding. The top edge sits 20 above the pointer. The
                // left edge follows the pointer but is pulled back so the text width plus 20 fits
                // inside the WebView, and both values are floored at 0. For example, pointer x 500
                // in a 600-wide view with 150-wide text gives a left padding of min(500, 430) =
                // 430.
                tooltipBox.setPadding(new Insets(Math.max(0, coordinates.getY() - 20), 0, 0, Math.max(0, Math.min(coordinates.getX(), webViewFinal.getWidth() - DialogUtils.getTextWidth(tooltip.getFont(), tooltip.getText()) - 20))));
                ((Pane) webViewFinal.getParent()).getChildren().add(tooltipBox);
                // The box is kept in the hover state so code holding that state can reach it
                // later.
                hoverState.tooltipBox = tooltipBox;
            } else if (hoverState.active) {
                // mouse still moving: check again from the current position
                TimerManager.scheduleKeyedDelayed(caller, () -> showTooltip(caller, url, point2), 1000);
            }
        });
    }

}
