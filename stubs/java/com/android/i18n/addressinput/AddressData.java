/*
 * Copies the six parts set on the Builder into an AddressData at build(). Each getter returns its
 * part unchanged, or null if it was never set, and no part is checked.
 */
package com.android.i18n.addressinput;

/**
 * Stand-in for libaddressinput's AddressData (com.google.i18n:libaddressinput, not served by a Maven
 * registry): the parts of a postal address, built with {@link Builder}. Only the members the contact
 * editor calls.
 */
public final class AddressData {
    private final String postalCountry;
    private final String address;
    private final String adminArea;
    private final String locality;
    private final String dependentLocality;
    private final String postalCode;

    private AddressData(Builder builder) {
        postalCountry = builder.country;
        address = builder.address;
        adminArea = builder.adminArea;
        locality = builder.locality;
        dependentLocality = builder.dependentLocality;
        postalCode = builder.postalCode;
    }

    public String getPostalCountry() {
        return postalCountry;
    }

    public String getAddress() {
        return address;
    }

    public String getAdministrativeArea() {
        return adminArea;
    }

    public String getLocality() {
        return locality;
    }

    public String getDependentLocality() {
        return dependentLocality;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public static final class Builder {
        private String country;
        private String address;
        private String adminArea;
        private String locality;
        private String dependentLocality;
        private String postalCode;

        public Builder setCountry(String country) {
            this.country = country;
            return this;
        }

        /** The street lines, separated by line breaks. */
        public Builder setAddress(String address) {
            this.address = address;
            return this;
        }

        public Builder setAdminArea(String adminArea) {
            this.adminArea = adminArea;
            return this;
        }

        public Builder setLocality(String locality) {
            this.locality = locality;
            return this;
        }

        public Builder setDependentLocality(String dependentLocality) {
            this.dependentLocality = dependentLocality;
            return this;
        }

        public Builder setPostalCode(String postalCode) {
            this.postalCode = postalCode;
            return this;
        }

        public AddressData build() {
            return new AddressData(this);
        }
    }
}
