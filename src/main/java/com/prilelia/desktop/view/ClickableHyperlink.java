/*
 * Text node that acts as a hyperlink. A primary press opens the URL, or starts an email for
 * mailto: links. A context menu offers copying the URL. The display text and URL may differ, and
 * the one-argument constructor uses the text for both. copyWithText builds a link with the same
 * URL and context and copies font, fill, style and style classes.
 */
package com.prilelia.desktop.view;

import com.prilelia.desktop.controller.Browser;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.io.IOException;

import javafx.scene.Cursor;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;

/**
 * Hyperlink that opens the browser.
 *
 */
public class ClickableHyperlink extends Text {

	private final String url;
	private final ContextMenu contextMenu;
	private final ViewContext context;

	/**
	 * Cons.
	 * @param text the text for the hyperlink (will be used as the URL also).
	 * @param context context.
	 */
	public ClickableHyperlink(String text, ViewContext context) {
		this(text, text, context);
	}

	/**
	 * Cons.
	 * @param text the text for the hyperlink.
	 * @param url the url.
	 * @param context context.
	 */
	public ClickableHyperlink(String text, String url, ViewContext context) {
		super(text);
		this.context = context;
		this.url = url;
		getStyleClass().add("hyperlink");
		setCursor(Cursor.HAND);
		setOnMousePressed(event -> openLink(event));
		// The press opens the link and the later primary click is consumed too, so neither event
		// reaches parent handlers.
		setOnMouseClicked(event -> consumeClick(event));

		MenuItem copyItem = new MenuItem(this.context.bundle.getString("copy"));
		copyItem.setOnAction(event -> {
			Clipboard clipboard = Clipboard.getSystemClipboard();
			ClipboardContent content = new ClipboardContent();
			String urlToPutInClipboard = url;
			if (url.startsWith("mailto:")) {
				// 7 is the length of "mailto:", so "mailto:name" is copied as "name".
				urlToPutInClipboard = urlToPutInClipboard.substring(7);
			}
			content.putString(urlToPutInClipboard);
			clipboard.setContent(content);
		});
		contextMenu = new ContextMenu(copyItem);
		setOnContextMenuRequested(event -> showContextMenu(event));
	}

	/**
	 * @param text the new text.
	 * @return a copy with a different text.
	 */
	public ClickableHyperlink copyWithText(String text) {
		ClickableHyperlink clickableHyperlink = new ClickableHyperlink(text, url, context);
		clickableHyperlink.setFont(getFont());
		clickableHyperlink.setFill(getFill());
		clickableHyperlink.setStyle(getStyle());
		clickableHyperlink.getStyleClass().setAll(getStyleClass());
		return clickableHyperlink;
	}

	private void consumeClick(MouseEvent event) {
		if (event.getButton() == MouseButton.PRIMARY) {
			event.consume();
		}
	}

	private void openLink(MouseEvent event) {
		if (event.getButton() == MouseButton.PRIMARY) {
			try {
				if (url.startsWith("mailto:")) {
					Browser.createEmail(url.substring(7), context);
				} else {
					// Passes the visible text along with the URL; with the one-argument
					// constructor both are the same.
					Browser.openURL(getText(), url);
				}
			} catch (IOException e1) {
				// An IOException is only printed, and the press is still consumed below.
				e1.printStackTrace();
			}

			event.consume();
		}
	}
	
	
	private void showContextMenu(ContextMenuEvent event) {
		// The menu opens at the pointer's screen position.
		contextMenu.show(this, event.getScreenX(), event.getScreenY());
	}
}
