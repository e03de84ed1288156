/*
 * Sorts Task2 lists for display. DueDateComparator is the main order and, on equal dates, borrows
 * PriorityComparator's priority step and then AlphabeticalComparator's title order.
 * DueDateReminderComparator and CompletedDueComparator wrap another comparator and decide only
 * their own first key. Every comparator reads dates and titles through the CalendarData it holds,
 * so that object's time zone sets the due times being compared.
 */
package com.prilelia.desktop.network.tasks

import com.prilelia.desktop.model.Task2
import com.prilelia.desktop.persistency.CalendarData
import java.util.Date

/**
 * Orders tasks by due date (with byReminder by their first reminder, else their due date);
 * tasks without a date come last, or first with noDueDateFirst. Equal dates are ordered by
 * priority (with byPriority), then by title.
 */
internal class DueDateComparator(
    private val data: CalendarData,
    private val ascending: Boolean,
    private val byPriority: Boolean,
    private val byReminder: Boolean,
    private val noDueDateFirst: Boolean
) : Comparator<Task2> {

    /**
     * With byReminder the first entry of the task's reminder list is used, read in the program's
     * time zone. With no reminders, or without byReminder, the due date and time is used, which
     * may be null.
     */
    fun dateOf(task: Task2): Date? {
        if (byReminder) {
            val reminders = task.getReminders(data.timeZone, null, false, null)
            if (!reminders.isNullOrEmpty()) {
                return reminders[0]
            }
        }
        return task.getDueDateAndTimeAsDate(data.timeZone)
    }

    override fun compare(o1: Task2, o2: Task2): Int {
        val d1 = dateOf(o1)
        val d2 = dateOf(o2)
        // Null dates are placed before the direction is applied, so dateless tasks stay at the
        // same end in both ascending and descending order. For example, descending with dates A
        // and null gives A first unless noDueDateFirst is set.
        var c = when {
            d1 == null && d2 == null -> 0
            d1 == null -> if (noDueDateFirst) -1 else 1
            d2 == null -> if (noDueDateFirst) 1 else -1
            ascending -> d1.compareTo(d2)
            else -> d2.compareTo(d1)
        }
        // Ties go to priority only when byPriority is set, then always to the title. A result of 0
        // therefore means equal dates, equal priorities and titles that match ignoring case.
        if (c == 0 && byPriority) {
            c = PriorityComparator(data).comparePriority(o1, o2)
        }
        if (c == 0) {
            c = AlphabeticalComparator(data).compare(o1, o2)
        }
        return c
    }
}

/**
 * Tasks with reminders before those without, then as the due date comparator orders them.
 */
internal class DueDateReminderComparator(private val dueDateComparator: DueDateComparator) : Comparator<Task2> {
    override fun compare(o1: Task2, o2: Task2): Int {
        // Negating the flags puts tasks with reminders first, because false compares below true.
        val c = java.lang.Boolean.compare(!o1.isHasReminders, !o2.isHasReminders)
        return if (c != 0) c else dueDateComparator.compare(o1, o2)
    }
}

/**
 * By title without the priority marks, ignoring case.
 */
internal class AlphabeticalComparator(private val data: CalendarData) : Comparator<Task2> {
    override fun compare(o1: Task2, o2: Task2): Int {
        // A null title counts as empty and so sorts first. The true argument makes the comparison
        // ignore case.
        return (o1.getDisplayTitleWithoutPriority(data) ?: "").compareTo(o2.getDisplayTitleWithoutPriority(data) ?: "", true)
    }
}

/**
 * Highest priority (1) first; tasks without priority (0) last; then by title.
 */
internal class PriorityComparator(private val data: CalendarData) : Comparator<Task2> {
    fun comparePriority(o1: Task2, o2: Task2): Int {
        // Priorities of 0 or below become Int.MAX_VALUE, so they rank after every real priority.
        // For example, priorities 3 and 0 compare as 3 against MAX_VALUE, so priority 3 comes
        // first.
        val p1 = if (o1.priority <= 0) Int.MAX_VALUE else o1.priority
        val p2 = if (o2.priority <= 0) Int.MAX_VALUE else o2.priority
        return p1.compareTo(p2)
    }

    override fun compare(o1: Task2, o2: Task2): Int {
        val c = comparePriority(o1, o2)
        return if (c != 0) c else AlphabeticalComparator(data).compare(o1, o2)
    }
}

/**
 * Pending tasks before completed ones; otherwise the order stays.
 */
internal class CompletedComparator(private val data: CalendarData) : Comparator<Task2> {
    override fun compare(o1: Task2, o2: Task2): Int {
        // false compares below true, so pending tasks come first. Tasks in the same state return
        // 0, which keeps their order under a stable sort.
        return java.lang.Boolean.compare(o1.isCompleted, o2.isCompleted)
    }
}

/**
 * Pending tasks before completed ones, each group in the order of the inner comparator.
 */
internal class CompletedDueComparator(private val inner: Comparator<Task2>) : Comparator<Task2> {
    override fun compare(o1: Task2, o2: Task2): Int {
        val c = java.lang.Boolean.compare(o1.isCompleted, o2.isCompleted)
        return if (c != 0) c else inner.compare(o1, o2)
    }
}
