/*
 * Wraps Microsoft Graph v1.0 REST calls for To Do lists, tasks and checklist items, Outlook
 * categories, calendars, events, attachments and invitation responses. Each request except the
 * upload-session PUTs passes through the authenticate extension at the bottom, which runs the
 * account's OAuth2 step and adds a Bearer header. The verb helpers run the call synchronously and
 * hand the response to checked, which throws on a failing status and otherwise returns the body
 * text. The typed methods build the URL, write request objects with Jackson mappers from MailUtils
 * and read the returned text into result classes; several also throw when a successful body
 * carries an error object. Calendar delta sync uses the companion's endSyncRange as its upper
 * bound.
 */
package com.prilelia.common.exchange.json

import app.color.ColorUtils
import com.prilelia.common.account.Account2
import com.prilelia.desktop.controller.MailUtils
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.persistency.CalendarData
import okhttp3.MediaType
import com.prilelia.common.http.HttpClientFactory
import okhttp3.Request
import com.prilelia.common.http.HttpStatusException
import okhttp3.RequestBody
import org.codehaus.jackson.map.SerializationConfig
import org.joda.time.LocalDate
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * Holds the account and the ColorUtils instance that authenticate receives on every request; apart
 * from the client below it keeps no state between calls.
 */
class ExchangeGraphAPI(val account: Account2, val contentResolver: ColorUtils) {

	/**
	 * newBuilder starts from the shared factory client's settings and overrides only the three
	 * timeouts; it is built once for each instance.
	 */
	private val okHttpClient = HttpClientFactory.getClient().newBuilder()
			.connectTimeout(30, TimeUnit.SECONDS)
			.readTimeout(30, TimeUnit.SECONDS)
			.writeTimeout(30, TimeUnit.SECONDS)
			.build()

	/**
	 * Returns the signed-in user's JSON as text, unparsed.
	 */
	fun getMeUser(): String? {
		return get("https://graph.microsoft.com/v1.0/me")
	}

	fun get(url: String): String? {
		// Only get uses the client with 30-second timeouts. The other verbs use the shared client
		// with the program's timeouts.
		val response = okHttpClient.newCall(Request.Builder().url(url).authenticate(account, contentResolver).build()).execute()
		// The body text of a successful answer, null when it has no body.
		return checked(response)
	}

	/**
	 * On a failing status, checked throws, so the return is reached only for a success. The stream
	 * stays open on the live response, and the caller must close it; null only when there is no
	 * body.
	 */
	fun getByteStream(url: String): InputStream? {
		val response = HttpClientFactory.getClient().newCall(Request.Builder().url(url).authenticate(account, contentResolver).build()).execute()
		if (!response.isSuccessful) {
			checked(response)
		}
		return response.body()?.byteStream()
	}

	/**
	 * A failing status throws: GraphAPIException with Graph's error object, else HttpStatusException.
	 */
	private fun checked(response: okhttp3.Response): String? {
		// string() consumes the body, so it is read once, before the status check, and the same
		// text serves both the error parse and the return value.
		val text = response.body()?.string()
		if (!response.isSuccessful) {
			val error = try {
				// Takes the top-level error field of the JSON body. A body that is not JSON makes
				// readTree throw an IOException, which leads to HttpStatusException. Example: a
				// 404 whose body has an error object throws GraphAPIException; a 502 with an HTML
				// page throws HttpStatusException with the message "HTTP 502" and the URL.
				MailUtils.createObjectMapper().readTree(text)?.get("error")?.let { MailUtils.createObjectMapper().readValue(it, GraphAPIError::class.java) }
			} catch (e: IOException) {
				null
			}
			if (error != null) {
				throw GraphAPIException(error)
			}
			throw HttpStatusException("HTTP ${response.code()} ${response.request().url()}", response.code())
		}
		return text
	}

