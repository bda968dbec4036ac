/*
 * Stand-in for the blog web application that Validate checks and for its MongoDB server, not the
 * real ones: an in-memory MongoDB (mongo-java-server) on localhost:27017 and a small HTTP server on
 * localhost:8082 with the signup, login and welcome pages, which keep their users in blog.users.
 */
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.DuplicateKeyException;
import com.mongodb.MongoClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Blog {

    final MongoServer mongo = new MongoServer(new MemoryBackend());
    final MongoClient client;
    final DBCollection users;
    final HttpServer http;
    /** Session cookie value to the name of the user who signed up or logged in with it. */
    final Map<String, String> sessions = new ConcurrentHashMap<>();

    Blog() throws IOException {
        mongo.bind("localhost", 27017);
        client = new MongoClient("localhost");
        users = client.getDB("blog").getCollection("users");
        http = HttpServer.create(new InetSocketAddress("localhost", 8082), 0);
        http.createContext("/signup", this::signup);
        http.createContext("/login", this::login);
        http.createContext("/welcome", this::welcome);
        http.start();
    }

    void stop() {
        http.stop(0);
        client.close();
        mongo.shutdownNow();
    }

    void signup(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        String username = form.get("username");
        try {
            users.insert(new BasicDBObject("_id", username).append("password", form.get("password")));
        } catch (DuplicateKeyException e) {
            page(exchange, "Signup failed: the name " + username + " is taken.");
            return;
        }
        startSession(exchange, username);
    }

    void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        DBObject user = users.findOne(new BasicDBObject("_id", form.get("username")));
        if (user != null && user.get("password").equals(form.get("password"))) {
            startSession(exchange, form.get("username"));
        } else {
            page(exchange, "Login failed: wrong name or password.");
        }
    }

    void welcome(HttpExchange exchange) throws IOException {
        String username = null;
        for (String cookies : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : cookies.split(";\\s*")) {
                if (cookie.startsWith("session=")) {
                    username = sessions.get(cookie.substring("session=".length()));
                }
            }
        }
        page(exchange, username == null ? "You are not logged in." : "Welcome " + username);
    }

    void startSession(HttpExchange exchange, String username) throws IOException {
        String session = UUID.randomUUID().toString();
        sessions.put(session, username);
        exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
        exchange.getResponseHeaders().add("Location", "/welcome");
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) {
                form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static void page(HttpExchange exchange, String text) throws IOException {
        byte[] html = ("<html><body><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, html.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(html);
        }
    }

    public static void main(String[] args) throws IOException {
        new Blog();
        System.out.println("Blog stand-in on http://localhost:8082 with MongoDB on localhost:27017; Ctrl-C stops it.");
    }
}
