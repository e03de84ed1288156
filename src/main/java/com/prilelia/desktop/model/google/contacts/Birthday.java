/*
 * A birthday as a structured GDate, as free text, or as both, each part independent.
 */
package com.prilelia.desktop.model.google.contacts;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A birthday (People API).
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Birthday {
    public GDate date;
    public String text;
}
