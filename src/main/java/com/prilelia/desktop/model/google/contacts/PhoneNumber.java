/*
 * One phone number, both as typed in value and in canonicalForm, with its type label and primary
 * flag.
 */
package com.prilelia.desktop.model.google.contacts;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A phone number (People API).
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class PhoneNumber {
    public String value;
    public String canonicalForm;
    public String type;
    public String formattedType;
    public FieldMetadata metadata;
}
