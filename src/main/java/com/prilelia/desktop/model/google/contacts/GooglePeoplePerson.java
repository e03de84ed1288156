/*
 * Maps a whole People API person read from JSON. Fields the program reads get typed lists, and the
 * rest are List<Object>, which Jackson fills with maps, lists and plain values.
 */
package com.prilelia.desktop.model.google.contacts;

import java.util.List;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A person (contact) of the People API with the fields the sync reads; fields it only checks for
 * presence are kept as raw JSON values.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GooglePeoplePerson {
    /**
     * resourceName identifies the person in later requests, such as the member lists of
     * ModifyContactGroupMembers; etag is the version the server returned.
     */
    public String resourceName;
    public String etag;
    /**
     * metadata.deleted flags a person removed since the last sync.
     */
    public PersonMetadata metadata;
    public List<Name> names;
    public List<Address> addresses;
    public List<Object> ageRanges;
    /**
     * A single string next to the ageRanges list; either one may be null.
     */
    public String ageRange;
    public List<Biography> biographies;
    public List<Birthday> birthdays;
    public List<Object> braggingRights;
    public List<Object> calendarUrls;
    public List<Object> clientData;
    public List<Object> coverPhotos;
    public List<EmailAddress> emailAddresses;
    public List<Event> events;
    public List<Object> externalIds;
    public List<FileAs> fileAses;
    public List<ImClient> imClients;
    public List<Object> interests;
    public List<Object> locales;
    public List<Object> locations;
    public List<Object> memberships;
    public List<Object> miscKeywords;
    public List<Nickname> nicknames;
    public List<Object> occupations;
    public List<Organization> organizations;
    public List<PhoneNumber> phoneNumbers;
    public List<Photo> photos;
    public List<Relation> relations;
    public List<Object> relationshipInterests;
    public List<Object> relationshipStatuses;
    public List<Object> residences;
    public List<Object> taglines;
    public List<UserDefined> userDefined;
    public List<Url> urls;
}
