// Stand-in for the speech server behind the app's WSS url (the real one can't be had here).
// A WebSocket on 127.0.0.1:<port> on OkHttp's MockWebServer. The first text message must be the
// helper's auth JSON with the given dev id and key: it then answers {"auth":"success"} with the
// device states, otherwise it closes with reason "auth_failed_noretry". Each binary frame's header
// is checked (sync byte 0xa0, length bytes = payload size); every <framesPerLine> good frames it
// sends the next line of the script file (one JSON message a line). It prints what it receives.
// Run: java -cp <test class path> stubs/SpeechServer.java <port> <devId> <authKey> <script> [framesPerLine]
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

public class SpeechServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String devId = args[1];
        String authKey = args[2];
        List<String> script = Files.readAllLines(Paths.get(args[3])).stream()
                .filter(line -> !line.isBlank()).collect(Collectors.toList());
        int framesPerLine = args.length > 4 ? Integer.parseInt(args[4]) : 50;

        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                System.out.println("[speech] connection " + request.getPath());
                return new MockResponse().withWebSocketUpgrade(new Session(devId, authKey, script, framesPerLine));
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), port);
        System.out.println("[speech] listening on ws://127.0.0.1:" + port + "/");
        Thread.currentThread().join();
    }

    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    /** One connection: auth check, then script lines paced by the audio frames. */
    static class Session extends WebSocketListener {
        private final String devId, authKey;
        private final List<String> script;
        private final int framesPerLine;
        private boolean authenticated;
        private int goodFrames, badFrames, nextLine;

        Session(String devId, String authKey, List<String> script, int framesPerLine) {
            this.devId = devId;
            this.authKey = authKey;
            this.script = script;
            this.framesPerLine = framesPerLine;
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            System.out.println("[speech] received text: " + text);
            if (authenticated) {
                return;
            }
            if (devId.equals(field(text, "dev")) && authKey.equals(field(text, "key"))) {
                authenticated = true;
                webSocket.send("{\"auth\":\"success\",\"sts.btn\":\"resume\",\"sts.led\":\"listening\",\"sts.prs\":\"checkout\"}");
            } else {
                System.out.println("[speech] wrong dev id or key: closing");
                webSocket.close(4001, "auth_failed_noretry");
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString frame) {
            int length = frame.size() >= 14 ? ((frame.getByte(12) & 0xff) << 8) | (frame.getByte(13) & 0xff) : -1;
            if (!authenticated || (frame.getByte(0) & 0xff) != 0xa0 || length != frame.size() - 14) {
                badFrames++;
                return;
            }
            goodFrames++;
            if (goodFrames % framesPerLine == 0 && nextLine < script.size()) {
                String line = script.get(nextLine++);
                System.out.println("[speech] " + goodFrames + " frames; sending: " + line);
                webSocket.send(line);
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            System.out.println("[speech] closed (" + reason + "): " + goodFrames + " good frames, " + badFrames + " bad");
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            System.out.println("[speech] connection ended: " + goodFrames + " good frames, " + badFrames + " bad");
        }
    }
}
