/*
 * Wraps the Gmail REST API v1 for the signed-in user ("me"), sending GET, POST and DELETE requests
 * through HttpClientFactory and parsing the JSON replies into the model classes. Every request
 * carries the OAuth2 access token as a Bearer header, and the object keeps no state between calls.
 * Thread and message searches go through the shared pager fetchAllPages, which follows
 * nextPageToken and merges pages until a count is reached. History uses its own loop that reads
 * every page. Label changes first fetch the server's label list to turn names into IDs, then post
 * a modify body.
 */
package com.prilelia.desktop.network.gmail

import com.prilelia.common.http.HttpClientFactory
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.model.json.GMailHistory
import com.prilelia.desktop.model.json.GMailLabels
import com.prilelia.desktop.model.json.GMailSendAs
import com.prilelia.desktop.model.json.GMailThreads
import com.prilelia.desktop.model.json.GMailUserMessage
import com.prilelia.desktop.model.json.GMailUserMessages
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import okhttp3.MediaType
import org.apache.http.client.utils.URIBuilder
import java.io.IOException
import java.math.BigInteger

object GMailApi {

    /**
     * Fetches all msg labels for a users.
     *
     * @param accessToken OAuth2 access token
     *
     * @return all labels
     */
    @JvmStatic
    fun fetchLabels(accessToken: String): GMailLabels {
        val labels = HttpClientFactory.fetchWithAuth(
                "https://www.googleapis.com/gmail/v1/users/me/labels",
                "Bearer $accessToken",
        ).let { HttpClientFactory.parseJson<GMailLabels>(it, GMailLabels::class.java) }
        return labels
    }

    /**
     * Set the labels of a message (on the server).
     *
     * @param messageId Message to modify
     * @param accessToken OAuth2 access token
     * @param addLabelIDs Label name (!) to add
     * @param removeLabelIDs Label name (!) to remove
     */
    fun modifyMessageLabels(
            messageId: String,
            accessToken: String,
            addLabelIDs: List<MailLabel>,
            removeLabelIDs: List<MailLabel>,
    ) {
        // Labels are matched by name, so a MailLabel whose name is not on the server is dropped by
        // mapNotNull without error. If two server labels share a name, associateBy keeps the last
        // one. If the reply has no labels, the map is empty, but the modify request is still
        // posted.
        val allLabels = fetchLabels(accessToken).labels?.associateBy { it.name } ?: emptyMap()

        sendLabelChanges(
                messageId,
                accessToken,
                addLabelIDs.mapNotNull { allLabels[it.name]?.id },
                removeLabelIDs.mapNotNull { allLabels[it.name]?.id },
        )
    }

    @JvmStatic
    private fun sendLabelChanges(
            messageId: String,
            accessToken: String,
            addLabelIDs: List<String>,
            removeLabelIDs: List<String>,
    ) {
        // A key is only set when its list is non-empty, so an empty array is never sent; if both
        // lists are empty, the body is just "{}".
        val mapper = ObjectMapper()
        val json = mapper.createObjectNode()
        val addLabelsArray = mapper.createArrayNode()
        for (entry in addLabelIDs) {
            addLabelsArray.add(entry)
        }
        if (addLabelIDs.isNotEmpty()) {
            json.set<JsonNode>("addLabelIds", addLabelsArray)
        }

        val removeLabelsArray = mapper.createArrayNode()
        for (entry in removeLabelIDs) {
            removeLabelsArray.add(entry)
        }
        if (removeLabelIDs.isNotEmpty()) {
            json.set<JsonNode>("removeLabelIds", removeLabelsArray)
        }

        // The returned value is ignored; the body is the JSON text encoded as UTF-8.
        HttpClientFactory.postBytes(
                "https://www.googleapis.com/gmail/v1/users/me/messages/${messageId}/modify",
                "Bearer $accessToken",
                json.toString().toByteArray(Charsets.UTF_8),
                MediaType.parse("application/json")
        )
    }

