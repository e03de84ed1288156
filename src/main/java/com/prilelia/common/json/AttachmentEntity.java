/*
 * Public fields only, with no behaviour; any of them may be null.
 */
package com.prilelia.common.json;

/**
 * A file uploaded to Google Drive to be attached: its id, its link and how it is shown.
 */
public class AttachmentEntity {
    public String fileId;
    public String fileUrl;
    public String title;
    public String mimeType;
}
