/*
 * One photo URL of a person. The JSON key default is a Java keyword, so JsonProperty maps it to
 * isDefault.
 */
package com.prilelia.desktop.model.google.contacts;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A photo of a person (People API); isDefault marks the generated placeholder.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Photo {
    public String url;
    @JsonProperty("default")
    public Boolean isDefault;
}
