/*
 * One organization of a person: its name, domain and symbol, the person's title, department, job
 * description and location there, a type label and metadata.
 */
package com.prilelia.desktop.model.google.contacts;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * An organization the person belongs to (People API).
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Organization {
    public String name;
    public String domain;
    public String type;
    public String formattedType;
    public String department;
    public String jobDescription;
    public String symbol;
    public String title;
    public String location;
    public FieldMetadata metadata;
}
