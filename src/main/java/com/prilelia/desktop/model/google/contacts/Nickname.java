/*
 * One nickname of a person as plain text; a null value is omitted on write.
 */
package com.prilelia.desktop.model.google.contacts;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A nickname (People API).
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Nickname {
    public String value;
}
