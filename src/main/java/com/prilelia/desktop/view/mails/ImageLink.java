package com.prilelia.desktop.view.mails;

import java.net.URI;

import javafx.scene.image.Image;

/**
 * Holds an image together with its URI.
 */
final class ImageLink {
	
	public Image image;
	public URI uri;

	/**
	 * Stores both values exactly as given, with no null checks.
	 */
	public ImageLink(Image image, URI uri) {
	
		this.image = image;        
		this.uri = uri;
	}
}