	fun post(url: String, body: RequestBody): String? {
		val response = HttpClientFactory.getClient().newCall(Request.Builder().url(url).authenticate(account, contentResolver).post(body).build()).execute()
		return checked(response)
	}

	fun patch(url: String, body: RequestBody): String? {
		val response = HttpClientFactory.getClient().newCall(Request.Builder().url(url).authenticate(account, contentResolver).patch(body).build()).execute()
		return checked(response)
	}

	fun put(url: String, body: RequestBody): String? {
		val response = HttpClientFactory.getClient().newCall(Request.Builder().url(url).authenticate(account, contentResolver).put(body).build()).execute()
		return checked(response)
	}

	fun delete(url: String): String? {
		val response = HttpClientFactory.getClient().newCall(Request.Builder().url(url).authenticate(account, contentResolver).delete().build()).execute()
		return checked(response)
	}

	/**
	 * Reads this one response only and follows no further link; a null value field gives an empty
	 * list.
	 */
	fun getTodoLists(): List<GraphToDoTaskList> {
		return (MailUtils.createObjectMapper().readValue(get("https://graph.microsoft.com/v1.0/me/todo/lists"), ResultGraphToDoTaskList::class.java)?.value ?: listOf<GraphToDoTaskList>())
	}

	/**
	 * Same shape as getTodoLists: one response, empty list when value is null.
	 */
	fun getMasterCategories(): List<GraphExchangeCategory> {
		return MailUtils.createObjectMapper().readValue(get("https://graph.microsoft.com/v1.0/me/outlook/masterCategories"), ResultGraphExchangeCategories::class.java).value ?: listOf()
	}

	/**
	 * The identifier goes into the path as given; a null identifier becomes the text "null" in the
	 * URL.
	 */
	fun getTodoTasks(identifier: String?): ResultGraphToDoTasks {
		val tasksJson = get("https://graph.microsoft.com/v1.0/me/todo/lists/${identifier}/tasks")
		return MailUtils.createObjectMapper().readValue(tasksJson, ResultGraphToDoTasks::class.java)
	}

	/**
	 * The link is requested as a full URL with the same authentication and timeouts as get, and
	 * parsed into the same result type as getTodoTasks.
	 */
	fun getTodoTasksFromLink(link: String): ResultGraphToDoTasks {
		val tasksJson = get(link)
		return MailUtils.createObjectMapper().readValue(tasksJson, ResultGraphToDoTasks::class.java)
	}

	fun createTodoTask(listIdentifier: String, task: GraphToDoTask): GraphToDoTask {
		val mapper = MailUtils.createObjectMapper()
		// The setting applies to this fresh mapper only, so null fields of the task are left out
		// of the request; the response is read by a separate new mapper.
		mapper.getSerializationConfig().disable(SerializationConfig.Feature.WRITE_NULL_PROPERTIES)
		val jsonOfTask = mapper.writeValueAsString(task)
		val responseJson = post("https://graph.microsoft.com/v1.0/me/todo/lists/$listIdentifier/tasks",
				RequestBody.create(MediaType.parse("application/json"), jsonOfTask))
		val outputTask = MailUtils.createObjectMapper().readValue(responseJson, GraphToDoTask::class.java)
		// A failing status has thrown in post; an error field in a successful body throws here.
		if (outputTask.error != null) {
			throw GraphAPIException(outputTask.error!!)
		}
		return outputTask
	}

