/*
 * Stand-in for the video host's REST server, which cannot be had here. It answers the routes the
 * SDK's services call, under /v1/applications/{app token}/videos, and keeps videos and streams in
 * memory:
 *   POST videos                                   create a video (multipart with an optional
 *                                                 "file" part, or a form); other fields are kept
 *                                                 as its extra args -> {"token": ...}
 *   POST videos/{video}/streams                   create a stream -> {"token": ...}
 *   POST videos/{video}/streams/{stream}/imageattach, .../videoattach   store the "file" part
 *   POST videos/{video}/streams/{stream}/recordersubmit                 the stream's video becomes
 *                                                                       the video's
 *   GET  videos/{video}/video.mp4                 the stored video
 * Unknown video or stream tokens answer 404. Start: java -cp target/classes videohost.VideoHostServer PORT
 */
package videohost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class VideoHostServer {

    /** A video: its extra args, its file and its streams. */
    public static class Video {
        public final Map<String, String> args = new ConcurrentHashMap<>();
        public volatile byte[] file;
        public final Map<String, Stream> streams = new ConcurrentHashMap<>();
    }

    /** A stream of a video: its cover image and its video file. */
    public static class Stream {
        public volatile byte[] image;
        public volatile byte[] video;
    }

    private final Map<String, Video> mVideos = new ConcurrentHashMap<>();
    private final HttpServer mServer;

    /** Starts serving on the loopback address; port 0 takes a free one. */
    public VideoHostServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/v1/applications/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 400, e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        mServer.start();
    }

    public static void main(String[] args) throws IOException {
        VideoHostServer server = new VideoHostServer(Integer.parseInt(args[0]));
        System.out.println("Serving on " + server.getUrl());
    }

    /** Scheme, host and port, as Syrovik.setServerUrl takes them. */
    public String getUrl() {
        return "http://" + mServer.getAddress().getHostString() + ":" + mServer.getAddress().getPort();
    }

    /** The video with that token, or null. */
    public Video getVideo(String token) {
        return mVideos.get(token);
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // v1, applications, {app}, videos, then the rest
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        byte[] body = readAll(exchange.getRequestBody());
        if (path.length < 4 || !"videos".equals(path[3])) {
            send(exchange, 404, new byte[0]);
            return;
        }
        String[] rest = Arrays.copyOfRange(path, 4, path.length);
        boolean post = "POST".equals(exchange.getRequestMethod());
        if (rest.length == 0 && post) {
            Video video = new Video();
            Map<String, byte[]> fields = parseFields(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            video.file = fields.remove("file");
            fields.forEach((name, value) -> video.args.put(name, new String(value, StandardCharsets.UTF_8)));
            sendToken(exchange, put(mVideos, video));
            return;
        }
        Video video = rest.length > 0 ? mVideos.get(rest[0]) : null;
        if (video == null) {
            send(exchange, 404, new byte[0]);
        } else if (rest.length == 2 && !post && "video.mp4".equals(rest[1]) && video.file != null) {
            send(exchange, 200, video.file);
        } else if (rest.length == 2 && post && "streams".equals(rest[1])) {
            sendToken(exchange, put(video.streams, new Stream()));
        } else if (rest.length == 4 && post && "streams".equals(rest[1]) && video.streams.containsKey(rest[2])) {
            Stream stream = video.streams.get(rest[2]);
            byte[] file = parseFields(exchange.getRequestHeaders().getFirst("Content-Type"), body).get("file");
            if ("imageattach".equals(rest[3]) && file != null) {
                stream.image = file;
            } else if ("videoattach".equals(rest[3]) && file != null) {
                stream.video = file;
            } else if ("recordersubmit".equals(rest[3]) && stream.video != null) {
                video.file = stream.video;
            } else {
                send(exchange, 400, new byte[0]);
                return;
            }
            sendToken(exchange, rest[0]);
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static <T> String put(Map<String, T> map, T value) {
        String token = UUID.randomUUID().toString().replace("-", "");
        map.put(token, value);
        return token;
    }

    /** Fields of a multipart/form-data or an application/x-www-form-urlencoded body. */
    private static Map<String, byte[]> parseFields(String contentType, byte[] body) {
        Map<String, byte[]> fields = new ConcurrentHashMap<>();
        if (contentType == null) {
            return fields;
        }
        if (contentType.startsWith("application/x-www-form-urlencoded")) {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                String[] nameValue = pair.split("=", 2);
                if (nameValue.length == 2) {
                    fields.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                            URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8));
                }
            }
            return fields;
        }
        byte[] delimiter = ("\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9))
                .getBytes(StandardCharsets.ISO_8859_1);
        // The body starts with the delimiter less its leading CRLF.
        int start = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0) + delimiter.length - 2;
        for (int end; (end = indexOf(body, delimiter, start)) >= 0; start = end + delimiter.length) {
            String part = new String(body, start, end - start, StandardCharsets.ISO_8859_1);
            int headersEnd = part.indexOf("\r\n\r\n");
            String headers = part.substring(0, headersEnd);
            int nameAt = headers.indexOf("name=\"") + 6;
            String name = headers.substring(nameAt, headers.indexOf('"', nameAt));
            fields.put(name, Arrays.copyOfRange(body, start + headersEnd + 4, end));
        }
        return fields;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void sendToken(HttpExchange exchange, String token) throws IOException {
        send(exchange, 200, ("{\"token\":\"" + token + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
