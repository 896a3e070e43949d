// Small working replacement for the web API at https://www.demo-service.example/ (not reachable
// here), on OkHttp's MockWebServer over HTTPS at 127.0.0.1:443, with a keytool-made certificate for
// www.demo-service.example. POST contact_pelnovik.php (name, organisationName, email, mobile) and
// feedback.php (name, splnote) answer {"success":true} when every field is non-empty, printing the
// submission and appending it to the records file, and {"success":false} otherwise.
// Run: java -cp <test class path> stubs/WebApiServer.java <keystore.p12> <password> <records file>
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class WebApiServer {
    static final Map<String, List<String>> FORMS = Map.of(
            "/contact_pelnovik.php", List.of("name", "organisationName", "email", "mobile"),
            "/feedback.php", List.of("name", "splnote"));

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        MockWebServer server = new MockWebServer();
        server.useHttps(ssl.getSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                List<String> fields = FORMS.get(request.getPath());
                if (fields == null || !"POST".equals(request.getMethod())) {
                    return new MockResponse().setResponseCode(404);
                }
                Map<String, String> form = new LinkedHashMap<>();
                for (String pair : request.getBody().readUtf8().split("&")) {
                    String[] kv = pair.split("=", 2);
                    form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
                boolean complete = fields.stream().allMatch(f -> !form.getOrDefault(f, "").isEmpty());
                String record = request.getPath() + " " + form;
                System.out.println("[web-api] " + record + (complete ? " recorded" : " refused: a field is empty"));
                if (complete) {
                    try {
                        Files.writeString(Paths.get(args[2]), record + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    } catch (Exception e) {
                        return new MockResponse().setResponseCode(500);
                    }
                }
                return new MockResponse().setBody("{\"success\":" + complete + "}");
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 443);
        System.out.println("[web-api] listening on https://www.demo-service.example/ (127.0.0.1:443)");
        Thread.currentThread().join();
    }
}
