/*
 * One name of a person, both as display strings and split into parts; metadata.primary marks the
 * preferred name when a person has several.
 */
package com.prilelia.desktop.model.google.contacts;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A person's name (People API).
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Name {
    public String displayName;
    public String unstructuredName;
    public String givenName;
    public String middleName;
    public String familyName;
    public String honorificPrefix;
    public String honorificSuffix;
    public FieldMetadata metadata;
}
