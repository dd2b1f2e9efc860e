// Stand-in for the school site: only POST /Mobile/Subscription, which the app calls on every
// push topic change. It keeps each device's subscribed topics, prints each change and answers
// "Success". Run: java stubs/SchoolServer.java (it listens on baseUrl's port, 8089).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class SchoolServer {
    private static final String[] FIELDS = {"cat", "topic", "subscription", "device_id"};
    private static final Map<String, Set<String>> topics = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8089), 0);
        server.createContext("/Mobile/Subscription", SchoolServer::subscription);
        server.start();
        System.out.println("School site stand-in on http://localhost:8089/");
    }

    private static void subscription(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String answer = "Success";
        for (String field : FIELDS) {
            if (!form.containsKey(field)) {
                answer = "Missing " + field;
                break;
            }
        }
        if (answer.equals("Success")) {
            change(form.get("device_id"), form.get("cat"), form.get("topic"), form.get("subscription").equals("true"));
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static synchronized void change(String device, String cat, String topic, boolean subscribe) {
        Set<String> deviceTopics = topics.computeIfAbsent(device, d -> new TreeSet<>());
        if (subscribe) {
            deviceTopics.add(topic);
        } else {
            deviceTopics.remove(topic);
        }
        System.out.println(device + (subscribe ? " subscribed " : " unsubscribed ") + topic
                + " (" + cat + "); topics now " + deviceTopics);
    }

    private static Map<String, String> parse(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
