/*
 * Lists the resource names to add to and to remove from a contact group; a null list is left out
 * of the request body.
 */
package com.prilelia.desktop.model.google.contacts;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Body of contactGroups/{id}/members:modify (People API).
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ModifyContactGroupMembers {
    public java.util.List<String> resourceNamesToAdd;
    public java.util.List<String> resourceNamesToRemove;
}
