// A stand-in for the song server (http://203.0.113.10/ws_music/) and for the address check on
// https://api.ipify.org/. It serves, on loopback, the catalogue in catalogue.json: every answer is
// computed from the request and the catalogue. The JVM's http proxy settings
// (http.proxyHost=127.0.0.1, http.proxyPort=<port>) send the app's requests here, so the request
// line carries the absolute URI and routes match on the end of its path.
package songserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * handle() answers the address-check host with the caller's IP. Other requests are routed by the
 * part of the path from its last "/service/". The media links in each answer are built from the
 * request's own scheme and host, so the app fetches them back through here. Song lists are
 * filtered and then paged, with Offset counted in pages: Limit 30 and Offset 1 give the 31st to
 * 60th matches. A Limit or Offset that is missing or not a number falls back to its default. Media
 * paths return a generated WAV tone or a solid-colour PNG, with single byte ranges honoured. A
 * catalogue song naming an unknown singer makes that request fail with status 500.
 */
public class SongServer {

    public static final int DEFAULT_PORT = 18089;
    private static final Pattern MEDIA = Pattern.compile(".*/upload/(song|singer|cover)/(\\d+)\\.(wav|png)$");

    private final HttpServer http;
    private final ExecutorService executor;
    private final Catalogue catalogue;
    private final AtomicInteger requests = new AtomicInteger();

    static class Catalogue {
        List<Singer> singers;
        List<Song> songs;
    }

    static class Singer {
        String singer_id;
        String singer_name;
    }

    static class Song {
        long song_id;
        String song_title;
        String singer_id;
        String song_duration;
        String category;
        String created_date;
        int song_most_play;
    }

    private SongServer(int port) throws IOException {
        catalogue = loadCatalogue();
        // newest first: created_date, then the higher id
        catalogue.songs.sort(Comparator.comparing((Song s) -> s.created_date)
                .thenComparingLong(s -> s.song_id).reversed());
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "songserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    public static SongServer start(int port) throws IOException {
        SongServer server = new SongServer(port);
        // the dispatcher thread takes the daemon flag of the thread that starts it
        Thread starter = new Thread(server.http::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return server;
    }

    /**
     * Starts the server once per JVM on the port in the system property songserver.port. A system
     * property marks the start, as Robolectric may load this class in more than one class loader.
     */
    public static synchronized void ensureStarted() throws IOException {
        if (System.getProperty("songserver.started") != null) {
            return;
        }
        start(Integer.getInteger("songserver.port", DEFAULT_PORT));
        System.setProperty("songserver.started", "true");
    }

    private static Catalogue loadCatalogue() throws IOException {
        InputStream in = new FileInputStream(new File(System.getProperty("user.dir"), "stubs/songserver/catalogue.json"));
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, Catalogue.class);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            requests.incrementAndGet();
            URI uri = ex.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
            String path = uri.getPath();
            if ("api.ipify.org".equalsIgnoreCase(host)) {
                send(ex, 200, "text/plain", ex.getRemoteAddress().getAddress().getHostAddress().getBytes(StandardCharsets.UTF_8));
                return;
            }
            int service = path.lastIndexOf("/service/");
            if (service >= 0) {
                String base = (uri.getHost() != null ? uri.getScheme() + "://" + uri.getRawAuthority() : "http://" + host)
                        + path.substring(0, service + 1);
                Map<String, String> params = params(ex);
                String route = path.substring(service + 1);
                if (route.equals("service/song/get_new_song")) {
                    sendJson(ex, songs(base, params, s -> true));
                    return;
                } else if (route.equals("service/song/search_song_android")) {
                    sendJson(ex, songs(base, params, searchFilter(params)));
                    return;
                } else if (route.equals("service/singer/get_singer")) {
                    sendJson(ex, singers(base));
                    return;
                } else if (route.equals("service/song/get_search_text")) {
                    sendJson(ex, searchTexts());
                    return;
                } else if (route.equals("service/song/get_log")) {
                    send(ex, 200, "text/plain", String.valueOf(requests.get()).getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            Matcher m = MEDIA.matcher(path);
            if (m.matches()) {
                long id = Long.parseLong(m.group(2));
                if (m.group(1).equals("song") && m.group(3).equals("wav") && song(id) != null) {
                    sendMedia(ex, "audio/wav", wav(id));
                    return;
                } else if (m.group(3).equals("png")) {
                    sendMedia(ex, "image/png", png(m.group(1).hashCode() * 31 + id));
                    return;
                }
            }
            send(ex, 404, "text/plain", ("not found: " + uri).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Form body (UTF-8 unless the Content-Type names another charset) and query. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        String charset = "UTF-8";
        if (contentType != null && contentType.toLowerCase(Locale.ROOT).contains("charset=")) {
            charset = contentType.substring(contentType.toLowerCase(Locale.ROOT).indexOf("charset=") + 8).split(";")[0].trim();
        }
        String body = new String(ex.getRequestBody().readAllBytes(), charset);
        parseForm(body, charset, params);
        if (ex.getRequestURI().getRawQuery() != null) {
            parseForm(ex.getRequestURI().getRawQuery(), "UTF-8", params);
        }
        return params;
    }

    private static void parseForm(String form, String charset, Map<String, String> params) throws IOException {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, charset), URLDecoder.decode(value, charset));
        }
    }

    /**
     * The search tag SongTitle: the text is part of the title or of the singer's name (the app
     * searches a singer's songs by name).
     */
    private Predicate<Song> searchFilter(Map<String, String> params) {
        String value = params.getOrDefault("SongTitle", "").trim().toLowerCase(Locale.ROOT);
        return s -> s.song_title.toLowerCase(Locale.ROOT).contains(value)
                || singer(s.singer_id).singer_name.toLowerCase(Locale.ROOT).contains(value);
    }

    /** Matching songs, newest first, page Offset of Limit songs (30 if not given). */
    private JsonObject songs(String base, Map<String, String> params, Predicate<Song> filter) {
        int limit = number(params.get("Limit"), 30);
        int page = number(params.get("Offset"), 0);
        List<Song> found = new ArrayList<>();
        for (Song s : catalogue.songs) {
            if (filter.test(s)) {
                found.add(s);
            }
        }
        JsonArray data = new JsonArray();
        for (int i = page * limit; i >= 0 && i < found.size() && i < (page + 1) * limit; i++) {
            Song s = found.get(i);
            Singer singer = singer(s.singer_id);
            JsonObject o = new JsonObject();
            o.addProperty("song_id", s.song_id);
            o.addProperty("song_title", s.song_title);
            o.addProperty("song_duration", s.song_duration);
            o.addProperty("song_most_play", s.song_most_play);
            o.addProperty("category", s.category);
            o.addProperty("created_date", s.created_date);
            o.addProperty("release_date", s.created_date.substring(0, 10));
            o.addProperty("singer_name", singer.singer_name);
            o.addProperty("image_profile", base + "upload/singer/" + singer.singer_id + ".png");
            o.addProperty("album_cover", base + "upload/cover/" + s.song_id + ".png");
            o.addProperty("thumbnail", base + "upload/cover/" + s.song_id + ".png");
            o.addProperty("song_url", base + "upload/song/" + s.song_id + ".wav");
            data.add(o);
        }
        return answer(data);
    }

    private JsonObject singers(String base) {
        JsonArray data = new JsonArray();
        for (Singer singer : catalogue.singers) {
            JsonObject o = new JsonObject();
            o.addProperty("singer_id", singer.singer_id);
            o.addProperty("singer_name", singer.singer_name);
            o.addProperty("image_profile", base + "upload/singer/" + singer.singer_id + ".png");
            data.add(o);
        }
        return answer(data);
    }

    /** The titles of the 20 most played songs, most played first. */
    private JsonObject searchTexts() {
        List<Song> byPlays = new ArrayList<>(catalogue.songs);
        byPlays.sort(Comparator.comparingInt((Song s) -> s.song_most_play).reversed());
        JsonArray data = new JsonArray();
        for (Song s : byPlays.subList(0, Math.min(20, byPlays.size()))) {
            JsonObject o = new JsonObject();
            o.addProperty("keyword", s.song_title);
            data.add(o);
        }
        return answer(data);
    }

    private static JsonObject answer(JsonArray data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", 1);
        o.add("data", data);
        return o;
    }

    private Singer singer(String id) {
        for (Singer singer : catalogue.singers) {
            if (singer.singer_id.equals(id)) {
                return singer;
            }
        }
        throw new IllegalStateException("catalogue names no singer " + id);
    }

    private Song song(long id) {
        for (Song s : catalogue.songs) {
            if (s.song_id == id) {
                return s;
            }
        }
        return null;
    }

    private static int number(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** Two seconds of 8 kHz 8-bit mono tone, its pitch taken from the song id. */
    static byte[] wav(long id) {
        int rate = 8000;
        int samples = rate * 2;
        double freq = 220 + (id % 12) * 40;
        ByteBuffer b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples);
        b.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1);
        b.putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        for (int i = 0; i < samples; i++) {
            b.put((byte) (128 + 60 * Math.sin(2 * Math.PI * freq * i / rate)));
        }
        return b.array();
    }

