/*
 * Replacement server for the two web APIs the app reads and that cannot be had here: the games API
 * (https://api.crackwatch.com/api/games) and the game database (https://api.rawg.io/api/games/{slug}
 * and its pages https://rawg.io/games/{slug}), with the images their data names. It serves the games
 * of games.json beside it, with real paging, filtering and sorting, over HTTPS on 127.0.0.1:443.
 * The app reaches it through the JVM settings in the pom (hosts file and trust store beside this file).
 * Run: java -cp target/classes server.GamesServer stubs/server
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GamesServer {
    static final int PAGE_SIZE = 30;
    private final List<Map<String, Object>> games;

    @SuppressWarnings("unchecked")
    GamesServer(String dir) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(dir, "games.json")), StandardCharsets.UTF_8);
        games = (List<Map<String, Object>>) new Json(text).value();
    }

    public static void main(String[] args) throws Exception {
        String dir = args.length > 0 ? args[0] : "stubs/server";
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(dir + "/keystore.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        GamesServer games = new GamesServer(dir);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", games::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("games server listening on 127.0.0.1:443");
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        try {
            if (path.equals("/api/games")) {
                send(exchange, 200, "application/json", listGames(query).getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, Object> game = path.lastIndexOf('/') > 0 ? bySlug(path.substring(path.lastIndexOf('/') + 1).replace(".png", "")) : null;
            if (game == null) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else if (path.startsWith("/api/games/")) {
                // RAWG's real game details answer carries many fields, such as the name,
                // description and ratings, but this one carries only background_image, pointing at
                // this server's own /media/ image for the slug.
                String image = "{\"background_image\": \"https://images.gamesapi.test/media/" + game.get("slug") + ".png\"}";
                send(exchange, 200, "application/json", image.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/games/")) {
                // The rawg.io game page here is a bare HTML heading with the title, not the full
                // web page that the real site serves.
                send(exchange, 200, "text/html", ("<html><body><h1>" + game.get("title") + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/media/") || (path.startsWith("/img/") && !Boolean.TRUE.equals(game.get("imageMissing")))) {
                // Images are not stored artwork as on the real services: each request draws a flat
                // colour chosen from the slug's hash, and /img/ paths of games marked imageMissing
                // get 404.
                send(exchange, 200, "image/png", image((String) game.get("slug"), path.startsWith("/media/")));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** One page of the games that pass the filters, newest first by the sort date, as a JSON array. */
    String listGames(Map<String, String> query) {
        int page = Integer.parseInt(query.getOrDefault("page", "0"));
        String sortField = "crack_date".equals(query.get("sort_by")) ? "crackDate" : "releaseDate";
        String today = LocalDate.now().toString();
        List<Map<String, Object>> found = games.stream()
                .filter(g -> matches(query.get("is_cracked"), g.containsKey("crackDate")))
                .filter(g -> matches(query.get("is_aaa"), Boolean.TRUE.equals(g.get("isAAA"))))
                .filter(g -> matches(query.get("is_released"), g.containsKey("releaseDate") && ((String) g.get("releaseDate")).compareTo(today) <= 0))
                // games without a crack date have no place in a list by crack date
                .filter(g -> !sortField.equals("crackDate") || g.containsKey("crackDate"))
                .sorted(Comparator.comparing((Map<String, Object> g) -> (String) g.getOrDefault(sortField, "")).reversed())
                .skip((long) page * PAGE_SIZE).limit(PAGE_SIZE)
                .collect(Collectors.toList());
        return found.stream().map(GamesServer::toJson).collect(Collectors.joining(",", "[", "]"));
    }

    private static boolean matches(String wanted, boolean value) {
        return wanted == null || wanted.equals(String.valueOf(value));
    }

    private Map<String, Object> bySlug(String slug) {
        for (Map<String, Object> game : games) if (slug.equals(game.get("slug"))) return game;
        return null;
    }

    private static String toJson(Map<String, Object> game) {
        String slug = (String) game.get("slug");
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("title", game.get("title"));
        out.put("slug", slug);
        if (game.containsKey("url")) out.put("url", game.get("url"));
        out.put("image", "https://images.gamesapi.test/img/" + slug + ".png");
        out.put("imagePoster", "https://images.gamesapi.test/img/" + slug + ".png");
        out.put("isAAA", game.get("isAAA"));
        if (game.containsKey("releaseDate")) out.put("releaseDate", game.get("releaseDate") + "T00:00:00.000Z");
        if (game.containsKey("crackDate")) out.put("crackDate", game.get("crackDate") + "T00:00:00.000Z");
        return out.entrySet().stream()
                .map(e -> "\"" + e.getKey() + "\":" + (e.getValue() instanceof String ? "\"" + ((String) e.getValue()).replace("\\", "\\\\").replace("\"", "\\\"") + "\"" : e.getValue()))
                .collect(Collectors.joining(",", "{", "}"));
    }

    /** A small image of one plain colour, taken from the slug; the database's image is a lighter one. */
    private static byte[] image(String slug, boolean database) throws IOException {
        BufferedImage img = new BufferedImage(120, 68, BufferedImage.TYPE_INT_RGB);
        Color colour = Color.getHSBColor((slug.hashCode() & 0xff) / 255f, 0.6f, database ? 0.9f : 0.6f);
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, colour.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Reads the data file: JSON objects, arrays, strings, numbers, booleans and null. */
    static class Json {
        private final String s;
        private int i = 0;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                while (next() != '}') {
                    String key = (String) value();
                    next();
                    i++; // ':'
                    map.put(key, value());
                    if (next() == ',') i++;
                }
                i++;
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                while (next() != ']') {
                    list.add(value());
                    if (next() == ',') i++;
                }
                i++;
                return list;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) b.append(s.charAt(i) == '\\' ? s.charAt(++i) : s.charAt(i));
                i++;
                return b.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0) i++;
            String word = s.substring(start, i);
            if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
            return word.equals("null") ? null : Double.valueOf(word);
        }

        private char next() {
            skip();
            return s.charAt(i);
        }

        private void skip() {
            while (Character.isWhitespace(s.charAt(i))) i++;
        }
    }
}
