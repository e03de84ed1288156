package com.prilelia.desktop.view.agenda;

/**
 * Header texts of an agenda day.
 */
public final class DayHeader {

    /**
     * Primary header text.
     */
    public String title;

    /**
     * Secondary header text, may be null.
     */
    public String subtitle;

    /**
     * The fields stay public and mutable after construction. Subtitle may be null.
     */
    public DayHeader(final String title, final String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }
}
