/*
 * A related person, held only as name text in person, plus a type label.
 */
package com.prilelia.desktop.model.google.contacts;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A related person (People API).
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Relation {
    public String person;
    public String type;
    public String formattedType;
}
