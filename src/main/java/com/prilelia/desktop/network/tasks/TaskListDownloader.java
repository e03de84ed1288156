/*
 * Downloads one task list from the server on a background thread and rebuilds the local copy
 * inside one database transaction. Server tasks are flattened into depth-first order by
 * collectChildren and matched to local tasks by identifier. They are then inserted or updated,
 * given parent keys and previous-task keys in that order, and saved. Local tasks no longer on the
 * server are deleted, along with orphaned links and trailing unnamed tasks, and collapse flags are
 * restored. Errors are printed and shown in a dialog instead of being thrown.
 */
package com.prilelia.desktop.network.tasks;

import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.model.Task2;
import com.prilelia.desktop.model.db.GTasksList;
import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.model.db.GTasksTaskLink;
import com.prilelia.desktop.persistency.DatabaseAccess;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.tasks.TaskLink;
import com.prilelia.desktop.persistency.tasks.Tasks;

import unnamed.StageWindow;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

final class TaskListDownloader
    implements Runnable {
    private GTasksList taskList;
    private GoogleTasksSync syncer;
    TaskListDownloader(GoogleTasksSync syncer, GTasksList taskList) {
      this.syncer = syncer;
      this.taskList = taskList;
    }
    public final void run() {
      try {
        // Download the tasks list
      	StageWindow.logInfo("PrileLia","Download tasklist "+taskList.getName());
      	// The download finishes before the transaction opens, so no database work is held open
      	// during the network call.
      	List<Tasks.Task> list = syncer.apiClient.loadTasks(taskList.getIdentifier(), null, PropertyUtils.getBooleanProperty("tasksshowdeleted", false));
      	DatabaseAccess.getInstance().runTransaction(connection -> {
          try {
          	// Identifiers of collapsed tasks are gathered before anything changes, so the flag can
          	// be reapplied at the end to tasks with the same identifier.
          	Set<String> expandedTodos = new HashSet<String>();
          	// Remember collapsed tasks
          	for (Task2 d : taskList.get_tasks()) {
                        Task2 exbaseTask = d;
                        if (exbaseTask.isCollapsed() && !StringUtils.isBlank(exbaseTask.getIdentifier())) {
          					expandedTodos.add(exbaseTask.getIdentifier());
          				}
          			}

          	StageWindow.logInfo("PrileLia", "Downloaded tasklist import "+taskList.getName());
          	// Collect the new items.
          	List<Tasks.Task> collectedChildren = new ArrayList<Tasks.Task>();
          	// Tasks whose parent is absent from the download are never collected, so they are not
          	// updated and any local copy is deleted below.
          	syncer.collectChildren(null, collectedChildren, list);
          	List<Tasks.Task> collectedTasks = collectedChildren;

          	// Map the existing tasks by their identifiers.
  					Map<String, GTasksTask> existingTasksIdentifiers = new HashMap<String, GTasksTask>();
  					for (Task2 d : taskList.get_tasks()) {
                        GTasksTask aTask = (GTasksTask) d;
            			// Local tasks with a blank identifier were never uploaded; they stay out
            			// of this map and are also spared by the deletion pass.
            			if (StringUtils.isBlank(aTask.getIdentifier())==false) {
            				existingTasksIdentifiers.put(aTask.getIdentifier(), aTask);
            			}
            		}
  					// Map Google Task identifiers to PrileLia tasks.
  					Map<String, GTasksTask> identifierToTaskMap = new HashMap<String, GTasksTask>();
  					// Update and insert tasks.
  					Set<String> identifiers = new HashSet<String>();
  					for (Tasks.Task googleTask : collectedTasks) {
                        if (!StringUtils.isBlank(googleTask.id)) {
  							identifiers.add(googleTask.id);
  							GTasksTask existingTask = existingTasksIdentifiers.get(googleTask.id);
  							if (existingTask==null) {
  								// Add a new task.
  								existingTask = googleTask.createGTasksTask(connection);
  								taskList.addTask(existingTask);
  							} else {
  								// Update the existing task.
  								existingTask.setDueDateFromGMTDate(googleTask.retrieveDueDateAsDateGMT());
  								existingTask.setCompleted("completed".equals(googleTask.status));
  								existingTask.setDeleted(googleTask.deleted);
  								existingTask.setName(googleTask.title);
  								existingTask.setNote(googleTask.notes);
  				        DatabaseAccess.getInstance().save(existingTask);
  							}
  							// Assign links
  							if (googleTask.links!=null) {
  								List<GTasksTaskLink> dbLinks = new ArrayList<GTasksTaskLink>();
  								for (TaskLink googleLink : googleTask.links) {
  									GTasksTaskLink dbLink = new GTasksTaskLink();
  									dbLink.setType(googleLink.type);
  									dbLink.setDescription(googleLink.description);
  									dbLink.setLink(googleLink.link);
  									dbLinks.add(dbLink);
  								}
  								existingTask.setLinks(dbLinks);
  							}

  	   					identifierToTaskMap.put(googleTask.id, existingTask);
                        }
  					}

						// Parent handling
  					for (Tasks.Task googleTask : collectedTasks) {
  						// Parents are resolved in a separate pass over the completed map; a blank
  						// or unmapped parent id gives 0, the top-level value.
  						GTasksTask mappedTask = identifierToTaskMap.get(googleTask.id);
  						if (mappedTask!=null) {
  							GTasksTask parentTask = null;
  							if (!StringUtils.isBlank(googleTask.parent))
  								parentTask = identifierToTaskMap.get(googleTask.parent);
  							mappedTask.setParentId(parentTask==null?0:parentTask.getPk());
  						}
  					}

            // Each task's previous key is the task just before it in the flattened depth-first
            // order, not necessarily a sibling; for B, C, A the keys are 0, B and C.
            GTasksTask previousTask = null;
  					for (Tasks.Task googleTask : collectedTasks) {
  						GTasksTask mappedTask = identifierToTaskMap.get(googleTask.id);
  						if (mappedTask!=null) {
              	mappedTask.setPrevTaskPk(previousTask==null?0:previousTask.getPk());
  							// Remember the current value as the old one.
  							mappedTask.setOldPrevTaskPk(mappedTask.getPrevTaskPk());
  			        DatabaseAccess.getInstance().save(mappedTask);
              	previousTask = mappedTask;
  						}
  					}

            // Remove old items
          	List<GTasksTask> deletedTaskObjects = new ArrayList<GTasksTask>();
        		// Stale tasks are gathered first over a copy and removed in a second loop, so the
        		// task list is never modified while being iterated.
        		for (Task2 d : new ArrayList<Task2>(taskList.get_tasks())) {
                        GTasksTask existingTask = (GTasksTask) d;
        			if (!StringUtils.isBlank(existingTask.getIdentifier())) {
        				if (!identifiers.contains(existingTask.getIdentifier())) {
        					// The identifier was removed from the server.
        					deletedTaskObjects.add(existingTask);
        				}
        			}
        		}
        		for (GTasksTask deletedTaskObject : deletedTaskObjects) {
        				taskList.get_tasks().remove(deletedTaskObject);
        				DatabaseAccess.getInstance().delete(deletedTaskObject);
        		}

        		try {
          		// Delete links not connected with tasks.
        			PreparedStatement ps = connection.prepareStatement("DELETE FROM GTasksTaskLink WHERE fkTask NOT IN (SELECT pk FROM GTasksTask)");
              ps.executeUpdate();
        		} catch (Exception e) {
				e.printStackTrace();
			}

        		 // Remove trailing tasks without names.
       	  	while (!(taskList.get_tasks().size()<=0) && StringUtils.isEmpty(taskList.get_tasks().get(taskList.get_tasks().size()-1).getName())) {
       	  		GTasksTask deletedTaskObject = taskList.get_tasks().remove(taskList.get_tasks().size()-1);
       	  		DatabaseAccess.getInstance().delete(deletedTaskObject);
      			}

        		StageWindow.logInfo("PrileLia", "Tasks loaded: "+taskList.get_tasks().size());

              // Restore collapsed tasks
          	for (Task2 d : taskList.get_tasks()) {
              Task2 d2 = d;
              if (d2.getIdentifier()!=null && expandedTodos.contains(d2.getIdentifier())) {
          			d2.setCollapsed(true);
                        DatabaseAccess.getInstance().save((GTasksTask) d2);
          		}
          	}
            StageWindow.logInfo("PrileLia", "Downloaded tasklist "+taskList.getName());
          } catch (Exception e) {
            // Notify the user.
            e.printStackTrace();
            // Exceptions inside the transaction callback are caught and shown here, so they do not
            // propagate out of runTransaction.
            DialogUtils.showError("Load Google Tasks ("+taskList.getName()+")", e);
          }
          });
      } catch (IOException e) {
		// An IOException, such as from loadTasks, is handled here with the same error dialog.
		e.printStackTrace();
        // Notify the user.
        DialogUtils.showError("Load Google Tasks ("+taskList.getName()+")", e);
      }
    }
  }
