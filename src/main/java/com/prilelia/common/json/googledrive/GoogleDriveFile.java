/*
 * Public-field record of one Drive file. The boxed version and size stay null when the reply omits
 * them, while shared defaults to false.
 */
package com.prilelia.common.json.googledrive;

import java.util.List;

/**
 * A Google Drive API v3 file resource (JSON), with the fields the file listing asks for.
 */
public class GoogleDriveFile {
    public String id;
    public String name;
    public String mimeType;
    public String modifiedTime;
    public Long version;
    public Long size;
    public String webContentLink;
    public String webViewLink;
    public String iconLink;
    public List<Permission> permissions;
    public boolean shared;

    /**
     * One sharing grant of the file, given as its type and role strings.
     */
    public static class Permission {
        public String type;
        public String role;
    }
}