    /** A 48x48 PNG of one solid colour taken from the seed. */
    static byte[] png(long seed) {
        int size = 48;
        int rgb = (int) ((seed * 2654435761L) & 0xFFFFFF) | 0x404040;
        byte[] raw = new byte[size * (1 + size * 3)];
        for (int y = 0, p = 0; y < size; y++) {
            raw[p++] = 0;
            for (int x = 0; x < size; x++) {
                raw[p++] = (byte) (rgb >> 16);
                raw[p++] = (byte) (rgb >> 8);
                raw[p++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            zipped.write(buf, 0, deflater.deflate(buf));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteBuffer ihdr = ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2);
        chunk(out, "IHDR", ihdr.array());
        chunk(out, "IDAT", zipped.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    private static void sendJson(HttpExchange ex, JsonObject body) throws IOException {
        send(ex, 200, "application/json; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Whole file, or the one byte range a Range header asks for (downloaders resume with it). */
    private static void sendMedia(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
        if (m != null && m.matches() && !m.group(1).isEmpty()) {
            int from = Integer.parseInt(m.group(1));
            int to = m.group(2).isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(m.group(2)), body.length - 1);
            if (from >= body.length || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                send(ex, 416, type, new byte[0]);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            byte[] part = new byte[to - from + 1];
            System.arraycopy(body, from, part, 0, part.length);
            send(ex, 206, type, part);
            return;
        }
        send(ex, 200, type, body);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equalsIgnoreCase("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                // audio comes at a network's pace, 4 KB each 100 ms, as a song download takes time
                int step = type.startsWith("audio/") ? 4096 : Math.max(body.length, 1);
                for (int i = 0; i < body.length; i += step) {
                    if (i > 0) {
                        Thread.sleep(100);
                    }
                    out.write(body, i, Math.min(step, body.length - i));
                    out.flush();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ex.close();
    }
}