	/**
	 * Updates a task. Null properties are left out of the request, so values that should be
	 * cleared need to be set explicitly.
	 */
	fun updateTodoTask(listIdentifier: String, task: GraphToDoTask): GraphToDoTask {
		val mapper = MailUtils.createObjectMapper()
		mapper.getSerializationConfig().disable(SerializationConfig.Feature.WRITE_NULL_PROPERTIES)
		val jsonOfTask = mapper.writeValueAsString(task)

		// The log line holds presence flags, counts and enum-like values rather than the task's
		// text or dates.
		AppLog.logInfo("PrileLia", describeTodoTaskUpdate(task))

		val responseJson = patch("https://graph.microsoft.com/v1.0/me/todo/lists/${listIdentifier}/tasks/${task.id}",
				RequestBody.create(MediaType.parse("application/json"), jsonOfTask))
		val outputTask = MailUtils.createObjectMapper().readValue(responseJson, GraphToDoTask::class.java)
		if (outputTask.error != null) {
			val error = outputTask.error!!
			AppLog.logError(
					"PrileLia",
					"Graph ToDo update rejected: code=${error.code}, innerCode=${error.innerError?.code}, requestId=${error.innerError?.requestId ?: error.requestId}"
			)
			throw GraphAPIException(error)
		}
		return outputTask
	}

	/**
	 * Turns off the reminder of a task explicitly.
	 */
	fun disableTodoTaskReminder(listIdentifier: String, taskIdentifier: String) {
		// A fixed literal body, so only isReminderOn is patched, whatever other fields a
		// GraphToDoTask would serialize.
		val patchJson = "{\"isReminderOn\":false}"
		val responseJson = patch(
				"https://graph.microsoft.com/v1.0/me/todo/lists/$listIdentifier/tasks/$taskIdentifier",
				RequestBody.create(MediaType.parse("application/json"), patchJson)
		)
		// The parsed task is used only for its error field and then dropped.
		val outputTask = MailUtils.createObjectMapper().readValue(responseJson, GraphToDoTask::class.java)
		val error = outputTask.error
		if (error != null) {
			throw GraphAPIException(error)
		}
	}

	/**
	 * Builds one log line: for ids, dates and body only whether they are present, for lists their
	 * size, for status, importance and recurrence settings their values. Example: a task without
	 * recurrence yields recurrenceType=null and recurrenceDaysOfWeekCount=0.
	 */
	private fun describeTodoTaskUpdate(task: GraphToDoTask): String {
		val pattern = task.recurrence?.pattern
		val range = task.recurrence?.range
		return buildString {
			append("Graph ToDo update payload: ")
			append("idPresent=").append(task.id != null).append(", ")
			append("status=").append(task.status).append(", ")
			append("importance=").append(task.importance).append(", ")
			append("dueDatePresent=").append(task.dueDateTime != null).append(", ")
			append("reminderOn=").append(task.isReminderOn).append(", ")
			append("reminderDatePresent=").append(task.reminderDateTime != null).append(", ")
			append("bodyPresent=").append(task.body != null).append(", ")
			append("bodyType=").append(task.body?.contentType).append(", ")
			append("categoryCount=").append(task.categories?.size ?: 0).append(", ")
			append("recurrenceType=").append(pattern?.type).append(", ")
			append("recurrenceInterval=").append(pattern?.interval).append(", ")
			append("recurrenceDayOfMonth=").append(pattern?.dayOfMonth).append(", ")
			append("recurrenceMonth=").append(pattern?.month).append(", ")
			append("recurrenceDaysOfWeekCount=").append(pattern?.daysOfWeek?.size ?: 0).append(", ")
			append("recurrenceFirstDayOfWeek=").append(pattern?.firstDayOfWeek).append(", ")
			append("recurrenceIndex=").append(pattern?.index).append(", ")
			append("recurrenceRangeType=").append(range?.type).append(", ")
			// When range is null, isNullOrBlank sees null and returns true, so the negated flag
			// reads false.
			append("recurrenceStartDatePresent=").append(!range?.startDate.isNullOrBlank()).append(", ")
			append("recurrenceEndDatePresent=").append(!range?.endDate.isNullOrBlank()).append(", ")
			append("recurrenceTimeZonePresent=").append(!range?.recurrenceTimeZone.isNullOrBlank())
		}
	}

