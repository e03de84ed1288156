/*
 * One web address of a person with its type label and primary flag; nulls are not written.
 */
package com.prilelia.desktop.model.google.contacts;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A web site (People API).
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Url {
    public String value;
    public String type;
    public String formattedType;
    public FieldMetadata metadata;
}
