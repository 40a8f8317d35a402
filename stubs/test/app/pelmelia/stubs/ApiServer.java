/*
 * Stand-in for the app's backend API, which can't be had here: a small HTTP server on this
 * machine, at the address of the endpoint setting's default. It serves the server list from
 * stubs/servers.json (two addresses that VpnServer serves, one where nothing listens) and ALWAYS
 * refuses the duration (subscription) check.
 */
package app.pelmelia.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

import app.pelmelia.R;
import app.pelmelia.constants.Constant;

public class ApiServer {
    public static HttpServer start() throws IOException {
        String endpoint = new Gson().fromJson(RuntimeEnvironment.getApplication().getString(R.string.api_endpoint), String[].class)[0];
        URI uri = URI.create(endpoint);
        HttpServer server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext(Constant.apiGetServersList(), exchange -> {
            String body = "{\"message\":\"mac_address is required\"}";
            if (form(exchange.getRequestURI().getRawQuery()).get("mac_address") != null) {
                String servers = new String(Files.readAllBytes(Paths.get("stubs/servers.json")), StandardCharsets.UTF_8);
                body = "{\"message\":\"success\",\"servers\":" + servers.trim() + "}";
            }
            reply(exchange, body);
        });
        server.createContext(Constant.apiGetUserDuration(), exchange -> {
            String pin = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("username");
            Map<String, Object> refusal = new HashMap<>();
            refusal.put("type", "error");
            refusal.put("status", 503);
            refusal.put("message", "PIN " + pin + " has no active subscription");
            reply(exchange, new Gson().toJson(refusal));
        });
        server.start();
        return server;
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return fields;
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
