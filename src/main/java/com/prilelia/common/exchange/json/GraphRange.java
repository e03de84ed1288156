/*
 * Holds a recurrence range as plain nullable values with getters and setters. The dates are kept
 * as unparsed text, and nothing here checks that the fields fit the type, such as an end date
 * being present for endDate.
 */
package com.prilelia.common.exchange.json;

/**
 * How long a Graph recurrence lasts: type noEnd, endDate or numbered.
 */
public class GraphRange {
    private String type;
    private String startDate;
    private String endDate;
    /**
     * Boxed Integer, so an absent count stays null instead of turning into 0.
     */
    private Integer numberOfOccurrences;
    private String recurrenceTimeZone;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public Integer getNumberOfOccurrences() {
        return numberOfOccurrences;
    }

    public void setNumberOfOccurrences(Integer numberOfOccurrences) {
        this.numberOfOccurrences = numberOfOccurrences;
    }

    public String getRecurrenceTimeZone() {
        return recurrenceTimeZone;
    }

    public void setRecurrenceTimeZone(String recurrenceTimeZone) {
        this.recurrenceTimeZone = recurrenceTimeZone;
    }
}
