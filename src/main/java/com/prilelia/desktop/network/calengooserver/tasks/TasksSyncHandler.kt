/*
 * Serves an HTTP endpoint that lets a client read and write one account's task lists and tasks as
 * JSON. GET with action "tasklists" returns every list, and GET with action "tasks" returns the
 * tasks of the list whose identifier equals the "taskListId" query value. Both GET paths first
 * give any item with a blank identifier a generated one and persist it. POST with action "tasks"
 * reads one task from the body, then deletes, updates or creates it and refreshes the task
 * manager. Any exception is printed and rethrown to the caller.
 */
package com.prilelia.desktop.network.calengooserver.tasks

import com.prilelia.desktop.foundation.StringFormatter
import com.prilelia.desktop.model.db.GTasksList
import com.prilelia.desktop.model.db.GTasksTask
import com.prilelia.desktop.model.db.TasksAccount
import com.prilelia.desktop.network.calengooserver.ServerRequestHandler
import com.prilelia.desktop.network.calengooserver.tasks.json.LocalSyncTask
import com.prilelia.desktop.network.calengooserver.tasks.json.LocalSyncTaskList
import com.prilelia.desktop.network.calengooserver.tasks.json.TaskListsSyncResult
import com.prilelia.desktop.network.calengooserver.tasks.json.TaskSyncResult
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.view.modularlayout.ViewContext
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.Headers
import java.io.InputStream
import java.net.URI
import java.nio.charset.Charset
import org.apache.commons.lang.StringUtils

/**
 * Every branch dereferences the account's _tasksManager with !!, so that manager must be set
 * before a request is handled.
 */
class TasksSyncHandler(private val programSettings: ViewContext, private val account: TasksAccount): ServerRequestHandler() {

    override fun processRequest(requestMethod: String, requestURI: URI, requestHeaders: Headers, requestBody:  InputStream): String {
        return try {
            when(requestMethod) {
                "GET" -> {
                    // When the query has no "action" value, a GET falls through to the help text
                    // below.
                    val params = StringFormatter.parseQuery(requestURI.query)
                    when (params["action"]) {
                        "tasklists" -> {
                            val tasklists = account._tasksManager!!.tasksLists
                            // lists without an identifier get a generated one so the client can reference them
                            for (list in tasklists) {
                                if (StringUtils.isBlank(list.identifier)) {
                                    // The identifier is "ID" followed by a random double and the
                                    // current millisecond count. It is stored through
                                    // updateTasksList at once, so later requests return the same
                                    // value.
                                    list.identifier = "ID" + Math.random() + System.currentTimeMillis()
                                    account._tasksManager!!.updateTasksList(list)
                                }
                            }

                            val mapper = ObjectMapper()
                            return mapper.writeValueAsString(TaskListsSyncResult(tasklists.map { LocalSyncTaskList(it) }.toMutableList()))

                        }
                        "tasks" -> {
                            val tasklists = account._tasksManager!!.tasksLists
                            // When no list matches, or "taskListId" is absent, the result is an
                            // empty task array rather than an error.
                            val taskList = tasklists.firstOrNull { it.identifier == params["taskListId"] }
                            val tasks = taskList?._tasks ?: listOf()
                            // tasks without an identifier get a generated one so the client can reference them
                            for (task in tasks) {
                                if (StringUtils.isBlank(task.identifier)) {
                                    task.identifier = "ID" + Math.random() + System.currentTimeMillis()
                                    DatabaseAccess.getInstance().save(task)
                                }
                            }

                            val mapper = ObjectMapper()
                            // NON_NULL leaves null fields out of each task's JSON.
                            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL)
                            return mapper.writeValueAsString(TaskSyncResult(tasks.map { LocalSyncTask(it, null, programSettings.calendarData) }))

                        }
                        else -> {
                            return "You can connect the Android version of PrileLia to this server to sync tasklists and tasks."
                        }
                    }
                }
                "POST" -> {
                    val mapper = ObjectMapper()
                    // Properties the client sends that LocalSyncTask does not declare are ignored
                    // instead of failing the read.
                    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

                    val params = StringFormatter.parseQuery(requestURI.query)
                    when (params["action"]) {
                        "tasks" -> {
                            val tasklists = account._tasksManager!!.tasksLists
                            val taskList = tasklists.firstOrNull { it.identifier == params["taskListId"] }

                            if (taskList != null) {
                                // The whole body is read and decoded as UTF-8 before Jackson
                                // parses it.
                                val localSyncTask = mapper.readValue(requestBody.readBytes().toString(Charset.forName("utf-8")), LocalSyncTask::class.java)
                                // The lookup is by identifier across the whole account, not only
                                // within taskList. A matching task in another list is therefore
                                // updated or deleted where it is.
                                val existingTask = account._tasksManager!!.getTaskByIdentifier(localSyncTask.identifier)
                                if (existingTask != null) {
                                    if (localSyncTask.deleted) {
                                        // The deletion is routed through the matched list, even
                                        // when the found task lives in another list.
                                        taskList.deleteTasks(listOf(existingTask), programSettings.calendarData.taskManager)
                                    }
                                    else {
                                        localSyncTask.copyIntoTask(existingTask)
                                        programSettings.calendarData.taskManager.saveTask(existingTask)
                                    }
                                }
                                else if (!localSyncTask.deleted) {
                                    val newTask = GTasksTask()
                                    // The new task is linked to the list's key before the client
                                    // fields are copied in and it is saved.
                                    newTask.setFkTasksList(taskList.pk, taskList)
                                    localSyncTask.copyIntoTask(newTask)
                                    programSettings.calendarData.taskManager.saveTask(newTask)
                                }
                                // The refresh runs on every POST that matches a list, even when
                                // neither branch above changed anything.
                                programSettings.calendarData.taskManager.refresh()
                            }

                            // A POST whose list is not found also returns an empty body. Other
                            // actions and methods reach the empty string after the when.
                            return ""
                        }
                    }
                }
            }
            ""
        }
        catch (e: Exception) {
            // The trace is printed here and the exception is rethrown, so the caller still
            // receives it.
            e.printStackTrace()
            throw e
        }
    }

}
