/*
 * These Robolectric tests cover the network layer under the services: URLs built from the static
 * settings, the default client's query parameter and retry, and the progress-reporting body. A
 * MockWebServer stands in for the backend. reset shuts it down after each test.
 */
package com.syrovik.androidsdk.net.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syrovik.androidsdk.Syrovik;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RestPlumbingTest {

    private final MockWebServer server = new MockWebServer();

    @After
    public void reset() throws IOException {
        server.shutdown();
        // The token and server URL are static, so clearing them keeps one test's settings from
        // leaking into the next.
        Syrovik.setAppToken(null);
        Syrovik.setServerUrl(null);
    }

    @Test
    public void videoUrlsPickTheHostByTokenOrTheServerSetting() {
        // Per these assertions, token "r1eu" selects EU_SERVER_URL and "us1r" selects SERVER_URL.
        // The token also appears in the path after "applications".
        Syrovik.setAppToken("r1eu");
        assertEquals("https://" + ZUrlHelper.EU_SERVER_URL + "/v1/applications/r1eu/videos/v1/video.mp4",
                ZUrlHelper.prepareVideoStreamUrl("v1").build().toString());
        Syrovik.setAppToken("us1r");
        assertEquals("https://" + ZUrlHelper.SERVER_URL + "/v1/applications/us1r/videos/v/streams/s/recordersubmit",
                ZUrlHelper.prepareBindStreamUrl("v", "s").build().toString());
        // A set server URL replaces the scheme, host and port, while the path built from the token
        // stays the same.
        Syrovik.setServerUrl("http://127.0.0.1:8080");
        assertEquals("http://127.0.0.1:8080/v1/applications/us1r/videos",
                ZUrlHelper.prepareCreateVideoUrl().build().toString());
    }

    private Response get(OkHttpClient client) throws IOException {
        return client.newCall(new Request.Builder().url(server.url("/videos")).build()).execute();
    }

    @Test
    public void defaultClientAddsAppNameAndRetriesOnce() throws Exception {
        // OkHttp's own retryOnConnectionFailure is turned off, so the second recorded request can
        // only come from the default client's retry.
        OkHttpClient client = ZHttpClient.getDefaultClient(RuntimeEnvironment.getApplication())
                .newBuilder().retryOnConnectionFailure(false).build();
        // The server drops the connection before answering, so the first attempt fails with an
        // IOException.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        server.enqueue(new MockResponse().setBody("ok").addHeader("Connection", "close"));

        assertEquals("ok", get(client).body().string());
        assertEquals(2, server.getRequestCount());
        // This discards the failed attempt, so the appname check runs on the retried request and
        // shows that the parameter is present on the retry too.
        server.takeRequest();
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(),
                server.takeRequest().getRequestUrl().queryParameter("appname"));

        // Two drops in a row: one retry is not enough, so the IOException reaches the caller. The
        // count rising from 2 to 4 shows exactly one retry per call.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        try {
            get(client);
            fail();
        } catch (IOException expected) {
            assertEquals(4, server.getRequestCount());
        }
    }

    @Test
    public void progressBodyReportsSentBytesOfTheFileLength() throws Exception {
        File file = File.createTempFile("take", ".mp4");
        // The file holds 5000 zero bytes, so the body length and the progress total can be checked
        // against a known size.
        Files.write(file.toPath(), new byte[5000]);
        final List<long[]> updates = new ArrayList<>();
        ProgressRequestBody body = new ProgressRequestBody(file, new ProgressCallback() {
            @Override public void onProgressUpdate(long sentBytes, long totalBytes) {
                updates.add(new long[] {sentBytes, totalBytes});
            }

            @Override public void onFailure(Call call, IOException e) {
            }

            @Override public void onResponse(Call call, Response response) {
            }
        });

        Buffer sink = new Buffer();
        body.writeTo(sink);
        // This runs the tasks posted to the main looper, so any queued progress updates are
        // delivered before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5000, sink.size());
        assertEquals(5000, body.contentLength());
        assertEquals("video/mp4", body.contentType().toString());
        // The first 2048-byte chunk is 40%; later ones fall within the 300 ms throttle.
        assertEquals(1, updates.size());
        // The update pairs the bytes sent so far with the file's full length as the total.
        assertEquals(2048, updates.get(0)[0]);
        assertEquals(5000, updates.get(0)[1]);
        assertTrue(file.delete());
    }
}
