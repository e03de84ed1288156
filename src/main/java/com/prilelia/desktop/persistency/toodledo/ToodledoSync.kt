/*
 * Talks to the Toodledo v3 web API for one tasks account: it keeps the OAuth2 access token fresh,
 * reads account details and folders, creates, renames and deletes folders, and pushes local task
 * changes. Every request reads the access token from the account when it is built, so refreshToken
 * has to run first to replace an expired token; fetchAccountInfo and syncTask do this themselves,
 * and fetchList retries once after a forced refresh. New tokens are written back into the account
 * and saved through DatabaseAccess. syncTask chooses between a local delete, a remote delete and
 * an upload, and uploadTask stores the server's id back on the task.
 */
package com.prilelia.desktop.persistency.toodledo

import app.color.ColorUtils
import com.prilelia.common.http.HttpClientFactory
import com.prilelia.common.http.HttpHelper
import com.prilelia.desktop.model.EventFormatter
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.model.db.GTasksList
import com.prilelia.desktop.model.db.GTasksTask
import com.prilelia.desktop.model.db.TasksAccount
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.persistency.tasks.TasksSyncBase
import com.prilelia.desktop.persistency.toodledo.model.ToodledoFolder

import java.util.ArrayList
import java.util.Date
import java.util.TimeZone

import okhttp3.Credentials
import okhttp3.HttpUrl
import okhttp3.MultipartBody
import okhttp3.Request

import org.apache.commons.lang.StringUtils
import org.codehaus.jackson.JsonNode
import org.codehaus.jackson.map.ObjectMapper
import org.codehaus.jackson.map.type.TypeFactory
import org.codehaus.jackson.node.ArrayNode
import org.codehaus.jackson.node.ObjectNode
import org.codehaus.jackson.type.JavaType

/**
 * Synchronization for Toodledo.
 */
