/*
 * Wraps the person returned after a photo update, read into the same GooglePeoplePerson type as
 * other person responses.
 */
package com.prilelia.desktop.model.google.contacts;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Response of people/{id}:updateContactPhoto (People API).
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GooglePeopleAPIUploadResultPerson {
    public GooglePeoplePerson person;
}
