/*
 * Replaces the stored tasks of one list with a freshly downloaded set. It deletes the list's rows
 * and orphaned links, then saves a copy of each downloaded task chained by previous-task key. It
 * attaches tasks to the task named by their related-to identifier and hands tasks not re-imported
 * to RequestAccount.removeStaleTask. Finally it reorders the list so children follow their
 * parents. The identifier set comes from the caller and is filled here.
 */
package com.prilelia.desktop.persistency.tasks;

import com.prilelia.desktop.model.db.GTasksList;
import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.model.db.GTasksTaskLink;
import com.prilelia.desktop.persistency.DatabaseAccess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

import unnamed.StageWindow;

/**
 * Downloads a task list.
 *
 */
final class TaskListDownloader implements Runnable {
	private RequestAccount owner;
	private GTasksList taskList;
	private List downloadedTasks;
	private Set importedIdentifiers;

	/**
	 * Cons.
	 * @param inOwner
	 *            The owning account.
	 * @param taskList
	 *            The task list.
	 * @param downloadedTasks
	 *            The downloaded tasks.
	 * @param importedIdentifiers
	 *            IDs imported.
	 */
	TaskListDownloader(RequestAccount inOwner, GTasksList taskList, List downloadedTasks, Set importedIdentifiers) {
		this.owner = inOwner;
		this.taskList = taskList;
		this.downloadedTasks = downloadedTasks;
		this.importedIdentifiers = importedIdentifiers;
	}
	
	

