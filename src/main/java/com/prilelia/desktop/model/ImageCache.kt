/*
 * Serves icon images by URL from three layers: an in-memory map, then the CachedWeblinkImage
 * table, then a download. On a miss in both, getImage returns null and starts a daemon thread that
 * runs cacheImage, so later calls find the saved image in memory. store lets a caller hand in
 * bytes ahead of time, which the next cacheImage for that URL saves instead of downloading. The
 * single instance comes from getInstance, and its monitor guards all three maps.
 */
package com.prilelia.desktop.model

import com.prilelia.common.http.HttpClientFactory
import com.prilelia.desktop.model.db.CachedWeblinkImage
import com.prilelia.desktop.persistency.DatabaseAccess
import okhttp3.Request
import java.util.logging.Level
import java.util.logging.Logger

/**
 * Icon images by URL, kept in the CachedWeblinkImage table. An image that is not there yet is
 * downloaded in the background, so it shows from the next redraw on.
 */
class ImageCache private constructor() {
    private val images = HashMap<String, CachedWeblinkImage>()
    /**
     * URLs whose download was started; entries are added once and never removed, so getImage
     * starts at most one download per URL, even when that download fails.
     */
    private val requested = HashSet<String>()
    private val stored = HashMap<String, ByteArray>()

    @Synchronized
    fun getImage(url: String): CachedWeblinkImage? {
        images[url]?.let { return it }
        val image = DatabaseAccess.getInstance().findFirst(CachedWeblinkImage::class.java, "url=?", listOf<Any>(url))
        if (image != null) {
            images[url] = image
        } else if (requested.add(url)) {
            Thread({
                try {
                    cacheImage(url, false, false)
                } catch (e: Exception) {
                    Logger.getGlobal().log(Level.INFO, "Icon not loaded: $url", e)
                }
            }, "ImageCache").apply { isDaemon = true }.start()
        }
        return image
    }

    /**
     * Content already downloaded (e.g. from Google Drive) for the URL; cacheImage saves it instead of
     * fetching the URL.
     */
    @Synchronized
    fun store(url: String, data: ByteArray) {
        stored[url] = data
    }

    /**
     * Makes sure the image of the URL is in the table: it is fetched when it is not there or when
     * reload is set. A system icon is offered in the icon choice of keywords.
     */
    fun cacheImage(url: String, reload: Boolean, systemIcon: Boolean): CachedWeblinkImage {
        val db = DatabaseAccess.getInstance()
        val image = db.findFirst(CachedWeblinkImage::class.java, "url=?", listOf<Any>(url)) ?: CachedWeblinkImage()
        // Taking the bytes out under the lock means pre-stored bytes are saved only once; the
        // database and network calls run outside the lock.
        val data = synchronized(this) { stored.remove(url) }
        // New rows (pk 0), reload requests and pre-stored bytes get new content and a reset
        // _javaFXImage; otherwise an existing row is saved unchanged apart from systemIcon.
        if (image.pk == 0 || reload || data != null) {
            image.url = url
            image.image = data ?: download(url)
            image._javaFXImage = null
        }
        // systemIcon can only be switched on: once it is set, a later call with false keeps it
        // set.
        image.systemIcon = image.systemIcon || systemIcon
        db.save(image)
        synchronized(this) { images[url] = image }
        return image
    }

    private fun download(url: String): ByteArray {
        HttpClientFactory.getClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
            val body = response.body()
            // A non-2xx status or a missing body throws IOException; on getImage's thread it is
            // logged, and direct callers of cacheImage receive it.
            if (!response.isSuccessful || body == null) {
                throw java.io.IOException("HTTP " + response.code() + " for " + url)
            }
            return body.bytes()
        }
    }

    companion object {
        private val instance = ImageCache()

        @JvmStatic
        fun getInstance(): ImageCache = instance
    }
}