	fun getTodoTask(listIdentifier: String, taskIdentifier: String): GraphToDoTask {
		val taskJson = get("https://graph.microsoft.com/v1.0/me/todo/lists/${listIdentifier}/tasks/${taskIdentifier}")
		// The elvis fires only if readValue yields null, as it does for a body of the JSON literal
		// null.
		val task = MailUtils.createObjectMapper().readValue(taskJson, GraphToDoTask::class.java)
				?: throw IOException("Graph returned no task for an existing task ID")
		val error = task.error
		if (error != null) {
			throw GraphAPIException(error)
		}
		// A null id in the answer also fails here, since null never equals the non-null
		// taskIdentifier.
		if (task.id != taskIdentifier) {
			throw IOException("Graph returned a missing or unexpected task ID")
		}
		return task
	}

	/**
	 * The task's id goes into the path as is; null fields of the checklist item are left out of
	 * the request body.
	 */
	fun createChecklistItem(listIdentifier: String, task: GraphToDoTask, checkListItem: GraphCheckListItem): GraphCheckListItem {
		val mapper = MailUtils.createObjectMapper()
		mapper.getSerializationConfig().disable(SerializationConfig.Feature.WRITE_NULL_PROPERTIES)
		val jsonOfCheckListItem = mapper.writeValueAsString(checkListItem)
		val responseJson = post("https://graph.microsoft.com/v1.0/me/todo/lists/$listIdentifier/tasks/${task.id}/checklistItems",
				RequestBody.create(MediaType.parse("application/json"), jsonOfCheckListItem))
		val outputListItem = MailUtils.createObjectMapper().readValue(responseJson, GraphCheckListItem::class.java)
		if (outputListItem.error != null) {
			throw GraphAPIException(outputListItem.error!!)
		}
		return outputListItem
	}

	/**
	 * Updates a checklist item. Null properties are left out of the request, so values that
	 * should be cleared need to be set explicitly.
	 */
	fun updateChecklistItem(listIdentifier: String, task: GraphToDoTask, checkListItem: GraphCheckListItem): GraphCheckListItem {
		// Clears createdDateTime on the caller's object, so with nulls skipped it is not sent; the
		// change stays on the passed item after the call returns.
		checkListItem.createdDateTime = null
		val mapper = MailUtils.createObjectMapper()
		// This mapper keeps default settings and only reads the response; the request body is
		// written by a separate mapper that skips nulls.
		val responseJson = patch("https://graph.microsoft.com/v1.0/me/todo/lists/$listIdentifier/tasks/${task.id}/checklistItems/${checkListItem.id}",
				RequestBody.create(MediaType.parse("application/json"), MailUtils.createObjectMapper().apply {
					getSerializationConfig().disable(SerializationConfig.Feature.WRITE_NULL_PROPERTIES)
				}.writeValueAsString(checkListItem)))
		val outputListItem = mapper.readValue(responseJson, GraphCheckListItem::class.java)
		if (outputListItem.error != null) {
			throw GraphAPIException(outputListItem.error!!)
		}
		return outputListItem
	}

	/**
	 * Returns the whole result object as parsed, with no check for an error field.
	 */
	fun getChecklistItems(listIdentifier: String, taskIdentifier: String): ResultChecklistItems {
		val jsonResponse = get("https://graph.microsoft.com/v1.0/me/todo/lists/$listIdentifier/tasks/$taskIdentifier/checklistItems")
		return MailUtils.createObjectMapper().readValue(jsonResponse, ResultChecklistItems::class.java)
	}

	fun deleteChecklistItem(listIdentifier: String, taskIdentifier: String, checkListItemIdentifier: String) {
		// A failed delete throws from delete.
		delete("https://graph.microsoft.com/v1.0/me/todo/lists/$listIdentifier/tasks/$taskIdentifier/checklistItems/$checkListItemIdentifier")
	}

	fun deleteTodoList(listIdentifier: String) {
		delete("https://graph.microsoft.com/v1.0/me/todo/lists/$listIdentifier")
	}

	fun deleteTodoTask(listIdentifier: String, taskIdentifier: String) {
		delete("https://graph.microsoft.com/v1.0/me/todo/lists/$listIdentifier/tasks/$taskIdentifier")
	}

