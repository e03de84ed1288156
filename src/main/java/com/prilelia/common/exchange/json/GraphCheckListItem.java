/*
 * Holds one checklist item with plain getters and setters, keeping Graph's timestamps as unparsed
 * strings and an error when Graph refused it.
 */
package com.prilelia.common.exchange.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A checklist item of a To Do task. The task keeps its items as JSON, so both Jackson generations
 * read and write it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@org.codehaus.jackson.annotate.JsonIgnoreProperties(ignoreUnknown = true)
public class GraphCheckListItem {
    /**
     * ignoreUnknown on the class, given in both Jackson generations, lets Graph send fields that
     * have no member here without failing the read.
     */
    private String id;
    private String displayName;
    /**
     * A primitive, so an item read without isChecked counts as unchecked (false).
     */
    private boolean checked;
    private String createdDateTime;
    private String checkedDateTime;
    /**
     * Set when Graph answered with an error instead of the item.
     */
    private GraphAPIError error;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * The JSON key is isChecked, while bean naming of isChecked()/setChecked would give checked;
     * both Jackson generations get the same name so they agree.
     */
    @JsonProperty("isChecked")
    @org.codehaus.jackson.annotate.JsonProperty("isChecked")
    public boolean isChecked() {
        return checked;
    }

    @JsonProperty("isChecked")
    @org.codehaus.jackson.annotate.JsonProperty("isChecked")
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getCreatedDateTime() {
        return createdDateTime;
    }

    public void setCreatedDateTime(String createdDateTime) {
        this.createdDateTime = createdDateTime;
    }

    public String getCheckedDateTime() {
        return checkedDateTime;
    }

    public void setCheckedDateTime(String checkedDateTime) {
        this.checkedDateTime = checkedDateTime;
    }

    public GraphAPIError getError() {
        return error;
    }

    public void setError(GraphAPIError error) {
        this.error = error;
    }
}
