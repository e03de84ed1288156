/*
 * Plain getter and setter holder for a Graph recurrence pattern, read by ExchangeCalendarUtils to
 * step dates and to write RRULE lines.
 */
package com.prilelia.common.exchange.json;

import java.util.List;

/**
 * How a Graph recurrence repeats: type daily, weekly, absoluteMonthly, relativeMonthly,
 * absoluteYearly or relativeYearly.
 */
public class GraphPattern {
    private String type;
    /**
     * The utility functions treat null, zero and negative values as 1.
     */
    private Integer interval;
    /**
     * English day names, matched without regard to case.
     */
    private List<String> daysOfWeek;
    /**
     * nextDate assumes sunday when null.
     */
    private String firstDayOfWeek;
    /**
     * "first" to "fourth" or "last"; read only for the relative types.
     */
    private String index;
    /**
     * Read only for absoluteMonthly.
     */
    private Integer dayOfMonth;
    /**
     * Written as BYMONTH for both yearly types.
     */
    private Integer month;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getInterval() {
        return interval;
    }

    public void setInterval(Integer interval) {
        this.interval = interval;
    }

    public List<String> getDaysOfWeek() {
        return daysOfWeek;
    }

    public void setDaysOfWeek(List<String> daysOfWeek) {
        this.daysOfWeek = daysOfWeek;
    }

    public String getFirstDayOfWeek() {
        return firstDayOfWeek;
    }

    public void setFirstDayOfWeek(String firstDayOfWeek) {
        this.firstDayOfWeek = firstDayOfWeek;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public Integer getDayOfMonth() {
        return dayOfMonth;
    }

    public void setDayOfMonth(Integer dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public Integer getMonth() {
        return month;
    }

    public void setMonth(Integer month) {
        this.month = month;
    }
}
