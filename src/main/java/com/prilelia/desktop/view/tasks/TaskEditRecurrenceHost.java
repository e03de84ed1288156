/*
 * Lets the recurrence editor read and write the task edit view's recurrence and due date. The
 * recurrence lives in the view's parsedRecurrence field, and the cleared and saved hooks do
 * nothing.
 */
package com.prilelia.desktop.view.tasks;

import com.prilelia.desktop.model.db.ParsedRecurrence;
import com.prilelia.desktop.model.db.TasksAccount;
import com.prilelia.desktop.view.edit.RecurrenceEditHost;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

final class TaskEditRecurrenceHost
implements RecurrenceEditHost {
    private TaskEditView view;

    TaskEditRecurrenceHost(TaskEditView view) {
        this.view = view;
    }

    @Override
    public final ParsedRecurrence getRecurrence() {
        return this.view.parsedRecurrence;
    }

    @Override
    public final void setRecurrence(ParsedRecurrence parsedRecurrence) {
        this.view.parsedRecurrence = parsedRecurrence;
    }

    @Override
    public final void onRecurrenceCleared() {
    }

    @Override
    public final Date getDueDate() {
        // Converted with the time zone the persistence layer reports.
        return this.view.task.getDueDateAsDate(this.view.persistence.getTimeZone());
    }

    @Override
    public final boolean isAutoDueDate() {
        return false;
    }

    @Override
    public final boolean accountSupportsRecurrence() {
        // Looks up the task's list, then that list's account; recurrence is offered for every
        // account type except MACOS.
        return this.view.persistence.getTaskManager().findAccountByPk(this.view.persistence.getTaskManager().findTaskList(this.view.task.getFkTasksList()).getFkAccount()).getAccountType() != TasksAccount.TasksAccountType.MACOS;
    }

    @Override
    public final void setDueDateToday() {
        // The picker shows today at midnight, while the task is given the current instant via new
        // Date().
        this.view.dueDatePicker.setDateTimeValue(LocalDateTime.from(LocalDate.now().atTime(0, 0)));
        this.view.task.setDueDateFromDate(new Date(), false);
    }

    @Override
    public final void onRecurrenceSaved() {
    }
}