	/**
	 * Writes the list with the mapper's default settings, without the null-skipping used for tasks
	 * and checklist items, and checks no error field in the answer.
	 */
	fun postTodoTaskList(taskList: GraphToDoTaskList): GraphToDoTaskList {
		return MailUtils.createObjectMapper().readValue(post("https://graph.microsoft.com/v1.0/me/todo/lists",
				RequestBody.create(MediaType.parse("application/json"), MailUtils.createObjectMapper().writeValueAsString(taskList))), GraphToDoTaskList::class.java)
	}

	/**
	 * Each read of this property sends a new request; nothing is cached.
	 */
	val calendarsRaw: String?
		get() = get("https://graph.microsoft.com/v1.0/me/calendars")

	val calendars: ResultGraphCalendarList
		get() = MailUtils.createObjectMapper().readValue(get("https://graph.microsoft.com/v1.0/me/calendars"), ResultGraphCalendarList::class.java)

	fun getCalendarsOfGroup(group: GraphCalendarGroup): ResultGraphCalendarList {
		// $select limits the answer to id, name and canEdit; the backslash keeps Kotlin from
		// treating $select as a template.
		return MailUtils.createObjectMapper().readValue(get("https://graph.microsoft.com/v1.0/me/calendarGroups/${group.id}/calendars?\$select=id,name,canEdit"), ResultGraphCalendarList::class.java)
	}

	val calendarGroups: ResultGraphCalendarGroupList
		get() = MailUtils.createObjectMapper().readValue(get("https://graph.microsoft.com/v1.0/me/calendarGroups"), ResultGraphCalendarGroupList::class.java)

	/**
	 * The calendar's idurl goes into the path as stored; the result is one response, parsed as is.
	 */
	fun getEvents(calendar: Calendar): ResultGraphEventsList {
		return MailUtils.createObjectMapper().readValue(get("https://graph.microsoft.com/v1.0/me/calendars/${calendar.idurl}/events"), ResultGraphEventsList::class.java)
	}

	/**
	 * The event is written with the serializing mapper and the answer read with the plain one; the
	 * same split holds in updateEvent, addAttachment, createUploadSession and sendResponse.
	 */
	fun createEvent(event: GraphEvent, calendar: Calendar): ResultGraphEvent {
		return MailUtils.createObjectMapper().readValue(post(
				"https://graph.microsoft.com/v1.0/me/calendars/${calendar.idurl}/events",
				RequestBody.create(MediaType.parse("application/json"), MailUtils.createSerializingObjectMapper().writeValueAsString(event))), ResultGraphEvent::class.java)
	}

	fun updateEvent(event: GraphEvent, calendar: Calendar): ResultGraphEvent {
		return MailUtils.createObjectMapper().readValue(patch(
				"https://graph.microsoft.com/v1.0/me/calendars/${calendar.idurl}/events/${event.id}",
				RequestBody.create(MediaType.parse("application/json"), MailUtils.createSerializingObjectMapper().writeValueAsString(event))), ResultGraphEvent::class.java)
	}

	fun getEvent(identifier: String, calendar: Calendar): GraphEvent {
		return MailUtils.createObjectMapper().readValue(get("https://graph.microsoft.com/v1.0/me/calendars/${calendar.idurl}/events/$identifier"), GraphEvent::class.java)
	}

	fun deleteEvent(identifier: String, calendar: Calendar): ResultGraphEvent {
		// Graph answers a delete with 204 and no body: the result then carries the deleted id.
		val text = delete("https://graph.microsoft.com/v1.0/me/calendars/${calendar.idurl}/events/$identifier")
		return if (text.isNullOrBlank()) ResultGraphEvent().apply { id = identifier } else MailUtils.createObjectMapper().readValue(text, ResultGraphEvent::class.java)
	}

