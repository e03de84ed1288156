/*
 * Reads a page of contact groups, each with its name, type, update metadata and, when requested,
 * its member resource names. nextPageToken carries the server's token for the following page.
 */
package com.prilelia.desktop.model.google.contacts;

import java.util.List;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The response of contactGroups (People API).
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GooglePeopleGroupsFeed {
    public List<PeopleContactGroup> contactGroups;
    public String nextPageToken;

    /**
     * A contact group; memberResourceNames is filled when the group is read with maxMembers.
     */
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    public static class PeopleContactGroup {
        public String resourceName;
        public String etag;
        public String name;
        public String formattedName;
        /**
         * Kept as the server's string rather than an enum, so unknown group types still read
         * without error.
         */
        public String groupType;
        public GroupMetadata metadata;
        public List<String> memberResourceNames;
        public Integer memberCount;
    }

    /**
     * deleted is a Boolean, so it stays null when the server omits it.
     */
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    public static class GroupMetadata {
        public String updateTime;
        public Boolean deleted;
    }
}
