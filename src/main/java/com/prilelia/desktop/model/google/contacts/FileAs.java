/*
 * Holds the text of a person's file-as name; a null value is not written.
 */
package com.prilelia.desktop.model.google.contacts;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The file-as name (People API).
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class FileAs {
    public String value;
}
