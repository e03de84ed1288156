/*
 * A dated occasion of a person, with a GDate and a type label; null fields are not written.
 */
package com.prilelia.desktop.model.google.contacts;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A dated event of a person, e.g. an anniversary (People API).
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Event {
    public GDate date;
    public String type;
    public String formattedType;
}
