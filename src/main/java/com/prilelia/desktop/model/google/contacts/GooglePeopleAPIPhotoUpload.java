/*
 * Request body for replacing a contact photo: the image bytes as Base64 text, plus a personFields
 * mask sent along with them.
 */
package com.prilelia.desktop.model.google.contacts;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Body of people/{id}:updateContactPhoto: the photo as Base64 text (People API).
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GooglePeopleAPIPhotoUpload {
    public String photoBytes;
    public String personFields;
}
