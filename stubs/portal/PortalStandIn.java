// Stand-in for the RalroMex portal API: a small HTTPS server with the users and projects of portal.json.
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class PortalStandIn {

    /** Made by keytool when missing; the JVMs that call the portal trust it through javax.net.ssl.trustStore. */
    public static final File KEYSTORE = new File("target/portal.jks");
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

    private final JSONObject users;
    private final JSONObject projects;
    private final Map<String, Set<String>> sessions = new ConcurrentHashMap<>();
    /** The posts received, each {"route", "user", "fields"}. */
    public final List<JSONObject> posts = new CopyOnWriteArrayList<>();
    private final HttpsServer server;

    public static void main(String[] args) throws Exception {
        PortalStandIn portal = new PortalStandIn(Integer.parseInt(args[0]));
        System.out.println("Portal stand-in on https://localhost:" + portal.getPort() + "/api/");
    }

    public PortalStandIn(int port) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/portal/portal.json")), StandardCharsets.UTF_8));
        users = data.getJSONObject("users");
        projects = data.getJSONObject("projects");

        if (!KEYSTORE.exists()) {
            KEYSTORE.getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "portal", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                    "-validity", "3650", "-storetype", "JKS", "-keystore", KEYSTORE.getPath(),
                    "-storepass", new String(KEYSTORE_PASSWORD), "-keypass", new String(KEYSTORE_PASSWORD)).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not make " + KEYSTORE);
            }
        }
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/api/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        // "", "api", then the route
        String[] route = exchange.getRequestURI().getPath().split("/");
        String method = exchange.getRequestMethod();
        String user = authenticatedUser(exchange.getRequestHeaders().getFirst("Authorization"));

        if (user == null) {
            reply(exchange, 401, new JSONObject().put("error", "Invalid credentials"));
        } else if (method.equals("POST") && route.length == 4 && route[2].equals("usersession")) {
            if (!route[3].equals(user)) {
                reply(exchange, 401, new JSONObject().put("error", "Session for another user"));
                return;
            }
            String hash = UUID.randomUUID().toString().replace("-", "");
            sessions.computeIfAbsent(user, u -> ConcurrentHashMap.newKeySet()).add(hash);
            reply(exchange, 200, new JSONObject().put("SessionHash", hash));
        } else if (method.equals("GET") && route.length == 5 && route[2].equals("user") && route[4].equals("permissions")
                && users.has(route[3])) {
            reply(exchange, 200, new JSONObject().put("items", users.getJSONObject(route[3]).getJSONArray("items")));
        } else if (method.equals("GET") && route.length == 4 && route[2].equals("project") && projects.has(route[3])) {
            reply(exchange, 200, new JSONObject().put("id", projects.getInt(route[3])));
        } else if (method.equals("POST") && route.length == 3 && (route[2].equals("activitylog") || route[2].equals("build"))) {
            JSONObject fields = new JSONObject();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] field = pair.split("=", 2);
                if (field.length == 2) {
                    fields.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
                }
            }
            JSONObject post = new JSONObject().put("route", route[2]).put("user", user).put("fields", fields);
            posts.add(post);
            System.out.println("POST /api/" + route[2] + " user=" + user + " " + fields);
            reply(exchange, 200, new JSONObject());
        } else {
            reply(exchange, 404, new JSONObject().put("error", "Not found"));
        }
    }

    /** The user whose password or session hash the Basic auth header carries, else null. */
    private String authenticatedUser(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        JSONObject user = users.optJSONObject(credentials[0]);
        if (user == null || credentials.length < 2) {
            return null;
        }
        boolean valid = credentials[1].equals(user.getString("password"))
                || sessions.getOrDefault(credentials[0], Set.of()).contains(credentials[1]);
        return valid ? credentials[0] : null;
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
