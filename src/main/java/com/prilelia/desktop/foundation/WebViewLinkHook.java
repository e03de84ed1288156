/*
 * Attaches link handling to a WebView after a page loads. As a listener on a worker's state, it
 * logs every new state and, on SUCCEEDED, registers one new LinkClickListener for click events on
 * every a element in the engine's document. That listener reaches the dispatcher through this
 * hook.
 */
package com.prilelia.desktop.foundation;

import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.scene.web.WebView;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.EventTarget;

/**
 * On finished loading, attaches click listeners to the links in a web view.
 */
public final class WebViewLinkHook implements ChangeListener<Worker.State> {
    final HyperlinkDispatcher dispatcher;
    private WebView webView;


    public WebViewLinkHook(HyperlinkDispatcher dispatcher, WebView webView) {
        this.dispatcher = dispatcher;
        this.webView = webView;
    }


    @Override
    public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) {
        Worker.State newState = (Worker.State) newValue;
        Logger.getGlobal().info("newState " + newState.name());
        if (newState == Worker.State.SUCCEEDED) {
            // the page has been loaded - add a click handler to snoop URLs

            LinkClickListener listener = new LinkClickListener(this);

            Document doc = webView.getEngine().getDocument();
            // Only anchors present when loading succeeded get the listener; a elements added
            // afterwards are not covered.
            NodeList nodeList = doc.getElementsByTagName("a");
            for (int i = 0; i < nodeList.getLength(); i++) {
                ((EventTarget) nodeList.item(i)).addEventListener("click", listener, false);
            }
        }
    }
}
