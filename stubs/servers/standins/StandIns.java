/*
 * Stand-in servers for the tests and the start example: the party server (HTTP, port 80), the
 * YouTube search page (HTTPS, port 443) and an NTP pool (UDP, port 123), all on 127.0.0.1. The
 * host names the app uses reach them through stubs/hosts. Surefire runs this as a JUnit listener,
 * so they are up for the whole test JVM and stop with it.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

public class StandIns extends RunListener {
    private PartyServer party;
    private YouTubeServer youtube;
    private NtpServer ntp;

    @Override
    public void testRunStarted(Description description) throws Exception {
        youtube = new YouTubeServer(443);
        party = new PartyServer(80);
        ntp = new NtpServer(123);
    }

    @Override
    public void testRunFinished(Result result) {
        party.stop();
        youtube.stop();
        ntp.stop();
    }

    /** The query's parameters in order; a name without '=' maps to "". */
    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(name, URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void answer(HttpExchange exchange, String text) throws IOException {
        answer(exchange, 200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static String json(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
