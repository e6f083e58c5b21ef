/*
 * Stand-in for the app's own party server (plain HTTP, port 80; /ampme and /ampme.php alike, and
 * /mp3/<file>). It keeps rooms in memory: a url= request opens a room and fetches that song from
 * the YouTube stand-in into its own mp3 folder as <videoId>.webm; the host's masterUpload is kept
 * for the room and handed to guests on slaveRequest.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Room numbers count up from 1, and rooms are never removed. Unless the song is already saved, a
 * url request first checks that the audio answers 200 and returns the room number at once. It then
 * copies the audio on a background pool into <id>.part and renames that to <id>.webm, so
 * checkfinishdownload and checkFinishSlaveJoin answer "1" only once the whole file is there.
 * urlOffline opens a room without fetching, and a missing or non-numeric room number gives
 * "error". /mp3/ serves only files lying directly in the temporary folder, and 404 otherwise.
 */
class PartyServer {
    private static final Pattern VIDEO_ID = Pattern.compile("(?:[?&]v=|youtu\\.be/)([A-Za-z0-9_-]+)");

    private static class Room {
        final String videoId, name, img;
        volatile Map<String, String> upload;

        Room(String videoId, String name, String img) {
            this.videoId = videoId;
            this.name = name;
            this.img = img;
        }
    }

    private final Map<Integer, Room> rooms = new ConcurrentHashMap<>();
    private final AtomicInteger lastRoom = new AtomicInteger();
    private final ExecutorService downloads = Executors.newCachedThreadPool();
    private final Path mp3 = Files.createTempDirectory("party-mp3");
    private final HttpServer server;

    PartyServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ampme", this::ampme);
        server.createContext("/mp3/", this::file);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private void ampme(HttpExchange exchange) throws IOException {
        Map<String, String> q = StandIns.query(exchange);
        String answer;
        if (q.containsKey("url")) {
            answer = newRoom(q.get("url"), q.getOrDefault("name", ""), q.getOrDefault("img", ""), true);
        } else if (q.containsKey("urlOffline")) {
            answer = newRoom(q.getOrDefault("link", ""), q.getOrDefault("name", ""), "", false);
        } else if (q.containsKey("checkfinishdownload")) {
            String id = videoId(q.get("checkfinishdownload"));
            answer = id != null && downloaded(id) ? "1" : "0";
        } else if (q.containsKey("masterUpload")) {
            Room room = room(q.get("roomNumber"));
            if (room == null) {
                answer = "error";
            } else {
                room.upload = Map.of("duration", q.get("duration"), "position", q.get("position"),
                        "ntpTimeStamp", q.get("ntpTimeStamp"));
                answer = "1";
            }
        } else if (q.containsKey("slaveRequest")) {
            Room room = room(q.get("roomNumber"));
            Map<String, String> upload = room == null ? null : room.upload;
            answer = upload == null ? "error"
                    : "{\"duration\":" + upload.get("duration") + ",\"position\":" + upload.get("position")
                    + ",\"ntpTimeStamp\":" + upload.get("ntpTimeStamp") + ",\"vidName\":" + StandIns.json(room.name)
                    + ",\"imgLink\":" + StandIns.json(room.img) + "}";
        } else {
            Room room = room(first(q, "checkRoomValidity", "checkFinishSlaveJoin", "join", "getRoomDefiner"));
            if (room == null) answer = "error";
            else if (q.containsKey("checkFinishSlaveJoin")) answer = downloaded(room.videoId) ? "1" : "0";
            else if (q.containsKey("join")) answer = "{\"filename\":" + StandIns.json(room.videoId + ".mp3")
                    + ",\"vidName\":" + StandIns.json(room.name) + ",\"imgLink\":" + StandIns.json(room.img) + "}";
            else if (q.containsKey("getRoomDefiner")) answer = room.videoId + ".mp3";
            else answer = "1";
        }
        StandIns.answer(exchange, answer);
    }

    /** Opens a room for the song the link names and answers its number, or "error". */
    private String newRoom(String link, String name, String img, boolean fetch) {
        String id = videoId(link);
        if (id == null) return "error";
        if (fetch && !downloaded(id)) {
            try {
                HttpURLConnection audio = (HttpURLConnection) new URL("https://www.youtube.com/audio/" + id + ".webm").openConnection();
                if (audio.getResponseCode() != 200) return "error";
                downloads.submit(() -> save(audio, id));
            } catch (IOException e) {
                return "error";
            }
        }
        int number = lastRoom.incrementAndGet();
        rooms.put(number, new Room(id, name, img));
        return String.valueOf(number);
    }

    private Void save(HttpURLConnection audio, String id) throws IOException {
        Path part = mp3.resolve(id + ".part");
        try (InputStream in = audio.getInputStream()) {
            Files.copy(in, part, StandardCopyOption.REPLACE_EXISTING);
        }
        Files.move(part, mp3.resolve(id + ".webm"), StandardCopyOption.REPLACE_EXISTING);
        return null;
    }

    private boolean downloaded(String id) {
        return Files.exists(mp3.resolve(id + ".webm"));
    }

    private static String videoId(String link) {
        Matcher m = VIDEO_ID.matcher(link);
        return m.find() ? m.group(1) : null;
    }

    private Room room(String number) {
        try {
            return number == null ? null : rooms.get(Integer.parseInt(number.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String first(Map<String, String> q, String... names) {
        for (String name : names) {
            if (q.containsKey(name)) return q.get(name);
        }
        return null;
    }

    private void file(HttpExchange exchange) throws IOException {
        Path file = mp3.resolve(exchange.getRequestURI().getPath().substring("/mp3/".length())).normalize();
        if (file.getParent().equals(mp3) && Files.isRegularFile(file)) {
            StandIns.answer(exchange, 200, "audio/webm", Files.readAllBytes(file));
        } else {
            StandIns.answer(exchange, 404, "text/plain", new byte[0]);
        }
    }

    void stop() {
        server.stop(0);
        downloads.shutdownNow();
    }
}
