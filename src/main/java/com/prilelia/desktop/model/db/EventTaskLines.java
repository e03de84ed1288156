/*
 * Reads and writes checklist tasks stored inside an event's free-text comment. containsTasks and
 * parseTasks scan the comment line by line for the two markers. removeTasks strips those lines and
 * keeps the rest of the text. writeTasks rebuilds the comment: it removes the old task lines and
 * appends one line per task, so an edit cycle is parseTasks followed by writeTasks.
 */
package com.prilelia.desktop.model.db;

import com.prilelia.desktop.model.EventTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Event tasks are kept in the event's comment, one line each: "[ ] text" while open and
 * "[x] text" when done.
 */
final class EventTaskLines {

    /**
     * Both markers are four characters long, so parseTasks cuts off whichever one a line has with
     * OPEN.length().
     */
    private static final String OPEN = "[ ] ";
    private static final String DONE = "[x] ";

    private EventTaskLines() {
    }

    private static boolean isTaskLine(String line) {
        return line.startsWith(OPEN) || line.startsWith(DONE);
    }

    static boolean containsTasks(String comment) {
        if (comment == null) {
            return false;
        }
        // The -1 limit keeps trailing empty strings, so every line of the comment is visited,
        // including a blank last one.
        for (String line : comment.split("\n", -1)) {
            if (isTaskLine(line)) {
                return true;
            }
        }
        return false;
    }

    static List<EventTask> parseTasks(String comment) {
        List<EventTask> tasks = new ArrayList<>();
        if (comment != null) {
            for (String line : comment.split("\n", -1)) {
                if (isTaskLine(line)) {
                    EventTask task = new EventTask();
                    task.setDone(line.startsWith(DONE));
                    task.setText(line.substring(OPEN.length()));
                    tasks.add(task);
                }
            }
        }
        return tasks;
    }

    /**
     * The comment without its task lines; null stays null.
     */
    static String removeTasks(String comment) {
        // A comment with no task lines comes back exactly as given, untrimmed.
        if (comment == null || !containsTasks(comment)) {
            return comment;
        }
        StringBuilder sb = new StringBuilder();
        for (String line : comment.split("\n", -1)) {
            if (!isTaskLine(line)) {
                // Kept lines are joined with single newlines; an empty first kept line adds
                // nothing, so leading blank lines collapse.
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(line);
            }
        }
        // The trim drops blank lines left at either end where task lines were removed, e.g.
        // "Notes\n[ ] buy\n" splits into "Notes", "[ ] buy", "" and gives "Notes".
        return sb.toString().trim();
    }

    /**
     * The comment without its old task lines, followed by one line per task.
     */
    static String writeTasks(String comment, List<EventTask> tasks) {
        StringBuilder sb = new StringBuilder(comment == null ? "" : removeTasks(comment));
        if (tasks != null) {
            for (EventTask task : tasks) {
                // Tasks with null or blank text are skipped, so no bare marker line is written.
                if (task.getText() == null || task.getText().trim().isEmpty()) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                // Newlines in the text become spaces, so each task stays on one line and parses
                // back as exactly one task.
                sb.append(task.getDone() ? DONE : OPEN).append(task.getText().replace('\n', ' '));
            }
        }
        // Null comes back only when the comment was null and no task was written; an empty
        // non-null comment stays an empty string.
        return sb.length() == 0 && comment == null ? null : sb.toString();
    }
}
