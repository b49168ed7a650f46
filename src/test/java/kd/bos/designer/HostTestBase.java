/*
 * Gives all test classes one shared HTTP host, started on a free port, and reloads the sample data
 * before each test. get and post build a request under devportal/ai-meta/, send it with a shared
 * client and parse the JSON reply into a map. data and dataJson unwrap a successful reply. list
 * and map are unchecked casts for walking nested replies.
 */
package kd.bos.designer;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import kd.bos.openapi.host.OpenApiHost;
import kd.bos.stub.DataStore;

/** Calls the controllers through the host, on a fresh load of stubs/sample-data.json for each test. */
public abstract class HostTestBase {

    protected static final Path SAMPLE = Path.of("stubs/sample-data.json");
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * The field is static, so it is shared by every test class in the same JVM. It is never
     * stopped here.
     */
    private static HttpServer server;

    @BeforeAll
    static void startHost() throws IOException {
        // The null check keeps later test classes from starting a second host.
        if (server == null) {
            // Port 0 lets the system pick a free port. hostBase reads the real port back.
            server = OpenApiHost.start(0);
        }
    }

    @BeforeEach
    void loadData() throws IOException {
        DataStore.load(SAMPLE);
    }

    /** GET route?name=value&..., the reply as a map. */
    protected static Map<String, Object> get(String route, String... nameValues) throws Exception {
        StringBuilder query = new StringBuilder();
        // nameValues alternate name and value, so an odd count throws
        // ArrayIndexOutOfBoundsException. Only values are URL-encoded in UTF-8; for example,
        // get("x", "a", "b c") requests x?a=b+c.
        for (int i = 0; i < nameValues.length; i += 2) {
            query.append(i == 0 ? "?" : "&").append(nameValues[i]).append('=')
                    .append(URLEncoder.encode(nameValues[i + 1], StandardCharsets.UTF_8));
        }
        return send(HttpRequest.newBuilder(uri(route + query)).GET());
    }

    /** POST route with a JSON body, the reply as a map. */
    protected static Map<String, Object> post(String route, String body) throws Exception {
        return send(HttpRequest.newBuilder(uri(route)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    /** The data of a successful reply. */
    @SuppressWarnings("unchecked")
    protected static <T> T data(Map<String, Object> reply) {
        // Any status other than Boolean true, including a missing one, fails the test and shows
        // the whole reply.
        if (!Boolean.TRUE.equals(reply.get("status"))) {
            throw new AssertionError("failed: " + reply);
        }
        return (T) reply.get("data");
    }

    /** The data of a successful reply that is JSON text, parsed. */
    protected static <T> T dataJson(Map<String, Object> reply, Class<T> type) throws IOException {
        // The data must be a string holding JSON; any other type fails the cast.
        return JSON.readValue((String) data(reply), type);
    }

    @SuppressWarnings("unchecked")
    protected static List<Map<String, Object>> list(Object value) {
        return (List<Map<String, Object>>) value;
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, Object> map(Object value) {
        return (Map<String, Object>) value;
    }

    /** The context path the host gives the controllers. */
    protected static String hostBase() {
        // The URL uses the loopback address and needs the host to be started first.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private static URI uri(String route) {
        return URI.create(hostBase() + "devportal/ai-meta/" + route);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> send(HttpRequest.Builder request) throws Exception {
        HttpResponse<String> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
        // The body is parsed as JSON whatever the HTTP status, so failed replies are read the same
        // way as successful ones.
        return JSON.readValue(response.body(), Map.class);
    }
}
