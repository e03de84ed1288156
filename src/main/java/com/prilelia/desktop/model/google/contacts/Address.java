/*
 * Holds one postal address of a People API person; the NON_NULL setting makes Jackson leave null
 * fields out when writing, so only the filled parts are sent.
 */
package com.prilelia.desktop.model.google.contacts;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A postal address (People API).
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Address {
    public String type;
    public String formattedType;
    public FieldMetadata metadata;
    public String formattedValue;
    public String poBox;
    public String streetAddress;
    public String extendedAddress;
    public String city;
    public String region;
    public String postalCode;
    public String country;
    public String countryCode;
}
