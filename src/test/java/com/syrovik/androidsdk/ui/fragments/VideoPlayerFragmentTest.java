/*
 * Robolectric tests for VideoPlayerFragment that attach it to a FragmentActivity and read back
 * what its VideoView was told to play. The sources covered are a plain Uri, a token whose file
 * already sits in the Syrovik cache folder, and a token uploaded to a local VideoHostServer
 * through VideosService. For the uploaded token, playback first uses the server URL and then, once
 * the proxy has cached the file, the cached copy. reset clears the Syrovik token and server URL
 * and stops any server a test started.
 */
package com.syrovik.androidsdk.ui.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.VideoView;

import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.Syrovik;
import com.syrovik.androidsdk.io.IOUtils;
import com.syrovik.androidsdk.net.rest.services.videos.VideosService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import videohost.VideoHostServer;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerFragmentTest {

    /**
     * JUnit creates a new instance for each test, so every test gets its own freshly set-up
     * activity.
     */
    private final ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
    private VideoHostServer server;

    @After
    public void reset() {
        Syrovik.setAppToken(null);
        Syrovik.setServerUrl(null);
        if (server != null) server.stop();
    }

    private ShadowVideoView show(VideoPlayerFragment player) {
        // commitNow attaches the fragment synchronously, so its view exists for findViewById.
        // Because the call uses replace, showing a second player swaps out the first one.
        host.get().getSupportFragmentManager().beginTransaction().replace(android.R.id.content, player).commitNow();
        return shadowOf((VideoView) player.getView().findViewById(R.id.video_view));
    }

    @Test
    public void playsUriWithProgressUntilPreparedAndPausesWithTheActivity() {
        Uri uri = Uri.parse("file:///sdcard/take.mp4");
        VideoPlayerFragment player = VideoPlayerFragment.getInstance(uri);
        ShadowVideoView video = show(player);
        View progress = player.getView().findViewById(R.id.pb_progress);

        assertEquals(uri.toString(), video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Firing the prepared listener directly must hide the progress view that was visible until
        // then.
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(View.GONE, progress.getVisibility());

        // Pausing the host activity must pause playback.
        host.pause();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
    }

    @Test
    public void playsCachedTokenWithoutBuildingUrl() throws IOException {
        // No app token is set, so building a URL would fail.
        File cached = new File(Syrovik.getCacheFolder(), IOUtils.getVideoFileName("cachedtoken"));
        // The file is written under the name IOUtils gives the token, so the fragment finds it in
        // the cache folder.
        Files.write(cached.toPath(), new byte[] {1});

        assertEquals(cached.getPath(), show(VideoPlayerFragment.getInstance("cachedtoken")).getVideoURIString());
    }

    /**
     * Starts a server, points Syrovik at it, uploads the bytes from a temp file with
     * VideosService.create and returns the token from the JSON reply. The result is null if the
     * request failed, since onFailure only counts down.
     */
    private String uploadToServer(byte[] bytes) throws Exception {
        server = new VideoHostServer(0);
        Syrovik.setServerUrl(server.getUrl());
        Syrovik.setAppToken("app-token");
        File file = File.createTempFile("upload", ".mp4");
        Files.write(file.toPath(), bytes);
        // A one-element array lets the anonymous callback hand the token back to this method.
        final String[] token = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        new VideosService(RuntimeEnvironment.getApplication()).create(file, null, new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                done.countDown();
            }

            @Override public void onResponse(Call call, Response response) throws IOException {
                try {
                    token[0] = new JSONObject(response.body().string()).getString("token");
                } catch (Exception e) {
                    // JSON errors are rethrown as IOException because that is the only checked
                    // exception onResponse may throw.
                    throw new IOException(e);
                }
                done.countDown();
            }
        });
        RecorderDriver.await(done);
        return token[0];
    }

    @Test
    public void playsServerTokenThroughTheProxyThenFromItsCache() throws Exception {
        byte[] bytes = {4, 5, 6};
        String token = uploadToServer(bytes);
        // With nothing cached, the fragment plays this URL built from the server URL, the app
        // token and the video token.
        String url = server.getUrl() + "/v1/applications/app-token/videos/" + token + "/video.mp4";

        assertEquals(url, show(VideoPlayerFragment.getInstance(token)).getVideoURIString());
        // The proxy caches the video under a name made by SyrovikFileNameGenerator.
        for (int i = 0; i < 500 && IOUtils.checkVideoIsInCache(token) == null; i++) {
            Thread.sleep(10);
        }
        Uri cachedUri = IOUtils.checkVideoIsInCache(token);
        assertNotNull(cachedUri);
        assertArrayEquals(bytes, Files.readAllBytes(new File(cachedUri.getPath()).toPath()));
        // A second player for the same token now plays the cached file instead of the server URL.
        assertEquals(cachedUri.toString(), show(VideoPlayerFragment.getInstance(token)).getVideoURIString());
    }

    @Test
    public void extraArgsBecomeQueryParameters() throws Exception {
        String token = uploadToServer(new byte[] {7});
        // The extra args map must show up as query parameters of the played URL, here autoplay=1.
        Uri played = Uri.parse(show(VideoPlayerFragment.getInstance(token, Collections.singletonMap("autoplay", "1")))
                .getVideoURIString());
        assertEquals("1", played.getQueryParameter("autoplay"));
    }
}
