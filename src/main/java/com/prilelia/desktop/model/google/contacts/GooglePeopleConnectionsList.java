/*
 * One page of a person's connections, with the total count; nextPageToken and nextSyncToken carry
 * the server's tokens for the following page and for later syncs.
 */
package com.prilelia.desktop.model.google.contacts;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A page of people/me/connections (People API).
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GooglePeopleConnectionsList {
    public java.util.List<GooglePeoplePerson> connections;
    public String nextPageToken;
    public String nextSyncToken;
    public Integer totalPeople;
}
