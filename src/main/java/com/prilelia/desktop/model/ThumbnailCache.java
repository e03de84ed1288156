package com.prilelia.desktop.model;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import javax.imageio.ImageIO;

/**
 * Thumbnail cache for Google Drive file previews.
 * Uses an in-memory cache with disk storage and a background executor.
 */
public final class ThumbnailCache {

    /**
     * The cap counts entries, not bytes; reaching it evicts one entry per put.
     */
    private static final int MAX_CACHE_SIZE = 100; // Maximum number of cached thumbnails
    /**
     * 7 * 24 * 60 * 60 * 1000L = 604,800,000 ms; the product stays int until the final long
     * factor, and 604,800 fits easily.
     */
    private static final long MAX_CACHE_AGE_MS = 7 * 24 * 60 * 60 * 1000L; // 7 days
    private static final int THREAD_POOL_SIZE = 3; // Number of background threads

    private static Map<String, Image> images = new HashMap<>();
    private static Map<String, Long> timestamps = new HashMap<>(); // Track when images were cached
    /**
     * Fixed pool of three threads shared by every caller; extra tasks wait in the pool's unbounded
     * queue.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);

    /**
     * Gets the shared executor service used for background work.
     */
    public static ExecutorService getExecutor() {
        return executor;
    }

    /**
     * Stores an image in the cache.
     */
    public static synchronized void putImage(String link, Image image) {
        // If the cache is full, remove the oldest entry
        if (images.size() >= MAX_CACHE_SIZE) {
            // Linear scan for the earliest insert time; timestamps are set only on put, so an
            // often-read entry can still be evicted first.
            String oldestKey = null;
            long oldestTime = Long.MAX_VALUE;
            for (Map.Entry<String, Long> entry : timestamps.entrySet()) {
                if (entry.getValue() < oldestTime) {
                    oldestTime = entry.getValue();
                    oldestKey = entry.getKey();
                }
            }
            if (oldestKey != null) {
                images.remove(oldestKey);
                timestamps.remove(oldestKey);
            }
        }

        // Eviction runs before this put, so at capacity even replacing an existing link first
        // drops the oldest entry.
        images.put(link, image);
        timestamps.put(link, System.currentTimeMillis());
    }

    /**
     * Gets an image from the cache.
     */
    public static synchronized Image getImage(String link) {
        return images.get(link);
    }

    /**
     * Writes the cached thumbnail of the link to the disk cache as PNG.
     */
    public static void saveToDisk(String link) {
        try {
            File cacheDir = getCacheDirectory();
            if (!cacheDir.exists()) {
                // Also creates the parent folder under the home directory.
                cacheDir.mkdirs();
            }

            // The link is used verbatim as the file name, so it must be valid as one.
            File imageFile = new File(cacheDir, link + ".png");
            Image image = getImage(link);
            if (image != null) {
                ImageIO.write(SwingFXUtils.fromFXImage(image, null), "png", imageFile);
            }
        } catch (Exception e) {
            System.err.println("Error saving thumbnail to disk: " + e.getMessage());
        }
    }

    /**
     * Loads a thumbnail image from disk cache.
     */
    public static Image loadFromDisk(String link) {
        // Returns null when the file is missing, expired or loading throws; otherwise the file
        // loads synchronously, and bad image data shows in the Image's error state rather than as
        // an exception.
        try {
            File cacheDir = getCacheDirectory();
            File imageFile = new File(cacheDir, link + ".png");

            if (!imageFile.exists()) {
                return null;
            }

            // Check if file is too old
            long age = System.currentTimeMillis() - imageFile.lastModified();
            // Expired files are deleted here as a side effect, so a later call finds nothing.
            if (age > MAX_CACHE_AGE_MS) {
                imageFile.delete();
                return null;
            }

            // Load image from disk
            return new Image(imageFile.toURI().toString());

        } catch (Exception e) {
            System.err.println("Error loading thumbnail from disk: " + e.getMessage());
            return null;
        }
    }

    /**
     * Cleans up old thumbnails from disk cache.
     */
    public static void cleanupDiskCache() {
        // Returns at once; the scan runs on the shared pool. Files that cannot be removed stay
        // where they are.
        executor.execute(() -> {
            try {
                File cacheDir = getCacheDirectory();
                if (!cacheDir.exists()) {
                    return;
                }

                // listFiles yields null if the path is not a directory or cannot be read.
                File[] files = cacheDir.listFiles();
                if (files != null) {
                    long now = System.currentTimeMillis();
                    for (File file : files) {
                        long age = now - file.lastModified();
                        if (age > MAX_CACHE_AGE_MS) {
                            file.delete();
                        }
                    }
                }

            } catch (Exception e) {
                System.err.println("Error cleaning up cache: " + e.getMessage());
            }
        });
    }

    /**
     * Gets the cache directory path.
     */
    private static File getCacheDirectory() {
        String userHome = System.getProperty("user.home");
        return new File(userHome, ".prilelia/drive_thumbnails");
    }
}
