/*
 * Stand-in servers for the tests and the start example: the party server (HTTP, port 80), the
 * YouTube search page (HTTPS, port 443) and an NTP pool (UDP, port 123), all on 127.0.0.1, run by
 * main in a JVM of their own on this machine's clock. The host names the app uses reach them
 * through stubs/hosts. Surefire runs this class as a JUnit listener in the app's JVM (the device,
 * whose clock is set apart from the machine's, see pom.xml): it starts that JVM before the tests and
 * stops it after them.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

public class StandIns extends RunListener {
    private Process servers;

    /** Runs the servers until standard input closes (the listener's JVM ended). */
    public static void main(String[] args) throws Exception {
        YouTubeServer youtube = new YouTubeServer(443);
        NtpServer ntp = new NtpServer(123);
        PartyServer party = new PartyServer(80);
        while (System.in.read() >= 0) {
            // nothing to read: waits for the end of the input
        }
        party.stop();
        youtube.stop();
        ntp.stop();
    }

    @Override
    public void testRunStarted(Description description) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("surefire.test.class.path"),
                "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
                "-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
                "-Djavax.net.ssl.trustStorePassword=" + System.getProperty("javax.net.ssl.trustStorePassword"),
                StandIns.class.getName());
        builder.environment().remove("LD_PRELOAD"); // the machine's own clock
        builder.redirectOutput(ProcessBuilder.Redirect.INHERIT).redirectError(ProcessBuilder.Redirect.INHERIT);
        servers = builder.start();
        for (int tries = 0; ; tries++) {
            try (Socket party = new Socket("127.0.0.1", 80)) {
                return;
            } catch (IOException notYet) {
                if (tries == 200 || !servers.isAlive()) throw new IllegalStateException("stand-in servers did not start", notYet);
                Thread.sleep(50);
            }
        }
    }

    @Override
    public void testRunFinished(Result result) throws Exception {
        servers.getOutputStream().close();
        servers.waitFor();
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
