/*
 * One instant messaging account: the user name, protocol, type label and, in metadata, the primary
 * flag. Null fields are not serialized.
 */
package com.prilelia.desktop.model.google.contacts;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * An instant messaging account (People API).
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ImClient {
    public String username;
    public String protocol;
    public String type;
    public String formattedType;
    public FieldMetadata metadata;
}
