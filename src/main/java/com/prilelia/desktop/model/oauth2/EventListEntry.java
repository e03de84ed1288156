/*
 * Reads the conference data of a calendar event. Each entry point gives its type, a URI and label,
 * and whichever codes are needed to join; absent codes stay null.
 */
package com.prilelia.desktop.model.oauth2;

import java.util.List;

/**
 * A Google Calendar API event as the event list returns it (JSON); here the conference data,
 * whose entry points are kept as JSON on the event.
 */
public class EventListEntry {
    public ConferenceData conferenceData;

    public static class ConferenceData {
        public List<EntryPoints> entryPoints;

        /**
         * One way to join the conference: a video link, a phone number with its PIN, ...
         */
        public static class EntryPoints {
            /**
             * Kept as the sent string rather than an enum, so new kinds still read.
             */
            public String entryPointType;
            public String uri;
            public String label;
            public String meetingCode;
            public String accessCode;
            public String passcode;
            public String password;
            public String pin;
        }
    }
}
