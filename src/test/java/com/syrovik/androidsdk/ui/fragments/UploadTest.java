/*
 * Robolectric tests that record a take through RecorderDriver and check what reaches a local
 * VideoHostServer. Before each test, Syrovik is pointed at a new server with an app token and
 * AppCallback as the last-request callback, and the take is filled with a fixed byte pattern.
 * stopServer stops the server and clears all three Syrovik settings. The helpers record a take
 * with given extras, read the video token from the JSON the server answered with, and look the
 * video up on the server. Each test can then compare the stored bytes, args and streams with the
 * take.
 */
package com.syrovik.androidsdk.ui.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.ViewGroup;

import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.Syrovik;
import com.syrovik.androidsdk.net.rest.ProgressCallback;
import com.syrovik.androidsdk.net.rest.exceptions.RestResponseException;
import com.syrovik.androidsdk.utils.Constants;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import videohost.VideoHostServer;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    /** The app's callback for the last request. */
    static class AppCallback implements ProgressCallback {
        /**
         * Counted down once by either onFailure or onResponse, so waiting on it ends at the first
         * outcome; onProgressUpdate never counts it down.
         */
        final CountDownLatch done = new CountDownLatch(1);
        volatile String body;
        volatile IOException failure;
        volatile long progressTotal;

        @Override public void onFailure(Call call, IOException e) {
            failure = e;
            done.countDown();
        }

        @Override public void onResponse(Call call, Response response) throws IOException {
            // The body is read inside the callback because an OkHttp response body can be consumed
            // only once.
            body = response.body().string();
            done.countDown();
        }

        @Override public void onProgressUpdate(long sentBytes, long totalBytes) {
            // Only the total is kept; the tests compare it with the take's length to show progress
            // covered the whole file.
            progressTotal = totalBytes;
        }
    }

    private VideoHostServer server;
    private final AppCallback app = new AppCallback();
    /**
     * The take is 10,000 bytes, all set to 7 in startServer, so the server's copy can be compared
     * byte for byte.
     */
    private final byte[] take = new byte[10_000];

    @Before
    public void startServer() throws IOException {
        server = new VideoHostServer(0);
        Syrovik.setServerUrl(server.getUrl());
        Syrovik.setAppToken("app-token");
        Syrovik.setCallbackForLastRequest(app);
        Arrays.fill(take, (byte) 7);
        // Cameras and permissions are set up before any test launches the recorder.
        RecorderDriver.addCameras();
        RecorderDriver.grantAll();
    }

    @After
    public void stopServer() {
        server.stop();
        // Syrovik's settings are static, so they are cleared here to keep them from reaching the
        // next test.
        Syrovik.setServerUrl(null);
        Syrovik.setAppToken(null);
        Syrovik.setCallbackForLastRequest(null);
    }

    /**
     * Launches the recorder, creates its surface, starts recording with a tap and writes the take
     * bytes. The caller's next tap or click on v_start_stop stops the recording.
     */
    private RecorderDriver recordTake(Bundle extras) throws IOException {
        RecorderDriver driver = RecorderDriver.launch(extras);
        driver.surfaceCreated();
        driver.tap(R.id.v_start_stop);
        driver.writeTake(take);
        return driver;
    }

    /**
     * Extras that upload as soon as recording stops; coverShot decides whether the cover-frame
     * picker appears first.
     */
    private static Bundle sendOnStop(boolean coverShot) {
        Bundle extras = new Bundle();
        extras.putBoolean(Constants.ARG_SEND_IMMEDIATELY, true);
        extras.putBoolean(Constants.ARG_SHOW_COVER_SHOT_SELECTION_POPUP, coverShot);
        return extras;
    }

    /**
     * Only meaningful after onResponse: the JSON body carries the token under which the server
     * stored the video.
     */
    private VideoHostServer.Video answeredVideo() throws Exception {
        return server.getVideo(new JSONObject(app.body).getString("token"));
    }

    private static boolean previewing(RecorderDriver driver) {
        return shadowOf(driver.fragment.getCamera()).isPreviewing();
    }

    @Test
    public void stopUploadsTheTakeWithItsExtraArgs() throws Exception {
        Bundle extras = sendOnStop(false);
        HashMap<String, String> args = new HashMap<>();
        args.put("title", "My take");
        extras.putSerializable(Constants.ARG_EXTRA_ARGS, args);
        RecorderDriver driver = recordTake(extras);

        driver.activity.findViewById(R.id.v_start_stop).performClick();
        // Right after the stop the preview is off, and it must be back once the upload callback
        // has fired.
        assertFalse(previewing(driver));
        RecorderDriver.await(app.done);

        VideoHostServer.Video video = answeredVideo();
        assertArrayEquals(take, video.file);
        assertEquals(args, video.args);
        assertEquals(take.length, app.progressTotal);
        assertTrue(previewing(driver));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void coverShotChainAttachesCoverAndTakeThenSubmits() throws Exception {
        RecorderDriver driver = recordTake(sendOnStop(true));
        String path = shadowOf(driver.mediaRecorder()).getOutputPath();
        // The metadata and frames are keyed by the recorder's output path. A 1000 ms duration with
        // frames at 0 and 400,000 microseconds (400 ms) leads to the two entries the assert below
        // expects.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        Bitmap frame = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        ShadowMediaMetadataRetriever.addFrame(path, 0, frame);
        ShadowMediaMetadataRetriever.addFrame(path, 400_000, frame);

        driver.tap(R.id.v_start_stop);
        // The dialog's first child holds one view per frame; clicking the second one picks a cover
        // and starts the upload.
        ViewGroup frames = (ViewGroup) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
        assertEquals(2, frames.getChildCount());
        frames.getChildAt(1).performClick();
        RecorderDriver.await(app.done);

        VideoHostServer.Video video = answeredVideo();
        assertArrayEquals(take, video.file);
        // The cover and the take travel in one stream. Its image must begin with the four PNG
        // signature bytes, so the chosen frame was encoded as PNG.
        VideoHostServer.Stream stream = video.streams.values().iterator().next();
        assertArrayEquals(take, stream.video);
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(stream.image, 4));
        assertEquals(take.length, app.progressTotal);
    }

    @Test
    public void sendAndCloseWhileRecordingFinishesAndUploads() throws Exception {
        RecorderDriver driver = recordTake(new Bundle());

        // Send-and-close during recording finishes the activity and still uploads the take.
        driver.activity.findViewById(R.id.v_send_and_close).performClick();
        assertTrue(driver.activity.isFinishing());
        RecorderDriver.await(app.done);
        assertArrayEquals(take, answeredVideo().file);
        // The activity is taken through pause, stop and destroy after the upload, and the voice
        // check must be stopped afterwards.
        driver.controller.pause().stop().destroy();
        driver.assertVoiceCheckStopped();
    }

    @Test
    public void refusedRequestReachesOnFailureAndPreviewReturns() throws Exception {
        Bundle extras = sendOnStop(false);
        // The server refuses this unknown video token, and the failure reaching onFailure must be
        // a RestResponseException whose message starts with 404.
        extras.putString(Constants.ARG_TOKEN_VIDEO, "unknown-video");
        RecorderDriver driver = recordTake(extras);

        driver.activity.findViewById(R.id.v_start_stop).performClick();
        RecorderDriver.await(app.done);
        assertTrue(app.failure instanceof RestResponseException);
        assertTrue(app.failure.getMessage().startsWith("404"));
        // The preview resumes after a failed upload just as after a successful one.
        assertTrue(previewing(driver));
    }
}
