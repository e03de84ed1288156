/*
 * Sorts and filters task lists in place for a chosen view type, and lists the localized
 * sort-option labels. It also writes a task's recurrence as a bracketed text tag, and as an
 * instance styles JavaFX Text with an optional face, HTML-style size and color. sortTasks always
 * sorts first and filters afterwards. The hierarchical view types skip sorting and keep completed
 * tasks that are ancestors of pending ones.
 */
package com.prilelia.desktop.network.tasks

import com.prilelia.desktop.persistency.DateFormats
import com.prilelia.desktop.foundation.TextStyle2
import com.prilelia.desktop.foundation.toPaint
import com.prilelia.desktop.model.RecurrenceFreqType
import com.prilelia.desktop.model.Task2
import com.prilelia.desktop.model.db.ParsedRecurrence
import com.prilelia.desktop.persistency.CalendarData

import java.util.HashMap
import java.util.HashSet
import java.util.ResourceBundle

import javafx.scene.text.Font
import javafx.scene.text.Text

/**
 * Each constructor value is optional; a null value leaves that property of the styled Text as it
 * was.
 */
class TaskUtils(private val fontFace: String?, private val fontSizeHTML: String?, private val color: Int?) : TextStyle2 {



    enum class ViewType {
        SORT_DUEDATE, SORT_DUEDATE_REVERSE, SORT_DUEDATE_REMINDER, SORT_DUEDATE_REMINDER_PRIORITY, SORT_ALPHABETICALLY, SORT_PRIORITY, SORT_COMPLETED, SORT_COMPLETED_DUE, SORT_COMPLETED_NODUEDATE, SORT_COMPLETED_DUE_REVERSE, SORT_COMPLETED_DUE_PRIORITY, SORT_COMPLETED_DUE_REVERSE_PRIORITY, SORT_COMPLETED_DUEDATE_REMINDER, EDIT_REORDER, EDIT_REORDER_FLEXIBLE, VIEW, SORT_PRIORITY_DUE;

        /**
         * The modes that keep the lists' own order show subtasks indented under their parents.
         */
        val isIndentTasks: Boolean
            get() = this == EDIT_REORDER || this == EDIT_REORDER_FLEXIBLE || this == VIEW
    }

    /**
     * When only the face is set, the current size is kept; when only the size is set, the current
     * family is kept. With neither, the font is untouched.
     */
    override fun applyStyle(text: Text) {
        color?.let {
            text.fill = it.toPaint()
        }
        if (fontFace != null && fontSizeHTML != null) {
            text.font = Font.font(fontFace, parseFontSize(fontSizeHTML))
        } else if (fontFace != null) {
            text.font = Font.font(fontFace, text.font.size)
        } else if (fontSizeHTML != null) {
            text.font = Font.font(text.font.family, parseFontSize(fontSizeHTML))
        }
    }

    /**
     * Sizes map linearly as n*3+3, so "1" gives 6.0, "3" gives 12.0 and "7" gives 24.0; any text
     * that fails to parse as an integer, such as a blank string, yields 12.0.
     */
    private fun parseFontSize(s: String) = try {
        s.toInt() * 3.0 + 3.0
    } catch (e: Exception) {
        12.0
    }



