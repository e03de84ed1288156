/*
 * Public fields with no logic; unset fields stay null, and the time stays 0.
 */
package com.prilelia.common.json;

/**
 * The quick-add parser server's reading of a free-text event (JSON); startTime is in seconds since
 * 1970, 0 when the text names no time.
 */
public class ParsedQuickAddEvent {
    public String title;
    public String location;
    public long startTime;
}
