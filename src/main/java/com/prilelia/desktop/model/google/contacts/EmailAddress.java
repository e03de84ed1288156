/*
 * One e-mail address of a person with its type label. metadata.primary marks the preferred
 * address, and null fields are left out on write.
 */
package com.prilelia.desktop.model.google.contacts;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * An e-mail address (People API).
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class EmailAddress {
    public String value;
    public String displayName;
    public String type;
    public String formattedType;
    public FieldMetadata metadata;
}
