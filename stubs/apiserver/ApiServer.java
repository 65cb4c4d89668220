/*
 * Stand-in for the game's API server (https://api-server.example), which can't be had here: HTTPS on 127.0.0.1:443,
 * registering devices and logging them in. Its key, made by the build, is also the tests' trust store.
 */
package apiserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.*;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;
import javax.net.ssl.*;

public final class ApiServer {
    /** One line per request: method, path and Cookie header. */
    public static final List<String> REQUESTS = new CopyOnWriteArrayList<>();
    private static final Set<String> DEVICES = ConcurrentHashMap.newKeySet();
    private static HttpsServer server;

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")), password);
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ApiServer::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String line = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                + exchange.getRequestHeaders().getFirst("Cookie");
        REQUESTS.add(line);
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] field = pair.split("=", 2);
            form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
                    field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
        }
        Map<String, Object> reply;
        if (line.startsWith("POST /device/register/ ")) {
            boolean complete = form.containsKey("app_version") && form.containsKey("platform");
            String deviceId = UUID.randomUUID().toString();
            if (complete) {
                DEVICES.add(deviceId);
            }
            reply = complete ? Map.of("code", 0, "message", "registered", "device_id", deviceId)
                    : Map.of("code", 1, "message", "app_version and platform are required");
        } else if (line.startsWith("POST /login/ ")) {
            reply = DEVICES.contains(form.get("device_id"))
                    ? Map.of("code", 0, "message", "logged in", "session_id", UUID.randomUUID().toString())
                    : Map.of("code", 2, "message", "unknown device");
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