    /**
     * Lists threads, loading pages of 30 until at least 30 threads are loaded
     * or no further page exists.
     *
     * @param accessToken OAuth2 access token
     *
     * @return the loaded threads
     */
    fun listThreads(accessToken: String, limit: Int): List<GMailThreads.GMailThread> {
        val maxResultsPerPage = 30
        val request = URIBuilder("https://www.googleapis.com/gmail/v1/users/me/threads")
                .addParameter("maxResults", maxResultsPerPage.toString())
                .addParameter("fields", "threads(id,snippet,historyId,messages(id)),nextPageToken")

        // The stop count passed here is the page size, so usually one page of up to 30 threads is
        // read. A further page is fetched only while the merged total stays below 30 and a
        // nextPageToken exists.
        val threads = fetchAllPages(
            accessToken = accessToken,
            request = request,
            limit = maxResultsPerPage,
            resultClass = GMailThreads::class.java,
            extractPageToken = GMailThreads::nextPageToken,
            mergeResults = { gmail1, gmail2 ->
                val list = ArrayList<GMailThreads.GMailThread>()
                list.addAll(gmail1.threads!!)
                list.addAll(gmail2.threads!!)
                gmail1.threads = list
                gmail1
            },
            countItems = { it.threads?.size ?: 0 }
        ).threads!!
        return threads
    }

    fun findMessagesByRfcId(accessToken: String, messageId: String): List<GMailUserMessage> {
        // With one result per page and a stop count of 1, paging ends as soon as a page holds a
        // message. It continues only past pages that come back empty with a token. rfc822msgid is
        // the Gmail search operator for the Message-ID header.
        val maxResultsPerPage = 1
        val request = URIBuilder("https://www.googleapis.com/gmail/v1/users/me/messages")
            .addParameter("maxResults", maxResultsPerPage.toString())
            .addParameter("q", "rfc822msgid:${messageId}")

        return fetchAllPages(
            accessToken = accessToken,
            request = request,
            limit = maxResultsPerPage,
            resultClass = GMailUserMessages::class.java,
            extractPageToken = GMailUserMessages::nextPageToken,
            mergeResults = { gmail1, gmail2 ->
                val list = ArrayList<GMailUserMessage>()
                list.addAll(gmail1.messages!!)
                list.addAll(gmail2.messages!!)
                gmail1.messages = list
                gmail1
            },
            countItems = { it.messages?.size ?: 0 }
        ).messages!!
    }

    /**
     * Generic pager that fetches pages, merges each into the result, and stops when no token
     * remains or countItems reaches limit. The count is checked only after a whole page is merged,
     * so the result can exceed limit. For example, with limit 30, pages of 20 and 25 give 45
     * items.
     */
    @JvmStatic
    private fun <T> fetchAllPages(
        accessToken: String,
        request: URIBuilder,
        limit: Int,
        resultClass: Class<T>,
        extractPageToken: (T) -> String?,
        mergeResults: (T, T) -> T,
        countItems: (T) -> Int
    ): T {
        var pageToken: String? = null
        var result: T? = null

        do {
            if (pageToken != null) {
                // setParameter replaces the previous page's token instead of adding a second one.
                // This mutates the caller's URIBuilder, which keeps the last token afterwards.
                request.setParameter("pageToken", pageToken)
            }
            val page = HttpClientFactory.fetchWithAuth(
                request.build().toString(),
                "Bearer $accessToken",
            ).let { HttpClientFactory.parseJson<T>(it, resultClass) }

            // The first page becomes the result object itself; later pages are folded into it
            // through mergeResults.
            result = if (result == null) {
                page
            } else {
                mergeResults(result, page)
            }

            pageToken = extractPageToken(page)
        } while (pageToken != null && countItems(result!!) < limit)

        return result!!
    }

    @JvmStatic
    fun getThread(accessToken: String, threadId: String): GMailThreads.GMailThread {
        return HttpClientFactory.fetchWithAuth(
            "https://www.googleapis.com/gmail/v1/users/me/threads/${threadId}",
            "Bearer $accessToken",
        ).let { HttpClientFactory.parseJson<GMailThreads.GMailThread>(it, GMailThreads.GMailThread::class.java) }
    }

