/*
 * A stand-in for the stats servers that the SDK calls (the switch, user type, activation and
 * upload hosts), for local testing. It is not the real service: it only decodes what it receives,
 * prints it, and answers with fixed or remembered values.
 *
 * Start it with
 *     java stubs/StatsServer.java [--port 8090] [--key aiolos-stats-key]
 *         [--page 1] [--crash 1] [--anr 1] [--collect 1]
 * and point the SDK at it with the system property aiolos.server, a base URL such as
 * -Daiolos.server=http://127.0.0.1:8090/ . HttpClient then sends every request there with the
 * path kept and the original host in the Host header, which this server routes on.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StatsServer {

    private static final String LOG_PATH = "/index.php/Api/Log/revice";

    private final Map<String, String> options;
    private final byte[] key;
    private final Map<String, String> uids = new ConcurrentHashMap<>();

    StatsServer(Map<String, String> options) {
        this.options = options;
        this.key = options.getOrDefault("key", "aiolos-stats-key").getBytes(StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            if (!args[i].startsWith("--") || i + 1 >= args.length) {
                System.err.println("usage: java stubs/StatsServer.java [--port N] [--key K]"
                        + " [--page 0|1] [--crash 0|1] [--anr 0|1] [--collect 0|1]");
                System.exit(2);
            }
            options.put(args[i].substring(2), args[++i]);
        }
        int port = Integer.parseInt(options.getOrDefault("port", "8090"));
        StatsServer stats = new StatsServer(options);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stats::handle);
        server.start();
        System.out.println("StatsServer listening on http://127.0.0.1:" + port + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String data = formField(body, "data");
            String sve = exchange.getRequestHeaders().getFirst("sve");
            String answer;
            if (host.equals("switch.stats.example") && path.equals("/")) {
                answer = handleSwitch(host, path, sve, data);
            } else if (host.equals("api.stats.example") && path.equals("/")) {
                answer = handleUserType(host, path, sve, data);
            } else if (host.equals("stats.example") && path.equals(LOG_PATH)) {
                answer = handleLog(host, path, sve, data);
            } else {
                System.out.println(exchange.getRequestMethod() + " " + host + path + " -> 404");
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            System.out.println("  answer: " + answer);
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private String handleSwitch(String host, String path, String sve, String data) {
        String json = null;
        try {
            json = new String(Base64.getDecoder().decode(data == null ? "" : data), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // logged below as unreadable
        }
        log(host, path, "switch", sve, json);
        if (!isObject(json) || !has(json, "app_key")) {
            System.out.println("  problem: data is not Base64 JSON with app_key");
        }
        return "{\"status\":\"" + flag("page") + "\",\"crash_switch\":\"" + flag("crash")
                + "\",\"anrSwitch\":\"" + flag("anr") + "\",\"app_collect\":\"" + flag("collect") + "\"}";
    }

    private String handleUserType(String host, String path, String sve, String data) {
        String json = decrypt(data);
        log(host, path, "user type", sve, json);
        String did = isObject(json) ? string(json, "did") : null;
        if (did == null) {
            return "{\"status\":\"0\"}";
        }
        String uid = uids.get(did);
        String type = "2";
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            uids.put(did, uid);
            type = "1";
        }
        return "{\"status\":\"1\",\"data\":{\"duser\":\"" + type + "\",\"auser\":\"" + type
                + "\",\"uid\":\"" + uid + "\"}}";
    }

    private String handleLog(String host, String path, String sve, String data) {
        String json = decrypt(data);
        boolean events = json != null && Pattern.compile("\"data\"\\s*:\\s*\\[").matcher(json).find();
        boolean activation = json != null && !events && "2".equals(string(json, "type"));
        log(host, path, activation ? "activation" : "upload", sve, json);
        boolean ok = isObject(json) && has(json, "aky") && has(json, "did") && (activation || events);
        return ok ? "{\"status\":\"1\"}" : "{\"status\":\"0\"}";
    }

    private String decrypt(String data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return new String(cipher.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private String flag(String name) {
        return "0".equals(options.get(name)) ? "0" : "1";
    }

    private static void log(String host, String path, String kind, String sve, String json) {
        System.out.println("POST " + host + path + " [" + kind + ", sve=" + sve + "]");
        System.out.println("  received: " + (json == null ? "(unreadable data)" : json));
    }

    private static String formField(String body, String name) {
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static boolean isObject(String json) {
        return json != null && json.trim().startsWith("{") && json.trim().endsWith("}");
    }

    private static boolean has(String json, String name) {
        return Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:").matcher(json).find();
    }

    private static String string(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }
}
