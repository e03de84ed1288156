/*
 * Pairs a mail attachment with the image shown while it is dragged, and acts as both the
 * attachment source and the DragDropContainer2 that names a task dropped from it.
 */
package com.prilelia.desktop.foundation;

import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.model.db.mails.MailAttachment;

import java.util.ResourceBundle;

import javafx.scene.image.Image;

/**
 * A mail attachment dragged from the mail view, with the image shown while dragging.
 */
public class MailAttachmentDragContainer implements MailAttachmentDrag, DragDropContainer2 {

    /**
     * Both fields are fixed at construction and never checked for null.
     */
    private final MailAttachment attachment;
    private final Image image;

    public MailAttachmentDragContainer(MailAttachment attachment, Image image) {
        this.attachment = attachment;
        this.image = image;
    }

    @Override
    public MailAttachment getAttachment() {
        return attachment;
    }

    public Image getImage() {
        return image;
    }

    /** A task made from the attachment is named after its file. */
    @Override
    public void fillTask(GTasksTask task, ResourceBundle bundle) {
        // The bundle is ignored; the name comes only from findFilename.
        task.setName(attachment.findFilename());
    }
}