	@SuppressWarnings("unchecked")
	@Override
	public final void run() {
		// Delete old tasks.
		DatabaseAccess.getInstance().deleteWhere("fkTasksList=" + taskList.getPk(), GTasksTask.class, (List<?>) null);
		// Runs after the task delete, so links whose task row is now gone are removed too.
		DatabaseAccess.getInstance().deleteWhere("fkTask NOT IN (SELECT pk FROM GTasksTask)", GTasksTaskLink.class, (List<?>) null);
		// Clearing the in-memory list keeps it in step with the emptied table before tasks are
		// re-added.
		this.taskList.getTasks().clear();
		
		// Add new tasks.
        StageWindow.logInfo("PrileLia", "Downloaded tasklist import " + this.taskList.getName());
        
        // Each saved task records the key of the one saved before it, and the first gets 0. For
        // downloads A, B, C given keys 7, 8, 9, the previous keys are 0, 7, 8.
        int prevTaskPk = 0;
        for (Object object : this.downloadedTasks) {
            GTasksTask task = (GTasksTask) object;
            GTasksTask newGTasksTask = null;
            // A new object is saved instead of the downloaded one. Its key is read back right
            // after save to link the next task.
            newGTasksTask = new GTasksTask();
            newGTasksTask.setIdentifier(task.getIdentifier());
            newGTasksTask.setFkTasksList(this.taskList.getPk(), this.taskList);
            newGTasksTask.setName(task.getName());
            newGTasksTask.setNote(task.getNote());
            newGTasksTask.setCompleted(task.isCompleted());
            newGTasksTask.setPriority(task.getPriority());
            newGTasksTask.setDueDate(task.getDueDate());
            newGTasksTask.setHasDueTime(task.isHasDueTime());
            newGTasksTask.setDueHour(task.getDueHour());
            newGTasksTask.setDueMinute(task.getDueMinute());
            newGTasksTask.set_relatedTo(task.get_relatedTo());
            newGTasksTask.setTitle(task.getTitle());
            newGTasksTask.setUrl(task.getUrl());
            newGTasksTask.reminders = task.reminders;
            newGTasksTask.setPrevTaskPk(prevTaskPk);
            DatabaseAccess.getInstance().save(newGTasksTask);
            prevTaskPk = newGTasksTask.getPk();
            
            this.taskList.addTask(newGTasksTask);
            
            // Identifiers gathered here are checked in the stale-task pass below.
            this.importedIdentifiers.add(task.getIdentifier());
        }
        
        // Attach tasks to their parent tasks.
        ArrayList<GTasksTask> taskArrayList1 = (ArrayList) new ArrayList(this.taskList.get_tasks());
        Iterator relatedIterator = taskArrayList1.iterator();
        // The labelled loops skip tasks with a blank related-to value and exit once the snapshot
        // is exhausted.
        label91: while (true) {
            while (true) {
                GTasksTask task;
                do {
                    if (!relatedIterator.hasNext()) break label91;
                    task = (GTasksTask) relatedIterator.next();
                } while (org.apache.commons.lang.StringUtils.isBlank(task.get_relatedTo()));
                GTasksTask referencedTask = null;
                // Linear search for the parent by identifier. The first match wins, so duplicate
                // identifiers attach to the earliest one.
                Iterator candidateIterator = taskArrayList1.iterator();
                while (candidateIterator.hasNext()) {
                    GTasksTask referencedPotential = (GTasksTask) candidateIterator.next();
                    if (org.apache.commons.lang.StringUtils.equals(referencedPotential.getIdentifier(), task.get_relatedTo())) {
                        referencedTask = referencedPotential;
                        break;
                    }
                }

                // A related-to value with no matching task leaves the task unparented and where it
                // is.
                if (referencedTask != null) {
                    task.setParentId(referencedTask.getPk());
                    DatabaseAccess.getInstance().save(task);
                    // Put it after the related task
                    this.taskList.get_tasks().remove(task);
                    // The index is looked up after removal, so the task lands right after its
                    // parent. A parent at index 2 puts the child at 3.
                    this.taskList.get_tasks().add(this.taskList.get_tasks().indexOf(referencedTask) + 1, task);
                }
            }
        }

    	// We've manipulated the tasks array - cache it again.
        
        List<GTasksTask> taskList2 = new ArrayList<GTasksTask>(this.taskList.get_tasks());
        // Walks a copy so removal through the account can shrink the live list safely.
        Iterator taskIterator = taskList2.iterator();
        GTasksTask task;
        while (taskIterator.hasNext()) {
            task = (GTasksTask) taskIterator.next();
            // Remove tasks that were not downloaded again and local tasks that are not waiting for an upload.
            if (!StringUtils.isBlank(task.getIdentifier()) && !this.importedIdentifiers.contains(task.getIdentifier())
                    || task.getIdentifier() == null && !task.isNeedsUpload()) {
                RequestAccount.removeStaleTask(this.owner, task);
            }
        }

        // Sort tasks that depend on each other
        List<GTasksTask> sortedTasks = new ArrayList<GTasksTask>();
        ArrayList<GTasksTask> tasksToSort = new ArrayList<GTasksTask>(this.taskList.get_tasks());
        taskIterator = tasksToSort.iterator();
        while (taskIterator.hasNext()) {
            task = (GTasksTask) taskIterator.next();
            // Only a null related-to makes a task a root here; a blank but non-null value sends it
            // to tasksToSort.
            if (task.get_relatedTo() == null) {
                sortedTasks.add(task);
            }
        }
        tasksToSort.removeAll(sortedTasks);

        // Passes repeat until one inserts nothing. Each pass walks sortedTasks by index and pulls
        // the first matching child right after its parent, so the child is visited next in the
        // same pass. For parent P with unsorted children C1, C2: pass one gives P, C1; pass two
        // gives P, C2, C1.
        boolean anyInserted;
        do {
            anyInserted = false;

            for (int i = 0; i < sortedTasks.size(); ++i) {
                GTasksTask current = (GTasksTask) sortedTasks.get(i);
                if (current.getIdentifier() != null) {
                    Iterator unsortedIterator = tasksToSort.iterator();

                    while (unsortedIterator.hasNext()) {
                        GTasksTask unsorted = (GTasksTask) unsortedIterator.next();
                        if (org.apache.commons.lang.StringUtils.equals(current.getIdentifier(), unsorted.get_relatedTo())) {
                            anyInserted = true;
                            sortedTasks.add(i + 1, unsorted);
                            tasksToSort.remove(unsorted);
                            break;
                        }
                    }
                }
            }
        } while (anyInserted);
        
        // Tasks still left in tasksToSort matched no identifier in sortedTasks, so they are
        // appended at the end.
        this.taskList.get_tasks().clear();
        this.taskList.get_tasks().addAll(sortedTasks);
        this.taskList.get_tasks().addAll(tasksToSort);
        // Called once the final order is set, since the previous-task keys saved during import
        // still follow download order.
        this.taskList.fixPrevTaskConnections(false, true);

        StageWindow.logInfo("PrileLia", "Downloaded tasklist " + taskList.getName());
	}
}
