/*
 * files starts empty rather than null; nextPageToken is null on the last page.
 */
package com.prilelia.common.json.googledrive;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a Google Drive API v3 file listing (JSON).
 */
public class GoogleDriveFileList {
    public List<GoogleDriveFile> files = new ArrayList<>();
    public String nextPageToken;
}
