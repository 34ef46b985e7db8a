package com.syrovik.androidsdk.io;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.support.annotation.Nullable;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.syrovik.androidsdk.Syrovik;
import com.syrovik.androidsdk.utils.DateTimeUtils;
import com.syrovik.androidsdk.utils.ValidationHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * IO utilities for managing cache files.
 */
public class IOUtils {
    public static final String TAG = IOUtils.class.getSimpleName();

    /**
     * Resolved once when the class loads, so later changes to external storage are not picked up.
     */
    public static final String DEFAULT_CACHE_FOLDER_PATH = Environment.getExternalStorageDirectory() + "/Syrovik";

    /**
     * 500 * 1024 * 1024 = 524,288,000 bytes, which still fits in an int.
     */
    public static final int DEFAULT_MAX_VIDEOS_SIZE = 500 * 1024 * 1024; /* 500 MB */
    public static final int DEFAULT_MAX_VIDEOS_COUNT = 100;
    /**
     * In megabytes, as getAvailableExternalMemorySize returns.
     */
    public static final int DEFAULT_MIN_AVAILABLE_FREE_SPACE = 100;
    public static final String SYMBOL_SEMICOLON = ";";

    /**
     * Get generated video file name
     *
     * @return video file name as string
     */
    public static String getVideoFileName() {
        return new StringBuilder(64)
                .append("Z_")
                .append("VIDEO")
                .append("_")
                .append(DateTimeUtils.getDateFormatted())
                .append(".mp4")
                .toString();
    }

    /**
     * Get generated video file name prefixed with the given token.
     *
     * @param token is sent video token
     * @return video file name as string
     */
    public static String getVideoFileName(String token) {
        return new StringBuilder(64)
                .append(token)
                .append("_Z_")
                .append("VIDEO")
                .append("_")
                .append(DateTimeUtils.getDateFormatted())
                .append(".mp4")
                .toString();
    }

    /**
     * Get generated snapshot file name
     *
     * @return snapshot file name as string
     */
    public static String getSnapshotFileName() {
        return new StringBuilder(64)
                .append("Z_")
                .append("COVER_")
                .append(DateTimeUtils.getDateFormatted())
                .append(".png")
                .toString();
    }

    /**
     * The folder is filled when it lists and any one limit is passed: more files than the max
     * count, a folder bigger than the max size, or too little free space.
     */
    public static boolean isCacheFilled(File cacheFolder) {
        // The files are listed twice; a change to the folder between the two calls can make the
        // count differ from the null check.
        return cacheFolder.listFiles() != null && (cacheFolder.listFiles().length > Syrovik.getMaxCachedVideosCount() || IOUtils.folderSize(cacheFolder) > Syrovik.getMaxCacheSize() || IOUtils.getAvailableExternalMemorySize() < DEFAULT_MIN_AVAILABLE_FREE_SPACE);
    }

    /**
     * Sums file sizes in bytes, recursing into subfolders; listFiles returning null for an
     * unreadable directory throws here.
     */
    public static long folderSize(File directory) {
        long length = 0;
        for (File file : directory.listFiles()) {
            if (file.isFile())
                length += file.length();
            else
                length += folderSize(file);
        }
        return length;
    }

    /**
     * Deletes the oldest entry (the smallest lastModified) of the cache folder.
     *
     * @return whether an entry was deleted
     */
    public static boolean deleteLastFile(File cacheFolder) {
        File[] files = cacheFolder.listFiles();
        boolean result = false;
        // files is null if cacheFolder is not a readable directory, which throws before this
        // check.
        if (files.length > 0) {
            File minFile = files[0];
            for (File file : files) {
                if (file.lastModified() < minFile.lastModified()) {
                    minFile = file;
                }
            }
            result = minFile.delete();
        } else Log.e(TAG, "No free space left.");
        return result;
    }

    /**
     * Free space on external storage in whole megabytes.
     */
    public static int getAvailableExternalMemorySize() {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        // getBlockSize and getAvailableBlocks are the int-returning StatFs calls; the product is
        // taken in long to avoid overflow.
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return (int) (availableBlocks * blockSize / (1024 * 1024));
    }

    /**
     * Divides by 1024 at most twice, so the unit depends on size: 500 gives 500 (bytes), 2,048
     * gives 2 (KB), 3,145,728 gives 3 (MB), and 5 GB gives 5,120 (MB).
     */
    public static int formatSize(long size) {
        if (size >= 1024) {
            size /= 1024;
            if (size >= 1024) {
                size /= 1024;
            }
        }
        return (int) size;
    }

    /**
     * Helper method to define content type for sending request.
     *
     * @param url is file uri.
     * @return appropriate mime type for this file
     */
    public static String getMimeType(String url) {
        String type = null;
        // Only the extension taken from the url decides the type; null is returned when there is
        // none or it is unknown.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (!ValidationHelper.isNullOrEmpty(extension)) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Save snapshot to the cache folder
     *
     * @param bitmap preview bitmap
     * @return snapshot file path, or null if the file could not be written
     */
    public static String saveSnapshot(Bitmap bitmap) {
        String path = Syrovik.getCacheFolder() + File.separator + getSnapshotFileName();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            path = null;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            }
        }
        return path;
    }

    /**
     * Helper method for checking the existence of the video in cache folder.
     *
     * @param videoToken is video token as string
     * @return video file uri if it exists in the cache folder, <code>null</code> otherwise
     */
    @Nullable
    public static Uri checkVideoIsInCache(String videoToken) {
        File cacheFolder = Syrovik.getCacheFolder();
        File[] files = cacheFolder.listFiles();
        if (files != null) {
            for (File file : files) {
                String path = file.getPath();
                // Matches any file whose path contains the token, and skips ones still marked as
                // downloading; the first match in listFiles order wins.
                if (path.contains(videoToken) && !path.contains(".download")) {
                    return Uri.parse(path);
                }
            }
        }
        return null;
    }
}
