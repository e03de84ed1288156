/*
 * A Boolean rather than a boolean, so an absent flag stays null and is left out when serialized.
 */
package com.prilelia.desktop.model.google.contacts;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Metadata of a People API field (primary marks the preferred entry).
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class FieldMetadata {
    public Boolean primary;
}
