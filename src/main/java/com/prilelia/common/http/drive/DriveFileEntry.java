/*
 * Pairs a listed file with the service that listed it, so that a folder entry can list its
 * children and a file entry can fetch its bytes through that same service. Children come back as
 * new entries that share the service.
 */
package com.prilelia.common.http.drive;

import com.prilelia.common.json.googledrive.GoogleDriveFile;
import com.prilelia.desktop.model.ImageCache;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * A file or folder of a Google Drive listing, with the service that listed it.
 */
public final class DriveFileEntry {
    public final GoogleDriveFile file;
    private final DriveFileService service;

    public DriveFileEntry(GoogleDriveFile file, DriveFileService service) {
        this.file = file;
        this.service = service;
    }

    /**
     * The files in this folder that are not in the trash.
     */
    public List<DriveFileEntry> getFiles() throws UnsupportedEncodingException {
        // The query is URL-encoded as UTF-8 here, so listFiles receives it ready for a URL. UTF-8
        // is always supported, so the declared exception is not raised in practice.
        return service.listFiles(null, URLEncoder.encode("'" + file.id + "' in parents and trashed=false", "utf-8"));
    }

    /**
     * Downloads the file's content and hands it to the image cache under the file's download link.
     */
    public byte[] download() {
        byte[] data = service.download(file.id);
        // The cache key is webContentLink, not the id, so lookups of these bytes must use that
        // link.
        ImageCache.getInstance().store(file.webContentLink, data);
        return data;
    }
}
