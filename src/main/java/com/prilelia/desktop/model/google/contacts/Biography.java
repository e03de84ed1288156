/*
 * One notes entry of a person, whose null fields are omitted when it is serialized.
 */
package com.prilelia.desktop.model.google.contacts;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A person's notes (People API).
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Biography {
    public String value;
    public String contentType;
}
