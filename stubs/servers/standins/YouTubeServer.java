/*
 * Stand-in for YouTube (www.youtube.com, HTTPS port 443, with the certificate the build makes):
 * /results?search_query=… answers a results page in the shape the app's ytSearchJson parses, one
 * "videoRenderer" per entry of stubs/catalogue.txt whose title holds every query word (an empty
 * query lists them all); /vi/<id>/hqdefault.jpg is a solid-colour thumbnail and /audio/<id>.webm a
 * short silent sound, both made on request, for the catalogue's ids only.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Catalogue lines read once at start as "id|title", skipping lines that begin with # or have no
 * bar after the first character. A query word matches any substring of the lower-cased title, and
 * results keep catalogue order. TLS uses the trust-store file and password as its key store too.
 * Unlike the real page, ytInitialData here holds a single flat contents list with no surrounding
 * renderers.
 */
class YouTubeServer {
    private final Map<String, String> catalogue = new LinkedHashMap<>();
    private final HttpsServer server;

    YouTubeServer(int port) throws Exception {
        for (String line : Files.readAllLines(Paths.get("stubs/catalogue.txt"))) {
            int bar = line.indexOf('|');
            if (!line.startsWith("#") && bar > 0) catalogue.put(line.substring(0, bar), line.substring(bar + 1));
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/results", this::results);
        server.createContext("/vi/", this::thumbnail);
        server.createContext("/audio/", this::audio);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private void results(HttpExchange exchange) throws IOException {
        String query = StandIns.query(exchange).getOrDefault("search_query", "").toLowerCase(Locale.ROOT);
        StringBuilder page = new StringBuilder("<html><body><script>var ytInitialData = {\"contents\":[");
        String separator = "";
        for (Map.Entry<String, String> entry : catalogue.entrySet()) {
            if (!matches(entry.getValue().toLowerCase(Locale.ROOT), query)) continue;
            String id = entry.getKey();
            page.append(separator).append("{\"videoRenderer\":{\"videoId\":\"").append(id)
                    .append("\",\"thumbnail\":{\"thumbnails\":[{\"url\":\"https://www.youtube.com/vi/").append(id)
                    .append("/hqdefault.jpg\",\"width\":360,\"height\":202}]},\"title\":{\"runs\":[{\"text\":")
                    .append(StandIns.json(entry.getValue())).append("}]}}}");
            separator = ",";
        }
        page.append("]};</script></body></html>");
        StandIns.answer(exchange, 200, "text/html; charset=utf-8", page.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static boolean matches(String title, String query) {
        for (String word : query.trim().split("\\s+")) {
            if (!title.contains(word)) return false;
        }
        return true;
    }

    /** The id in a path such as /vi/<id>/hqdefault.jpg or /audio/<id>.webm, or null if not catalogued. */
    private String catalogued(HttpExchange exchange, String prefix, String suffix) {
        String path = exchange.getRequestURI().getPath();
        if (!path.startsWith(prefix) || !path.endsWith(suffix)) return null;
        String id = path.substring(prefix.length(), path.length() - suffix.length());
        return catalogue.containsKey(id) ? id : null;
    }

    private void thumbnail(HttpExchange exchange) throws IOException {
        String id = catalogued(exchange, "/vi/", "/hqdefault.jpg");
        if (id == null) {
            StandIns.answer(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        // Each thumbnail is a flat 120x90 fill whose hue comes from the id's hash, unlike
        // YouTube's hqdefault frames, which are 480x360 pictures.
        BufferedImage image = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
        Color colour = Color.getHSBColor((id.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) image.setRGB(x, y, colour.getRGB());
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        StandIns.answer(exchange, 200, "image/jpeg", jpeg.toByteArray());
    }

    /** One second of 8 kHz 8-bit mono silence as a WAV file. */
    private void audio(HttpExchange exchange) throws IOException {
        if (catalogued(exchange, "/audio/", ".webm") == null) {
            StandIns.answer(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        int samples = 8000;
        // The body is a WAV file with a 44-byte header, whatever the .webm in the path says.
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        while (wav.hasRemaining()) wav.put((byte) 0x80);
        StandIns.answer(exchange, 200, "audio/wav", wav.array());
    }

    void stop() {
        server.stop(0);
    }
}
