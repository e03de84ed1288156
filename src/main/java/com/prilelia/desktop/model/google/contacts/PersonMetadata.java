/*
 * A Boolean, so persons without the flag read as null rather than false.
 */
package com.prilelia.desktop.model.google.contacts;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Metadata of a person; deleted is set in incremental sync results.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class PersonMetadata {
    public Boolean deleted;
}
