/*
 * Implemented by agenda event rows, which return the event's start time.
 */
package com.prilelia.desktop.view;

import java.util.Date;

/**
 * A row that shows an item at a time.
 */
public interface Timed {

    Date getTime();
}