    companion object {

        /**
         * The list is changed in place: the chosen comparator sorts it, then completed tasks and
         * tasks due after today are removed if the flags ask. Removal keeps the sorted order of
         * the remaining tasks.
         */
        @JvmStatic
        fun sortTasks(list: MutableList<Task2>, type: ViewType, data: CalendarData, filterCompleted: Boolean, filterAfterToday: Boolean) {
            when (type) {
                ViewType.SORT_DUEDATE, ViewType.SORT_DUEDATE_REVERSE, ViewType.SORT_DUEDATE_REMINDER, ViewType.SORT_DUEDATE_REMINDER_PRIORITY -> {
                    // The comparator flags come from the type case by case; for example,
                    // SORT_DUEDATE_REMINDER_PRIORITY passes true, true, true, false and
                    // SORT_DUEDATE_REVERSE passes false, false, false, false.
                    val comparator = DueDateComparator(data, type != ViewType.SORT_DUEDATE_REVERSE, type == ViewType.SORT_DUEDATE_REMINDER_PRIORITY, type == ViewType.SORT_DUEDATE_REMINDER || type == ViewType.SORT_DUEDATE_REMINDER_PRIORITY, type == ViewType.SORT_COMPLETED_NODUEDATE)
                    // Only the reminder variants wrap the due-date comparator. The plain and
                    // reverse types sort with it directly.
                    if (type == ViewType.SORT_DUEDATE_REMINDER || type == ViewType.SORT_DUEDATE_REMINDER_PRIORITY) {
                        list.sortWith(DueDateReminderComparator(comparator))
                    } else {
                        list.sortWith(comparator)
                    }
                    if (filterCompleted) {
                        removeCompleted(list)
                    }
                    if (filterAfterToday) {
                        removeDueAfter(list, data)
                    }
                }

                // These types keep the list's own order, and completed tasks survive filtering
                // when they are ancestors of a pending task in the list. For example, a completed
                // parent of a pending child stays, while a completed parent whose children are all
                // completed is removed with them.
                ViewType.EDIT_REORDER, ViewType.EDIT_REORDER_FLEXIBLE, ViewType.VIEW -> {
                    if (filterCompleted) {
                        // Tasks are indexed by pk for the parent walk; if two tasks share a pk,
                        // the later one wins.
                        val taskMap = HashMap<Int, Task2>()
                        list.forEach {
                            taskMap[it.pk] = it
                        }
                        val taskIdsToPreserve = HashSet<Int>()
                        // collect the ids of all ancestors of tasks that are not completed
                        list.forEach {
                            if (!it.isCompleted) {
                                // A parentId of 0 ends the walk, and so does a parent that is not
                                // in the list.
                                var parentId = it.parentId
                                // The seen set is per task, so a cycle such as 5 to 7 to 5 stops
                                // after visiting each parent once.
                                val parentIdsSeen = HashSet<Int>()

                                while(parentId != 0) {
                                    val parentTask = taskMap[parentId] ?: break
                                    // when there are a circular references
                                    if (!parentIdsSeen.add(parentId)) break
                                    taskIdsToPreserve.add(parentId)
                                    parentId = parentTask.parentId
                                }
                            }
                        }
                        // Removing through the iterator avoids skipping elements as indices shift.
                        val iter = list.listIterator()
                        while(iter.hasNext()) {
                            val task = iter.next()
                            if (task.isCompleted && !taskIdsToPreserve.contains(task.pk)) {
                                iter.remove()
                            }
                        }
                    }
                    // The due-date filter runs on the unsorted list and looks at each task on its
                    // own, without regard to parents.
                    if (filterAfterToday) {
                        removeDueAfter(list, data)
                    }
                }


                ViewType.SORT_ALPHABETICALLY -> {
                    list.sortWith(AlphabeticalComparator(data))
                    if (filterCompleted) {
                        removeCompleted(list)
                    }
                    if (filterAfterToday) {
                        removeDueAfter(list, data)
                    }
                }

                // comparePriority decides first, and thenComparing falls back to a forward
                // due-date comparator (flags true, false, false, false) only when two tasks tie on
                // priority. CompletedDueComparator wraps the whole chain.
                ViewType.SORT_PRIORITY_DUE -> {
                    val byPriority = Comparator<Task2> { o1, o2 -> PriorityComparator(data).comparePriority(o1, o2) }
                    list.sortWith(CompletedDueComparator(byPriority.thenComparing(DueDateComparator(data, true, false, false, false))))
                    if (filterCompleted) {
                        removeCompleted(list)
                    }
                    if (filterAfterToday) {
                        removeDueAfter(list, data)
                    }
                }

                ViewType.SORT_PRIORITY -> {
                    // Sorts by PriorityComparator alone, then applies the same two filters.
                    list.sortWith(PriorityComparator(data))
                    if (filterCompleted) {
                        removeCompleted(list)
                    }
                    if (filterAfterToday) {
                        removeDueAfter(list, data)
                    }
                }

                ViewType.SORT_COMPLETED -> {
                    // Sorts by CompletedComparator alone, then applies the same two filters.
                    list.sortWith(CompletedComparator(data))
                    if (filterCompleted) {
                        removeCompleted(list)
                    }
                    if (filterAfterToday) {
                        removeDueAfter(list, data)
                    }
                }

                ViewType.SORT_COMPLETED_DUE, ViewType.SORT_COMPLETED_NODUEDATE, ViewType.SORT_COMPLETED_DUE_REVERSE, ViewType.SORT_COMPLETED_DUE_PRIORITY, ViewType.SORT_COMPLETED_DUE_REVERSE_PRIORITY, ViewType.SORT_COMPLETED_DUEDATE_REMINDER -> {
                    // The flags again follow the type; SORT_COMPLETED_NODUEDATE, for example,
                    // passes true, false, false, true to the due-date comparator inside
                    // CompletedDueComparator.
                    list.sortWith(CompletedDueComparator(DueDateComparator(data, type != ViewType.SORT_COMPLETED_DUE_REVERSE && type != ViewType.SORT_COMPLETED_DUE_REVERSE_PRIORITY, type == ViewType.SORT_COMPLETED_DUE_PRIORITY, type == ViewType.SORT_COMPLETED_DUEDATE_REMINDER, type == ViewType.SORT_COMPLETED_NODUEDATE)))
                    if (filterCompleted) {
                        removeCompleted(list)
                    }
                    if (filterAfterToday) {
                        removeDueAfter(list, data)
                    }
                }

                else -> {
                }
            }
        }

        //removes all completed tasks from the list
        private fun removeCompleted(list: MutableList<Task2>) {
            // The index advances only when nothing is removed, so two completed tasks in a row are
            // both checked.
            var i = 0
            while (i < list.size) {
                if (list[i].isCompleted) {
                    list.removeAt(i)
                } else
                    i++
            }
        }

        //removes all tasks whose due date lies after the limit date
        private fun removeDueAfter(list: MutableList<Task2>, data: CalendarData) {
            var i = 0
            // The limit is read once. Tasks without a due date always stay, and a due date equal
            // to the limit stays because after is strict.
            val limit = data.getToday()
            while (i < list.size) {
                val task = list[i]
                // The due date is resolved in the calendar data's time zone before it is compared.
                if (task.isHasDueDate && task.getDueDateAsDate(data.getTimeZone()).after(limit)) {
                    list.removeAt(i)
                } else
                    i++
            }
        }


        @JvmStatic
        fun getSortOptions(bundle: ResourceBundle): List<String> {
            val elements = ArrayList<String>()
            elements.add(bundle.getString("taskSortOptions0"))
            elements.add(bundle.getString("taskSortOptions1"))
            elements.add(bundle.getString("taskSortOptions2"))
            elements.add(bundle.getString("taskSortOptions3"))
            elements.add(bundle.getString("taskSortOptions4"))
            elements.add(bundle.getString("taskSortOptions5"))
            elements.add(bundle.getString("sortbypending"))
            elements.add(bundle.getString("sortbypendingdue"))
            elements.add(bundle.getString("sortbypendingduereverse"))
            elements.add(bundle.getString("sortbypendingduepriority"))
            elements.add(bundle.getString("sortbypendingduereversepriority"))
            elements.add(2, bundle.getString("taskSortOptions1") + " (" + bundle.getString("flexiblesize") + ")")
            elements.add(bundle.getString("sortbypendingduereminder"))
            elements.add(bundle.getString("sortbyduereminder"))
            elements.add(bundle.getString("sortbycompletedpriorityduedate"))
            elements.add(bundle.getString("sortbyduereminderprio"))
            elements.add(bundle.getString("sortbypendingnoduedate"))

            return elements
        }

        @JvmStatic
        fun appendRecurrence(recurrence: ParsedRecurrence, d: DateFormats, builder: StringBuilder) {
            // A newline is added only when the builder has text not already ending in one, so the
            // tag starts on its own line without leaving a blank line.
            if (builder.isNotEmpty() && builder[builder.length - 1] != '\n') {
                builder.append("\n")
            }
            builder.append("[rr:")
            // Any other frequency writes an empty letter, giving for example [rr:3;;0].
            val freq = when (recurrence.freq) {
                RecurrenceFreqType.DAILY -> "D"
                RecurrenceFreqType.WEEKLY -> "W"
                RecurrenceFreqType.MONTHLY -> "M"
                RecurrenceFreqType.YEARLY -> "Y"
                else -> ""
            }
            // The third field is 1 when the recurrence counts from the completion date and 0
            // otherwise.
            builder.append(recurrence.interval).append(";").append(freq).append(";").append(if (recurrence.is_byCompletionDate) "1" else "0")
            if (recurrence.freq == RecurrenceFreqType.WEEKLY) {
                if (recurrence.isWeekdaySelected) {
                    // The seven bits run from Monday to Sunday, with 1 for a selected day.
                    builder.append(";")
                    builder.append(if (recurrence.isRecMonday) "1" else "0")
                    builder.append(if (recurrence.isRecTuesday) "1" else "0")
                    builder.append(if (recurrence.isRecWednesday) "1" else "0")
                    builder.append(if (recurrence.isRecThursday) "1" else "0")
                    builder.append(if (recurrence.isRecFriday) "1" else "0")
                    builder.append(if (recurrence.isRecSaturday) "1" else "0")
                    builder.append(if (recurrence.isRecSunday) "1" else "0")
                }

            } else if (recurrence.freq == RecurrenceFreqType.MONTHLY) {
                // Monthly rules always carry the monthWeek value, and the weekday bits follow only
                // when weekdays are selected.
                builder.append(";").append(recurrence.monthWeek)
                if (recurrence.isWeekdaySelected) {
                    builder.append(";")
                    builder.append(if (recurrence.isRecMonday) "1" else "0")
                    builder.append(if (recurrence.isRecTuesday) "1" else "0")
                    builder.append(if (recurrence.isRecWednesday) "1" else "0")
                    builder.append(if (recurrence.isRecThursday) "1" else "0")
                    builder.append(if (recurrence.isRecFriday) "1" else "0")
                    builder.append(if (recurrence.isRecSaturday) "1" else "0")
                    builder.append(if (recurrence.isRecSunday) "1" else "0")
                }
            }
            builder.append("]")

            val until = recurrence.untilDatetime
            if (until != null) {
                val format = d.dateFormat
                // The until date uses the date format from the given DateFormats, and the tag is
                // omitted when there is no until date.
                builder.append("[runtil:").append(format.format(until)).append("]")
            }
        }


    }
}