    @JvmStatic
    fun getMessage(accessToken: String, id: String): GMailUserMessage {
        val request = URIBuilder("https://www.googleapis.com/gmail/v1/users/me/messages/${id}")
        return HttpClientFactory.fetchWithAuth(
                request.build().toString(),
                "Bearer $accessToken",
        ).let { HttpClientFactory.parseJson<GMailUserMessage>(it, GMailUserMessage::class.java) }
    }

    @JvmStatic
    fun getRawMessage(accessToken: String, id: String): GMailUserMessage {
        // The query is part of the path string; URIBuilder parses it, so format=raw is sent as a
        // real query parameter. The server then returns the message in raw form instead of a
        // parsed payload.
        val request = URIBuilder("https://www.googleapis.com/gmail/v1/users/me/messages/${id}?format=raw")
        val rawMessage = HttpClientFactory.fetchWithAuth(
                request.build().toString(),
                "Bearer $accessToken",
        ).let { HttpClientFactory.parseJson<GMailUserMessage>(it, GMailUserMessage::class.java) }
        return rawMessage
    }

    @JvmStatic
    fun getDraft(accessToken: String, id: String): GMailUserMessage {
        // The drafts reply is parsed with the same class as a message.
        val request = URIBuilder("https://www.googleapis.com/gmail/v1/users/me/drafts/${id}")
        val rawMessage = HttpClientFactory.fetchWithAuth(
                request.build().toString(),
                "Bearer $accessToken",
        ).let { HttpClientFactory.parseJson<GMailUserMessage>(it, GMailUserMessage::class.java) }
        return rawMessage
    }

    fun listHistory(accessToken: String, startHistoryId: BigInteger, limit: Int): GMailHistory {
        // All pages are collected at 500 entries each, and the loop stops only when the token is
        // null or blank.
        val maxResultsPerPage = 500

        // Collect all pages..
        val result = GMailHistory()
        var nextPageToken: String? = null
        do {
            val currentHistory = fetchHistoryPage(accessToken, nextPageToken, maxResultsPerPage, startHistoryId)
            result.history.addAll(currentHistory.history)
            // Overwritten on every page, so the result carries the historyId of the last page
            // read.
            result.historyId = currentHistory.historyId

            nextPageToken = currentHistory.nextPageToken
        } while (!nextPageToken.isNullOrBlank())

        return result
    }

    @JvmStatic
    private fun fetchHistoryPage(accessToken: String, pageToken: String?, limit: Int, startHistoryId: BigInteger): GMailHistory {
        val request = URIBuilder("https://www.googleapis.com/gmail/v1/users/me/history")
                .addParameter("maxResults", limit.toString())
                .addParameter("startHistoryId", startHistoryId.toString())

        // Each page builds a new URIBuilder, so addParameter cannot leave a duplicate token here.
        if (pageToken != null) {
            request.addParameter("pageToken", pageToken)
        }

        return HttpClientFactory.fetchWithAuth(
                request.build().toString(),
                "Bearer $accessToken",
        ).let { HttpClientFactory.parseJson<GMailHistory>(it, GMailHistory::class.java) }
    }

    @JvmStatic
    fun getSendAs(accessToken: String): GMailSendAs {
        // Returns the account's send-as addresses as parsed by GMailSendAs.
        val request = URIBuilder("https://www.googleapis.com/gmail/v1/users/me/settings/sendAs")
        return HttpClientFactory.fetchWithAuth(
                request.build().toString(),
                "Bearer $accessToken",
        ).let { HttpClientFactory.parseJson<GMailSendAs>(it, GMailSendAs::class.java) }
    }

    @JvmStatic
    fun deleteMessage(message: MailMessage, accessToken: String) {
        // A message without a server mailId is skipped and no request is sent.
        val id = message.mailId ?: return

        val response = HttpClientFactory.getClient().newCall(
            HttpClientFactory.newRequest(
                "https://www.googleapis.com/gmail/v1/users/me/messages/${id}",
                "Bearer $accessToken",
            ).delete()
                .build()
        ).execute()

        // A 404 counts as success, so deleting an already-removed message does not fail. Any other
        // non-2xx status throws an IOException with no message.
        val is404 = response.code() == 404
        if (!response.isSuccessful && !is404) {
            throw IOException()
        } else {
            return // Deleted, or already gone
        }
    }
}
