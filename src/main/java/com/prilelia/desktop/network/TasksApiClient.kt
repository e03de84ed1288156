/*
 * Sends requests to the Google Tasks REST API for one task account: each call builds a URL under
 * BASE and sends it through a new GoogleApiClient for account. authorize has to run first, since
 * client dereferences account with !! and throws while it is null. List and task reads follow
 * nextPageToken until the server gives none, and bodies are written with Jackson.
 */
package com.prilelia.desktop.network

import app.color.ColorUtils
import com.prilelia.common.http.NotFoundException
import com.prilelia.common.tasksync.TasksSyncException
import com.prilelia.desktop.model.db.TasksAccount
import com.prilelia.desktop.persistency.tasks.TaskLists
import com.prilelia.desktop.persistency.tasks.Tasks
import java.io.IOException
import okhttp3.HttpUrl
import org.codehaus.jackson.map.ObjectMapper
import org.codehaus.jackson.map.annotate.JsonSerialize

/**
 * Client of the Google Tasks REST API for one task account.
 */
class TasksApiClient {

    @JvmField
    var account: TasksAccount? = null

    fun authorize(account: TasksAccount, key: ColorUtils, force: Boolean) {
        this.account = account
        // The account is stored before authentication, so it is set even when authenticateOAuth2
        // throws.
        account.authenticateOAuth2(key, force)
    }

    /**
     * A new client is made for each request.
     */
    private fun client(url: String) = GoogleApiClient(account!!, url, true)

    private fun toJson(value: Any): String {
        val mapper = ObjectMapper()
        // Null fields are left out of the JSON, so unset properties are not sent.
        mapper.serializationConfig.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL)
        return mapper.writeValueAsString(value)
    }

    @Throws(IOException::class)
    fun getTaskLists(): List<TaskLists.TaskList> {
        val result = ArrayList<TaskLists.TaskList>()
        var pageToken: String? = null
        // Pages of up to 100 are fetched until a response has no nextPageToken; a null page also
        // ends the loop.
        do {
            val url = HttpUrl.parse("$BASE/users/@me/lists")!!.newBuilder().addQueryParameter("maxResults", "100")
            if (pageToken != null) {
                url.addQueryParameter("pageToken", pageToken)
            }
            val page = client(url.build().toString()).getAs(TaskLists::class.java)
            page?.items?.let { result.addAll(it) }
            pageToken = page?.nextPageToken
        } while (pageToken != null)
        return result
    }

    fun insertTaskList(taskList: TaskLists.TaskList): TaskLists.TaskList {
        // The !! throws when the response yields no list.
        return client("$BASE/users/@me/lists").postJsonAs(toJson(taskList), TaskLists.TaskList::class.java)!!
    }

    /**
     * All tasks of the list, page by page, starting at pageToken.
     */
    @Throws(IOException::class)
    fun loadTasks(listId: String, pageToken: String?, showDeleted: Boolean): List<Tasks.Task> {
        val result = ArrayList<Tasks.Task>()
        // A non-null pageToken starts the walk at that page instead of the first.
        var token = pageToken
        do {
            val url = HttpUrl.parse("$BASE/lists/$listId/tasks")!!.newBuilder()
                    .addQueryParameter("maxResults", "100")
                    .addQueryParameter("showDeleted", showDeleted.toString())
            if (token != null) {
                url.addQueryParameter("pageToken", token)
            }
            val page = client(url.build().toString()).getAs(Tasks::class.java)
            page?.items?.let { result.addAll(it) }
            token = page?.nextPageToken
        } while (token != null)
        return result
    }

    @Throws(IOException::class)
    fun insertTask(listId: String, task: Tasks.Task): Tasks.Task {
        val url = HttpUrl.parse("$BASE/lists/$listId/tasks")!!.newBuilder()
        // The parent goes into the query string as well as the body.
        if (task.parent != null) {
            url.addQueryParameter("parent", task.parent)
        }
        return client(url.build().toString()).postJsonAs(toJson(task), Tasks.Task::class.java)!!
    }

    @Throws(IOException::class)
    fun deleteTask(listId: String, taskId: String) {
        delete("$BASE/lists/$listId/tasks/$taskId")
    }

    @Throws(IOException::class)
    fun patch(url: String, json: String): String? {
        return client(url).patchJson(json)
    }

    fun delete(url: String): String? {
        return client(url).deleteRequest(null)
    }

    @Throws(TasksSyncException::class, NotFoundException::class)
    fun post(url: String, body: String): String? {
        try {
            return client(url).postJson(body)
        } catch (e: NotFoundException) {
            throw e
        } catch (e: IOException) {
            throw TasksSyncException(e)
        }
    }

    /**
     * Posts an empty body with the parameters in the query.
     */
    @Throws(IOException::class)
    fun postParameters(url: String, parameters: Map<String, String>): String? {
        val builder = HttpUrl.parse(url)!!.newBuilder()
        for ((key, value) in parameters) {
            builder.addQueryParameter(key, value)
        }
        // The body is empty, so the request carries only the query parameters.
        return client(builder.build().toString()).postJson("")
    }

    companion object {
        private const val BASE = "https://www.googleapis.com/tasks/v1"

        /**
         * Notes as Google Tasks keeps them: plain line breaks.
         */
        @JvmStatic
        fun prepareNotes(notes: String?): String? {
            // Null stays null, and only CRLF pairs change: "a\r\nb" becomes "a\nb".
            return notes?.replace("\r\n", "\n")
        }
    }
}
