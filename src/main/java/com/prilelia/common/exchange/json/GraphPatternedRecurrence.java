/*
 * Holds a recurrence as two parts, a pattern and a range, each set and read through plain
 * accessors; either stays null until set.
 */
package com.prilelia.common.exchange.json;

/**
 * The recurrence of a To Do task or an event: its pattern and its range.
 */
public class GraphPatternedRecurrence {
    private GraphPattern pattern;
    private GraphRange range;

    public GraphPattern getPattern() {
        return pattern;
    }

    public void setPattern(GraphPattern pattern) {
        this.pattern = pattern;
    }

    public GraphRange getRange() {
        return range;
    }

    public void setRange(GraphRange range) {
        this.range = range;
    }
}
