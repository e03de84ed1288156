/*
 * One free key/value pair that the user added to a contact; null parts are omitted.
 */
package com.prilelia.desktop.model.google.contacts;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A user-defined key/value field (People API).
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class UserDefined {
    public String key;
    public String value;
}
