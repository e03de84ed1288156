/*
 * Supplies a duration as a whole number of minutes.
 */
package com.prilelia.desktop.foundation;

/**
 * Supplies a duration in minutes.
 */
public interface DurationProvider {
    int getDuration();
}
