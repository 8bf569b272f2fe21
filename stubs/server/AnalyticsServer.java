/*
 * Stand-in for the analytics server, which can't be had here; it is no part of the SDK. The tests
 * and the example start it on 127.0.0.1. It parses each POSTed body as a JSON object: one that is
 * prints and keeps the record and answers {"code":0}; any other body gets the well-formed failure
 * {"code":1,"msg":...}.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsServer {

    private final HttpServer server;
    private final List<JSONObject> records = new CopyOnWriteArrayList<>();

    /** Listens on the given port of 127.0.0.1; 0 takes a free one. */
    public AnalyticsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUploadUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public List<JSONObject> getRecords() {
        return records;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer;
        try {
            JSONObject record = new JSONObject(body);
            records.add(record);
            System.out.println("[analytics server] stored " + record);
            answer = "{\"code\":0}";
        } catch (JSONException e) {
            answer = "{\"code\":1,\"msg\":\"not a JSON object\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