	fun getDeltaEvents(calendar: Calendar, startYear: Int): ResultGraphDeltaEventsList {
		// %04d pads the year to four digits, for example 987 becomes "0987", and the time is fixed
		// at midnight with a literal Z.
		val startDateTime = "%04d-01-01T00:00:00Z".format(startYear)
		// Formats the companion's endSyncRange with milliseconds; the Z is a literal in the
		// pattern, not a zone conversion.
		val dse = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH).format(endSyncRange.toDate())
		return MailUtils.createObjectMapper().readValue(get("https://graph.microsoft.com/v1.0/me/calendars/${calendar.idurl}/calendarView/delta?startDateTime=$startDateTime&endDateTime=$dse"), ResultGraphDeltaEventsList::class.java)
	}

	fun getDelta(link: String): ResultGraphDeltaEventsList {
		// A refused delta token comes back as the result's error, so the caller can start over.
		return try {
			// Only GraphAPIException is turned into a result; HttpStatusException and I/O failures
			// still propagate to the caller.
			MailUtils.createObjectMapper().readValue(get(link), ResultGraphDeltaEventsList::class.java)
		} catch (e: GraphAPIException) {
			ResultGraphDeltaEventsList().apply { error = e.error }
		}
	}

	fun getOccurrence(identifier: String?, calendar: Calendar, origStartTime: Date, useCalendarTimeZone: Boolean, calendarData: CalendarData): GraphEvent? {
		// Start and end are the same instant, and the first instance returned is taken. With
		// useCalendarTimeZone the time is formatted in calendarData's zone with milliseconds;
		// otherwise in GMT without them. Both forms end in a literal Z.
		val formattedDate = if (useCalendarTimeZone) SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH).also { it.timeZone = calendarData.timeZone }.format(origStartTime)
		else SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH).also { it.timeZone = TimeZone.getTimeZone("gmt") }.format(origStartTime)
		// No occurrence at that time throws NoSuchElementException.
		return MailUtils.createObjectMapper().readValue(get("https://graph.microsoft.com/v1.0/me/calendars/${calendar.idurl}/events/$identifier/instances?startDateTime=${formattedDate}&endDateTime=${formattedDate}"), ResultGraphEventsList::class.java)?.value?.firstOrNull()
				?: throw NoSuchElementException("No occurrence of $identifier at $formattedDate")

	}

	fun getAttachment(calendar: Calendar, eventId: String?, attachmentId: String?): InputStream? {
		// The $value segment asks for the raw attachment content; the stream comes from
		// getByteStream and must be closed by the caller.
		return getByteStream("https://graph.microsoft.com/v1.0/me/calendars/${calendar.idurl}/events/${eventId}/attachments/${attachmentId}/\$value")
	}

	fun getAttachments(eventId: String?): ResultGraphAttachmentsList {
		// Uses the /me/events path without a calendar, unlike the other attachment calls.
		val jsonStr = get("https://graph.microsoft.com/v1.0/me/events/${eventId}/attachments")
		return MailUtils.createObjectMapper().readValue(jsonStr, ResultGraphAttachmentsList::class.java)
	}

	/**
	 * The whole file is sent inline as Base64 inside the JSON body; type is the OData type name
	 * Graph uses for file attachments.
	 */
	fun addAttachment(calendar: Calendar, eventId: String?, filename: String?, byteArray: ByteArray): ResultGraphAttachment {
		val postResult = post("https://graph.microsoft.com/v1.0/me/calendars/${calendar.idurl}/events/${eventId}/attachments",
				RequestBody.create(MediaType.parse("application/json"), MailUtils.createSerializingObjectMapper().writeValueAsString(GraphFileAttachment().apply {
					type = "#microsoft.graph.fileAttachment"
					name = filename
					contentBytes = Base64.getEncoder().encodeToString(byteArray)
				})))
		return MailUtils.createObjectMapper().readValue(postResult, ResultGraphAttachment::class.java)
	}

	fun deleteAttachment(calendar: Calendar, eventId: String, attachmentId: String) {
		delete("https://graph.microsoft.com/v1.0/me/calendars/${calendar.idurl}/events/${eventId}/attachments/$attachmentId")
	}

	fun createUploadSession(calendar: Calendar, eventId: String, attachmentItem: GraphAttachmentItem): ResultGraphCreateUploadSession? {
		// Wraps the item in a GraphCreateUploadSession object and returns the parsed answer
		// without an error check.
		val postResult = post("https://graph.microsoft.com/v1.0/me/calendars/${calendar.idurl}/events/${eventId}/attachments/createUploadSession",
				RequestBody.create(MediaType.parse("application/json"), MailUtils.createSerializingObjectMapper().writeValueAsString(GraphCreateUploadSession().apply {
					this.attachmentItem = attachmentItem
				})))
		return MailUtils.createObjectMapper().readValue(postResult, ResultGraphCreateUploadSession::class.java)
	}

	fun uploadFileTo(uploadUrl: String, file: File) {
		// The file is sent as raw bytes in PUTs of consecutive byte ranges, each below 4 MB. The
		// upload URL is pre-authenticated, so these requests carry no Authorization header. The
		// responses are discarded.
		val chunkSize = 320 * 1024 * 12
		RandomAccessFile(file, "r").use { raf ->
			val total = raf.length()
			var offset = 0L
			// An empty file sends no request at all.
			while (offset < total) {
				// The last chunk is the remainder; toInt is within range because the size never
				// exceeds chunkSize.
				val chunk = ByteArray(minOf(chunkSize.toLong(), total - offset).toInt())
				// readFully advances the file pointer, so successive reads line up with offset
				// without any seek.
				raf.readFully(chunk)
				val request = Request.Builder().url(uploadUrl)
						.addHeader("Content-Range", "bytes $offset-${offset + chunk.size - 1}/$total")
						.put(RequestBody.create(MediaType.parse("application/binary"), chunk))
						.build()
				// A failing chunk throws here and ends the loop; use still closes the file.
				checked(HttpClientFactory.getClient().newCall(request).execute())
				offset += chunk.size
			}
		}
	}

	/**
	 * CANCEL sits with the invitee answers but maps to the cancel action in sendResponse.
	 */
	enum class Response { CANCEL, ACCEPT, TENTATIVE, DECLINE }

	/**
	 * Sends a response (e.g. accepting) to an event invitation.
	 */
	fun sendResponse(appointment: GraphEvent, sendNotificationToOrganizer: Boolean, response: Response) {
		// Maps each value to the Graph action segment appended to the event URL.
		val action = when (response) {
			Response.ACCEPT -> "accept"
			Response.DECLINE -> "decline"
			Response.TENTATIVE -> "tentativelyAccept"
			Response.CANCEL -> "cancel"
		}
		val postUrl = "https://graph.microsoft.com/v1.0/me/events/${appointment.id}/${action}"
		// The body is {"sendResponse": flag}; the returned text is ignored, and a failing status
		// throws from post.
		post(postUrl, RequestBody.create(MediaType.parse("application/json"), MailUtils.createSerializingObjectMapper().writeValueAsString(mapOf("sendResponse" to sendNotificationToOrganizer))))
	}

	companion object {
		/**
		 * Computed once when the class is loaded: January 1 of the year twenty years after the
		 * year then current, and not recomputed while the process runs.
		 */
		val endSyncRange = LocalDate(LocalDate.now().year + 20, 1, 1)
	}
}

/**
 * Runs authenticateOAuth2 before reading the access token, so the header carries the token as it
 * stands after that step; both run again for every request built.
 */
fun Request.Builder.authenticate(account: Account2, contentResolver: ColorUtils): Request.Builder {
	account.authenticateOAuth2(contentResolver, false)
	return this.addHeader("Authorization", "Bearer ${account.getOauth2accesstoken(contentResolver)}")
}
