/*
 * Shows an attachment's title as a link-styled label and, when an icon link is set, its icon. A
 * click opens the attachment's file URL in the system browser. labelName and imageViewImage must
 * already be set when super(bundle) returns, since the constructor uses them right after.
 */
package com.prilelia.desktop.view;

import com.prilelia.desktop.controller.Browser;
import com.prilelia.desktop.foundation.WindowStateHelper;
import com.prilelia.desktop.model.db.Attachment;
import com.prilelia.desktop.view.custom.BasePane;

import java.net.URI;
import java.util.ResourceBundle;

import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.apache.commons.lang.StringUtils;

/**
 * A row for attachments.
 *
 */
public class AttachmentRow extends BasePane {
	public Label labelName;

	public ImageView imageViewImage;

	private final Attachment attachment;

	/**
	 * Creates a new attachment row.
	 * @param attachment the attachment.
	 * @param bundle resources.
	 */
	public AttachmentRow(Attachment attachment, ResourceBundle bundle) {
		super(bundle);
		this.attachment = attachment;
		
		this.labelName.setText(attachment.getTitle());
		WindowStateHelper.styleAsLink(this.labelName);
		this.labelName.getStyleClass().add("hyperlink");
				
		// A blank icon link leaves the image view empty instead of building an Image from it.
		if (!StringUtils.isBlank(attachment.getIconLink())) {
			this.imageViewImage.setImage(new Image(attachment.getIconLink()));
		}

		// Any failure, such as a URL string that URI.create rejects, is only printed.
		setOnMouseClicked(event -> {
            try {
                Browser.openURLWithSystemBrowser(URI.create(attachment.getFileUrl()));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        });
	}

	@Override
	public final String getXMLFilename() {
		return "/com/prilelia/desktop/controller/attachment.fxml";
	}

	public Attachment getAttachment() {
		return this.attachment;
	}
	
}
