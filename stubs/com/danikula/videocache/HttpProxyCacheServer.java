/*
 * Stand-in for the video cache library's HttpProxyCacheServer, which no package registry serves.
 * Only what this SDK calls: it caches a source into a folder in the background and hands out the
 * cached file once it is whole, instead of serving the source through a local proxy.
 */
package com.danikula.videocache;

import android.util.Log;

import com.danikula.videocache.file.FileNameGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Caches played sources into a folder.
 */
public class HttpProxyCacheServer {

    private static final String TAG = HttpProxyCacheServer.class.getSimpleName();
    private static final String PARTIAL_SUFFIX = ".download";

    private final File mCacheRoot;
    private final FileNameGenerator mFileNameGenerator;

    public HttpProxyCacheServer(File cacheRoot, FileNameGenerator fileNameGenerator) {
        mCacheRoot = cacheRoot;
        mFileNameGenerator = fileNameGenerator;
    }

    /**
     * @return the path of the cached file when it is whole; else the url itself, while the source
     * is copied into the cache folder as "name.download" and renamed to "name" when complete
     */
    public String getProxyUrl(final String url) {
        final File cached = new File(mCacheRoot, mFileNameGenerator.generate(url));
        if (cached.exists()) {
            return cached.getPath();
        }
        Thread download = new Thread(new Runnable() {
            @Override
            public void run() {
                File partial = new File(cached.getPath() + PARTIAL_SUFFIX);
                try (InputStream in = new URL(url).openStream();
                     OutputStream out = new FileOutputStream(partial)) {
                    byte[] buffer = new byte[8192];
                    for (int read; (read = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, read);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Caching " + url + " failed: " + e);
                    partial.delete();
                    return;
                }
                partial.renameTo(cached);
            }
        });
        download.start();
        // Unlike the library, which answers with a local proxy url that caches while the player
        // reads, this returns the source url.
        return url;
    }
}
