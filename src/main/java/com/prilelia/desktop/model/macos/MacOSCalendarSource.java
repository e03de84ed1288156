/*
 * Pairs a calendar source's identifier with its title. toString returns the title, so lists and
 * combo boxes that render items with toString show it.
 */
package com.prilelia.desktop.model.macos;

/**
 * A source (account) of the macOS calendar store that reminder lists belong to.
 */
public class MacOSCalendarSource {
    private final String identifier;
    private final String title;

    public MacOSCalendarSource(String identifier, String title) {
        this.identifier = identifier;
        this.title = title;
    }

    public String getIdentifier() {
        return identifier;
    }

    @Override
    public String toString() {
        return title;
    }
}
