/*
 * Opens links, attachments, mail addresses and map searches, either in an in-app JavaFX web window
 * loaded from browser.fxml or in the operating system's browser. The static entry points choose
 * the target: openURL reads the genopenlinks property, the mail methods use the built-in composer
 * when at least one account and one label are loaded, and openLocation picks a map service from
 * detailopenlocation. openURLWithSystemBrowser is the shared fallback, and it falls back to the
 * in-app window when the system launch throws. Each window gets its own controller instance, which
 * setupView wires up after the FXML load.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.model.db.Attachment;
import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.model.db.mails.MailAccount;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.SceneStyler;
import com.prilelia.desktop.foundation.StringFormatter;
import com.prilelia.desktop.network.mail.MailManager;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.mails.MailComposeLauncher;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.awt.Desktop;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.http.client.utils.URIBuilder;

import unnamed.StageWindow;

public class Browser implements Initializable {
	@SuppressWarnings("unused")
	public TextField textFieldURL;
	/**
	 * Injected from browser.fxml; its engine's history drives the back and forward buttons and the
	 * URL field.
	 */
	public WebView webview;
	@SuppressWarnings("unused")
	public ProgressBar progressIndicator;
	public Button buttonBack;
	public Button buttonForward;
	@SuppressWarnings("unused")
	public BorderPane rootpane;

	@SuppressWarnings("unused")
	public StackPane stackPaneLoading;

	public static void openAttachment(Attachment attachment, ViewContext viewContext, final Event event) {
		if (attachment.getFileUrl().startsWith("exchange://")) {
			DialogUtils.openDialog(attachment.title, "/com/prilelia/desktop/controller/exchangeattachmentdownload.fxml",
					viewContext, (ExchangeAttachmentDownloadController controller) -> controller.setParameters(attachment, event), false);
		} else {
			URI uri = URI.create(attachment.getFileUrl());
			if (isWebUri(uri)) {
				openURLWithSystemBrowser(uri);
			} else {
				try {
					openURL(attachment.title, uri.toString(), null);
				} catch (IOException e) {
					e.printStackTrace();
					DialogUtils.showError(e);
				}
			}
		}
	}

	private static boolean isWebUri(URI uri) {
		String scheme = uri.getScheme();
		return scheme == null || "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
	}

	/**
	 * The system browser is used when genopenlinks is nonzero or the URL is not http/https, for
	 * example mailto: or file:; otherwise the in-app window opens.
	 */
	public static void openURL(String title, String url) throws IOException {
		if (PropertyUtils.getIntegerProperty("genopenlinks", 0) != 0 || (!url.trim().toLowerCase().startsWith("http://")
				&& !url.trim().toLowerCase().startsWith("https://"))) {
			try {
				openURLWithSystemBrowser(URI.create(url));
			} catch (Exception ex) {
				ex.printStackTrace();
				openURL(title, url, null);
			}
		} else {
			openURL(title, url, null);
		}
	}

	/**
	 * Each call builds a new decorated window, and a non-null height sets the root pane's
	 * preferred height.
	 */
	public static Stage openURL(String title, String url, Integer height) throws IOException {
		FXMLLoader loader = new FXMLLoader(Browser.class.getResource("browser.fxml"));
		Stage stage = new Stage(StageStyle.DECORATED);
		stage.setTitle(title);
		Pane root = loader.load();

		Scene scene = createScene(root);
		stage.setScene(scene);
		// getController returns the injected instance only after loader.load() has run, so the
		// load must come first.
		Browser conroller = loader.getController();
		conroller.setupView(url, null, stage, true, height);
		// When the window is hidden, its page is replaced with empty content so the closed window
		// no longer keeps the loaded page.
		stage.setOnHidden((event) -> conroller.webview.getEngine().loadContent(""));
		stage.show();
		return stage;
	}

	/**
	 * Same window as openURL, but it shows an HTML string. updateTitle is false, so the given
	 * title stays and the URL field is left empty.
	 */
	public static Stage openContent(String title, String html) throws IOException {
		FXMLLoader loader = new FXMLLoader(Browser.class.getResource("browser.fxml"));
		Stage stage = new Stage(StageStyle.DECORATED);
		stage.setTitle(title);
		Pane root = loader.load();

		Scene scene = createScene(root);
		stage.setScene(scene);
		Browser conroller = loader.getController();
		conroller.setupView(null, html, stage, false, null);
		stage.setOnHidden((event) -> conroller.webview.getEngine().loadContent(""));
		stage.show();
		return stage;
	}

	private static Scene createScene(Pane root) {
		Scene scene = new Scene(root);

		if (SceneStyler.isModernTheme()) {
			DialogUtils.styleScene(scene);
		}

		return scene;
	}

	/**
	 * Must run after FXML injection, because it binds the injected controls to this window's web
	 * engine.
	 */
	private void setupView(String url, String content, Stage stage, boolean updateTitle, Integer height) {
		DialogUtils.configureWebView(this.webview);

		if (SceneStyler.isModernTheme()) {
			buttonBack.setText(null);
			// In the modern theme, the text labels are replaced by icons drawn from SVG path data.
			buttonBack.setGraphic(StageWindow.createModernIcon("M15 18l-6-6 6-6", 18));
			buttonForward.setText(null);
			buttonForward.setGraphic(StageWindow.createModernIcon("M9 18l6-6-6-6", 18));
			buttonBack.getStyleClass().add("edit-icon-button");
			buttonForward.getStyleClass().add("edit-icon-button");
			textFieldURL.setMinHeight(32);
			textFieldURL.setPrefHeight(32);
		}

		if (url != null) {
			loadUrl(url);
		} else {
			loadHtml(content);
		}
		progressIndicator.progressProperty()
				.bind(webview.getEngine().getLoadWorker().progressProperty());
		// The bar hides once progress reaches 1. It stays visible while progress is indeterminate
		// (-1), since -1 < 1.
		progressIndicator.visibleProperty().bind(progressIndicator.progressProperty().lessThan(1));
		// Back is disabled while the history sits at its first entry (index 0).
		buttonBack.disableProperty().bind(
				webview.getEngine().getHistory().currentIndexProperty().isEqualTo(0));
		// Forward starts disabled; the listener below re-evaluates it on every history move.
		buttonForward.setDisable(true);
		if (height != null) {
			rootpane.setPrefHeight(height);
		}

		webview.getEngine().getHistory().currentIndexProperty()
				.addListener((arg0, arg1, arg2) -> {
					// Forward stays enabled while the current index is before the last entry. For
					// example, with 3 entries, index 1 gives 1 >= 2, which is false, so the button
					// is enabled; index 2 disables it.
					buttonForward.setDisable(arg2.intValue() >= webview.getEngine().getHistory().getEntries()
							.size() - 1);
					// The URL field follows the history, so clicking links inside the page updates
					// it too.
					textFieldURL.setText(webview.getEngine().getHistory().getEntries().get(arg2.intValue()).getUrl());
				});

		if (updateTitle) {
			// Once the title is bound, calling stage.setTitle would throw, so later title changes
			// must go through the page.
			stage.titleProperty().bind(webview.getEngine().titleProperty());
		}

		HBox.setHgrow(textFieldURL, Priority.ALWAYS);
	}

	/**
	 * Navigates through the page's own history.back(); the index listener in setupView then
	 * updates the buttons and the URL field.
	 */
	public void onBack(ActionEvent event) {
		Platform.runLater(() -> webview.getEngine().executeScript("history.back()"));
	}

	public void onForward(ActionEvent event) {
		Platform.runLater(() -> webview.getEngine().executeScript("history.forward()"));
	}

	public void onLoad(ActionEvent event) {
		loadUrl(textFieldURL.getText());
	}

	private void loadUrl(String url) {
		if (!url.contains("://")) {
			url = "http://" + url;
		}
		textFieldURL.setText(url);
		webview.getEngine().load(url);
	}

	private void loadHtml(String html) {
		textFieldURL.setText("");
		webview.getEngine().loadContent(html);
	}

	/**
	 * Hands the field text to the system browser; text that is not a valid URI, such as text with
	 * spaces, makes URI.create throw.
	 */
	public void onBrowser(ActionEvent event) {
		openURLWithSystemBrowser(URI.create(textFieldURL.getText()));
	}

	/**
	 * The built-in composer always uses the first loaded account. Without an account and a label,
	 * a mailto: URI carrying only the bare address goes to the system.
	 */
	public static void createEmail(String mailtoRecipient, ViewContext viewContext) {
		if (MailManager.getStore().getAccounts().getItems().size() > 0 && MailManager.getStore().getLabels().getItems().size() > 0) {
			final MailAccount mainMailAccount = MailManager.getStore().getAccounts().getItems().get(0);
			MailComposeLauncher.instance.composeNew(mainMailAccount.pk, viewContext, mailtoRecipient, null, null);
			return;
		}

		openURLWithSystemBrowser(URI.create("mailto:" + extractEmailAddress(mailtoRecipient)));
	}

	public static void createEmail(String recipient, String subject, String body, ViewContext viewContext) {
		if (MailManager.getStore().getAccounts().getItems().size() > 0 && MailManager.getStore().getLabels().getItems().size() > 0) {
			final MailAccount mainMailAccount = MailManager.getStore().getAccounts().getItems().get(0);
			// A null body becomes an empty string, and newlines become <br/> because the composer
			// receives HTML.
			MailComposeLauncher.instance.composeNew(mainMailAccount.pk, viewContext, recipient, subject, StringUtils.defaultString(body).replace("\n", "<br/>"));
			return;
		}

		try {
			// URIBuilder form-encodes spaces as "+", which mailto does not decode, so "Hi there"
			// goes from subject=Hi+there to subject=Hi%20there. A literal plus was already encoded
			// as %2B, so the replacement leaves it alone.
			URI uri = URI.create("mailto:" + extractEmailAddress(recipient) + new URIBuilder().addParameter("subject", StringUtils.defaultString(subject))
					.addParameter("body", StringUtils.defaultString(body)).build().toString().replace("+", "%20"));
			openURLWithSystemBrowser(uri);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first parsed address, which drops any display name. It returns the raw input
	 * when parsing fails or yields no address.
	 */
	private static String extractEmailAddress(String mailtoRecipient) {
		try {
			InternetAddress[] address;
			if ((address = InternetAddress.parse(mailtoRecipient)).length > 0) {
				return address[0].getAddress();
			}
		} catch (AddressException e) {
			e.printStackTrace();
		}

		return mailtoRecipient;
	}

	/**
	 * For mailto, the recipient is the text before '?', and subject and body come from the query.
	 * Other schemes, or a setup with no account or no label, go to the system browser.
	 */
	public static void openURLWithSystemBrowserOrMailComposer(URI url, ViewContext viewContext) {
		if (StringUtils.equals("mailto", url.getScheme()) &&
				MailManager.getStore().getAccounts().getItems().size() > 0 &&
				MailManager.getStore().getLabels().getItems().size() > 0) {
			final MailAccount mainMailAccount = MailManager.getStore().getAccounts().getItems().get(0);
			Map<String, String> parameters = null;
			try {
				parameters = StringFormatter.parseQueryString(URI.create("http://" + url.getRawSchemeSpecificPart()).getRawQuery());
				MailComposeLauncher.instance.composeNew(mainMailAccount.pk, viewContext,
						StringUtils.substringBefore(url.getSchemeSpecificPart(), "?"),
						parameters.get("subject"),
						StringUtils.defaultString(parameters.get("body")).replace("\n", "<br/>"));
				return;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		openURLWithSystemBrowser(url);
	}

	/**
	 * The launch is deferred to the JavaFX thread, so callers never see its exceptions. Any
	 * Throwable there opens the URL in the in-app window instead, and if that also fails an error
	 * dialog is shown.
	 */
	public static void openURLWithSystemBrowser(URI url) {
		if (url.getScheme() == null) {
			url = URI.create("http://" + url.toString());
		}

		final URI finalurl = url;
		Platform.runLater(() -> {
			try {
				if (SystemUtils.IS_OS_LINUX) {
					// prefer xdg-open when it is installed
					java.lang.Process process = Runtime.getRuntime().exec(new String[]{"which", "xdg-open"});
					// Reading one byte of which's output tells whether xdg-open was found (-1
					// means no output). xdg-open is then started without waiting for it.
					if (process.getInputStream().read() != -1) {
						Runtime.getRuntime().exec(new String[]{"xdg-open", finalurl.toString()});
						return;
					} else {
						Desktop.getDesktop().browse(finalurl);
						return;
					}
				}
				Desktop.getDesktop().browse(finalurl);
			} catch (Throwable es) {
				es.printStackTrace();
				try {
					openURL(finalurl.toString(), finalurl.toString(), null);
				} catch (IOException e) {
					e.printStackTrace();
					DialogUtils.showError(e);
				}
			}
		});
	}

	/**
	 * Percent-encodes the UTF-8 bytes one at a time. Letters, digits and unlisted ASCII
	 * punctuation stay unchanged, and a space becomes %20 rather than "+".
	 */
	public static String encode(String url) {
		StringBuilder encodedURL = new StringBuilder();
		for (byte urlByte : url.getBytes(StandardCharsets.UTF_8)) {
			// Non-ASCII characters (as UTF-8 bytes) and the listed reserved ones become % plus two hex digits:
			// space (32) gives "%20", "/" (47) gives "%2F".
			if (urlByte > 128 || urlByte < 0 || " %$&+,/:;=?@<>#%".indexOf(urlByte) >= 0) {
				encodedURL.append('%');
				// Masking with 0xFF turns a negative byte into 0-255. For example, 0xC3 (195)
				// gives 195/16=12 → 'C' and 195%16=3 → '3', so "%C3".
				encodedURL.append(toHexDigit((urlByte & 0xFF) / 16));
				encodedURL.append(toHexDigit((urlByte & 0xFF) % 16));
			} else {
				encodedURL.append((char) urlByte);
			}
		}
		return encodedURL.toString();
	}

	/**
	 * Maps 0-9 to '0'-'9' and 10-15 to 'A'-'F'; for example, 15 → 'A'+5 = 'F'.
	 */
	private static char toHexDigit(int digit) {
		//noinspection DuplicateExpressions
		return (char) (digit < 10 ? '0' + digit : 'A' + digit - 10);
	}

	public static void openLocation(String location) {
		int detailOpenLocation = PropertyUtils.getIntegerProperty("detailopenlocation", 0);
		// 1 selects OpenStreetMap and 2 selects Bing; any other value, including the unset default
		// 0, selects Google.
		switch (detailOpenLocation) {
		case 1:
			openLocationOpenStreetMap(location);
			break;
		case 2:
			openLocationBingMaps(location);
			break;
		default:
			openLocationGoogle(location);
			break;
		}
	}

	public static void openLocationNavigation(String location) {
		int detailOpenLocation = PropertyUtils.getIntegerProperty("detailopenlocation", 0);
		// Same mapping as openLocation, but it opens directions to the location instead of a
		// search.
		switch (detailOpenLocation) {
		case 1:
			openLocationOpenStreetMapNavigation(location);
			break;
		case 2:
			openLocationBingMapsNavigation(location);
			break;
		default:
			openLocationGoogleNavigation(location);
			break;
		}
	}

	/**
	 * Each map helper URL-encodes the location into one query parameter of the service's page and
	 * hands it to the system browser. An encoding failure is only printed, and nothing opens.
	 */
	public static void openLocationGoogle(String location) {
		try {
			openURLWithSystemBrowser(
					URI.create("http://maps.google.com?q=" + StringFormatter.urlEncode(location)));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public static void openLocationGoogleNavigation(String location) {
		try {
			openURLWithSystemBrowser(
					URI.create("http://maps.google.com?daddr=" + StringFormatter.urlEncode(location)));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public static void openLocationOpenStreetMap(String location) {
		try {
			openURLWithSystemBrowser(URI
					.create("https://www.openstreetmap.org/search?query=" + StringFormatter.urlEncode(location)));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public static void openLocationOpenStreetMapNavigation(String location) {
		try {
			openURLWithSystemBrowser(URI.create("https://www.openstreetmap.org/directions?to="
					+ StringFormatter.urlEncode(location)));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public static void openLocationBingMaps(String location) {
		try {
			openURLWithSystemBrowser(
					URI.create("https://www.bing.com/maps?where1=" + StringFormatter.urlEncode(location)));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public static void openLocationBingMapsNavigation(String location) {
		try {
			openURLWithSystemBrowser(
					URI.create("https://bing.com/maps/default.aspx?rtp=~adr." + StringFormatter.urlEncode(location)));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

}
