/*
 * Holds the newest version number as text and the link to its news page.
 */
package com.prilelia.desktop.model.json;

/**
 * The update check's answer: the newest version and the page that tells of it (JSON).
 */
public class PrileLiaVersion {
    public String version;
    public String newsurl;
}