class ToodledoSync(
    account: TasksAccount,
    contentResolver: ColorUtils
) : TasksSyncBase(account) {

    /**
     * Passed to every token getter and setter on the account; it is not used for anything else
     * here.
     */
    private val appContext = contentResolver
    /**
     * Shared by fetchList, addFolder and uploadTask and built on first use; the other methods
     * create their own mapper.
     */
    private val mapper: ObjectMapper by lazy { createMapper() }

    /**
     * Refresh the OAuth2 token.
     */
    fun refreshToken(force: Boolean) {
        // Takes one minute off the stored expiry so a token that is about to lapse is replaced
        // early, e.g. an expiry at 10:00:00 triggers a refresh from 09:59:00. With no expiry the
        // value is -60000, so a refresh always happens.
        val expireTimeMs = (account.oauth2expireson?.time ?: 0L) - 60000L
        val currentTimeMs = Date().time
        if (expireTimeMs < currentTimeMs || force) {
            // Form body for the refresh grant; a missing refresh token is sent as an empty string.
            val requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("grant_type", "refresh_token")
                .addFormDataPart("refresh_token", account.getOauth2refreshtoken(appContext) ?: "")
                .build()

            val client = HttpClientFactory.getClient()
            // The client id and secret are sent as HTTP Basic credentials rather than as form
            // fields.
            val request = Request.Builder()
                .addHeader(
                    "Authorization",
                    Credentials.basic(clientId, clientSecret)
                )
                .url("https://api.toodledo.com/3/account/token.php")
                .post(requestBody)
                .build()

            val response = client.newCall(request).execute()
            // On a failed status nothing changes and nothing is thrown, so the old token stays in
            // place.
            if (response.isSuccessful) {
                val mapper = ObjectMapper()
                val node: JsonNode = mapper.readTree(response.body()!!.string())
                val expiresIn = node.get("expires_in").intValue
                // expires_in is in seconds, e.g. 7200 gives an expiry of now plus 7,200,000 ms.
                account.oauth2expireson = Date(Date().time + expiresIn * 1000L)
                account.setOauth2accesstoken(node.get("access_token").textValue, appContext)
                // The refresh token from the response replaces the stored one, so later refreshes
                // use the newest value.
                account.setOauth2refreshtoken(node.get("refresh_token").textValue, appContext)
                // Saved at once so the new tokens and expiry survive beyond this object.
                DatabaseAccess.getInstance().save(account)
            }
        }
    }

    /**
     * Download the account information for the current user.

     * @return The account information.
     */
    fun fetchAccountInfo(): AccountInfo {
        // Refreshes only when the token is near expiry.
        refreshToken(force = false)
        val json = downloadString(
            "https://api.toodledo.com/3/account/get.php" +
                    "?access_token=" + account.getOauth2accesstoken(appContext)
        )
        val mapper = ObjectMapper()
        val node: JsonNode = mapper.readTree(json)

        // A reply without userid is checked for error code 12, which throws; any other error falls
        // through and yields an AccountInfo whose fields are null.
        if (node.get("userid") == null) {
            // No user ID, possibly an error
            val errorCode = node.get("errorCode")
            if (errorCode != null && errorCode.intValue == 12) {
                throw ToodledoException()
            }
        }

        return AccountInfo(
            node.get("userid")?.textValue,
            node.get("alias")?.textValue,
            node.get("email")?.textValue
        )
    }

    /**
     * Toodledo folders.
     * @return The list of available folders.
     */
    fun getFolders(): List<ToodledoFolder> {
        // Tells Jackson to map the reply into an ArrayList of ToodledoFolder.
        val type = TypeFactory.collectionType(ArrayList::class.java, ToodledoFolder::class.java)
        // The URL ends in '?' because fetchList appends "access_token=" directly to it.
        return fetchList("https://api.toodledo.com/3/folders/get.php?", type)
    }

    /**
     * Fetch a list of values from Toodledo.
     */
    fun <T : Any> fetchList(url: String, javaType: JavaType): List<T> {
        // The caller's URL must already end in '?' or '&' for the token parameter to be well
        // formed.
        val json = downloadString(
            "$url" +
                    "access_token=" + account.getOauth2accesstoken(appContext)
        )
        var node: JsonNode = mapper.readTree(json)
        val errorCode = node.get("errorCode")
        // Error code 3 causes a forced token refresh and exactly one more download; the second
        // reply is not retried.
        if (errorCode != null && errorCode.intValue == 3) {
            // Let's refresh the token, and try again.
            refreshToken(force = true)
            val json2 = downloadString(
                "$url" +
                        "access_token=" + account.getOauth2accesstoken(appContext)
            )
            node = mapper.readTree(json2)
        }
        // A missing errorCode counts as 0; only code 2 throws, and any other positive code still
        // goes on to be mapped.
        val code = node.get("errorCode")?.intValue ?: 0
        if (code > 0) {
            if (code == 2) {
                throw ToodledoException()
            }
        }

        return mapper.readValue(node, javaType)
    }

    /**
     * Add a folder to Toodledo.

     * @return The ID of the new folder, or null.
     */
    fun addFolder(name: String): String? {
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("name", name)
            .build()

        val client = HttpClientFactory.getClient()
        val request = Request.Builder()
            .url(
                HttpUrl.parse("https://api.toodledo.com/3/folders/add.php")!!.newBuilder()
                    .addQueryParameter("access_token", account.getOauth2accesstoken(appContext))
                    .build()
            )
            .post(requestBody)
            .build()
        val response = client.newCall(request).execute()
        if (response.isSuccessful) {
            val body = response.body()
            val node: JsonNode = mapper.readTree(body?.string())
            // True when the returned array has at least one element; the id of the first element
            // is returned as text.
            if (node.size() - 1 >= 0) {
                val x: JsonNode = node[0]
                return x["id"].valueAsText
            }
        }

        // Reached on a failed status or an empty array.
        return null
    }

    /**
     * Edits a folder.

     * @return `true` if the request was successful, or `false`
     *         otherwise.
     */
    fun editFolder(list: GTasksList): Boolean {
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("id", list.identifier)
            .addFormDataPart("name", list.name)
            .build()

        val client = HttpClientFactory.getClient()
        val request = Request.Builder()
            .url(
                HttpUrl.parse("https://api.toodledo.com/3/folders/edit.php")!!.newBuilder()
                    .addQueryParameter("access_token", account.getOauth2accesstoken(appContext))
                    .build()
            )
            .post(requestBody)
            .build()
        val response = client.newCall(request).execute()
        // use closes the response; the result is only whether the HTTP status was successful.
        return response.use { it.isSuccessful }
    }

    /**
     * Deletes a folder.

     * @param list The list.
     */
    fun deleteFolder(list: GTasksList): Boolean {
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("id", list.identifier)
            .build()

        val client = HttpClientFactory.getClient()
        val request = Request.Builder()
            .url(
                HttpUrl.parse("https://api.toodledo.com/3/folders/delete.php")!!.newBuilder()
                    .addQueryParameter("access_token", account.getOauth2accesstoken(appContext))
                    .build()
            )
            .post(requestBody)
            .build()
        val response = client.newCall(request).execute()
        return response.use { it.isSuccessful }
    }

    /**
     * Synchronize a task with Toodledo.

     * @param task         The task.
     * @param taskList     The task list.
     * @param calendarData The calendar data.
     */
    fun syncTask(task: GTasksTask, taskList: GTasksList, calendarData: CalendarData) {
        refreshToken(force = false) // Refresh the OAuth2 token.
        val mapper = ObjectMapper()

        // An empty identifier means the task has never reached the server.
        if (StringUtils.isEmpty(task.identifier)) {
            // A deleted task that was never uploaded is removed locally only; one that is not
            // deleted goes on to be added through uploadTask.
            if (task.isDeleted) {
                // Not on the server yet, only delete locally.
                DatabaseAccess.getInstance().delete(task)
                return
            }
        } else {
            if (task.isDeleted) {
                // Delete the task.
                val array: ArrayNode = mapper.createArrayNode()
                // The delete endpoint takes a JSON array of ids, e.g. ["123"].
                array.add(task.identifier)
                val json = mapper.writeValueAsString(array)

                val requestBody = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("tasks", json)
                    .build()

                val client = HttpClientFactory.getClient()
                val request = Request.Builder()
                    .url(
                        HttpUrl.parse("https://api.toodledo.com/3/tasks/delete.php")!!.newBuilder()
                            .addQueryParameter("access_token", account.getOauth2accesstoken(appContext))
                            .build()
                    )
                    .post(requestBody)
                    .build()
                val response = client.newCall(request).execute()
                // The local row is removed only once the server accepts the delete; otherwise it
                // stays and a later call tries again.
                if (response.use { it.isSuccessful }) {
                    DatabaseAccess.getInstance().delete(task)
                }
                return
            }
        }

        // Reached for every task that is not deleted, whether new or already known to the server.
        uploadTask(task, taskList, calendarData)
    }

    private fun uploadTask(task: GTasksTask, list: GTasksList, calendarData: CalendarData) {
        ColorUtils.logInfo("Uploading Toodledo Task ${task.identifier}")

        // The API expects a list of tasks, so the single task is wrapped in a one-element array.
        val array: ArrayNode = mapper.createArrayNode()
        val node: ObjectNode = mapper.createObjectNode()
        array.add(node)

        // An add request carries no id; the server assigns it.
        if (task.identifier != null) {
            node.put("id", task.identifier)
        }
        // A blank title is replaced by "no title".
        node.put("title", StringUtils.defaultIfBlank(task.getDisplayTitleWithoutPriority(null), "no title"))
        // Values tagged "rr" are removed from the note before it is sent.
        node.put("note", EventFormatter.removeTagValues("rr", task.note ?: ""))
        node.put("folder", list.identifier)
        node.put("tag", task.labels)
        // Completion is sent as Unix seconds at the time of upload, or 0 when not completed.
        node.put("completed", if (task.isCompleted) Date().time / 1000L else 0L)
        // Local priorities are mirrored: 0 stays 0, 1 becomes 3, 2 stays 2, 3 becomes 1.
        node.put("priority", if (task.priority == 0) 0 else 4 - task.priority)

        // A task without a parent is sent with parent "0".
        val identifier = task.parent?.identifier ?: "0"
        node.put("parent", identifier)

        // The due date is read in GMT and sent as Unix seconds, or 0 when there is none.
        val dueDate = task.getDueDateAndTimeAsDate(TimeZone.getTimeZone("gmt"))
        node.put("duedate", (dueDate?.time ?: 0L) / 1000L)

        if (task.isRecurring) {
            // The rule is built from the notes against a throwaway event that starts and ends
            // today at the default time in the calendar's time zone.
            val parsedRecurrence = task.parseIntoRecurrenceFromNotes(calendarData)
            val event: Event = Event()
            event.startTime = calendarData.toDefaultTime(calendarData.getToday())
            event.endTime = event.startTime
            event.startTimeZone = calendarData.getTimeZoneId()
            val repeatRule = parsedRecurrence.createRecurrenceString(event, calendarData)
            // A trailing newline is dropped and ";FROMCOMP" is added for repeats counted from the
            // completion date, e.g. "RRULE:FREQ=WEEKLY\n" becomes "FREQ=WEEKLY;FROMCOMP" once the
            // prefix below is removed.
            val repeatRuleWithCompletion = StringUtils.stripEnd(repeatRule, "\n") +
                    (if (parsedRecurrence.is_byCompletionDate) ";FROMCOMP" else "")
            node.put("repeat", StringUtils.stripEnd(StringUtils.substringAfter(repeatRuleWithCompletion, "RRULE:"), "\n"))
        }

        val json = mapper.writeValueAsString(array)

        // The fields part asks the server to return folder and star along with each task.
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("tasks", json)
            .addFormDataPart("fields", "folder,star")
            .build()

        val client = HttpClientFactory.getClient()
        // A non-empty identifier selects the edit endpoint; otherwise the add endpoint is used.
        val request = Request.Builder()
            .url(
                HttpUrl.parse("https://api.toodledo.com/3/tasks/" +
                        (if (!task.identifier.isNullOrEmpty()) "edit" else "add") + ".php")!!.newBuilder()
                    .addQueryParameter("access_token", account.getOauth2accesstoken(appContext))
                    .build()
            )
            .post(requestBody)
            .build()
        val response = client.newCall(request).execute()
        // On success the first returned id is stored on the task and its upload flag is cleared;
        // the task is not saved here. On failure the flag stays set.
        if (response.isSuccessful) {
            val body = response.body()
            val node2: JsonNode = mapper.readTree(body?.string())
            if (node2.size() - 1 >= 0) {
                val x: JsonNode = node2[0]
                task.identifier = x["id"].valueAsText
                task.setNeedsUpload(false)
            }
        }
    }

    companion object {
        private fun createMapper(): ObjectMapper {
            return ObjectMapper()
        }

        /**
         * Downloads the given URL as a string.

         * @param url The URL.
         * @return The response body as a string.
         */
        private fun downloadString(url: String): String {
            // Delegates to HttpHelper.fetchPlain; errors come back in the body as JSON, which the
            // callers check.
            return HttpHelper.fetchPlain(url)
        }

        /**
         * Used together with clientSecret as the Basic credentials in refreshToken.
         */
        @JvmStatic
        val clientId: String
            get() = "YOUR_CLIENT_ID"

        @JvmStatic
        val clientSecret: String
            get() = "YOUR_CLIENT_SECRET"
    }
}
