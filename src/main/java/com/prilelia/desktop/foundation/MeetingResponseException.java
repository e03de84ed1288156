/*
 * An unchecked exception carrying only a message about a meeting change that failed.
 */
package com.prilelia.desktop.foundation;

/**
 * A change of a meeting could not be made, e.g. no single occurrence can be split off the series.
 */
public class MeetingResponseException extends RuntimeException {
    public MeetingResponseException(String message) {
        super(message);
    }
}
