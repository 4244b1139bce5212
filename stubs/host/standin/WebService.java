package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's web service, on this machine (loopback) for the tests and the start.
 * It is a licence server that refuses every licence request, whatever it holds: the reply's code is
 * never 1. Its log and trace endpoints keep each entry they receive and acknowledge it (code 1).
 */
public class WebService {
    /** The code of the refusal each licence endpoint answers with: one its screen shows. */
    public static final Map<String, Integer> REFUSALS = new HashMap<>();
    static {
        for (String name : new String[]{"login", "changephone", "askchangephone", "checkactivationcode", "checkotpcode", "register"})
            REFUSALS.put(name, 4);
        REFUSALS.put("checkregistered", 5);
        REFUSALS.put("askotpcode", 5);
    }

    /** Every request received, in order: the endpoint name under "endpoint", then the form fields. */
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());
    /** The log and trace entries kept. */
    public final List<Map<String, String>> entries = Collections.synchronizedList(new ArrayList<>());
    public final HttpServer server;

    public WebService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/webservice/", this::handle);
        server.start();
    }

    /** The base URL the app is pointed at (its web_service_url setting). */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/webservice/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().substring("/webservice/".length());
        Map<String, String> form = new LinkedHashMap<>();
        form.put("endpoint", endpoint);
        form.putAll(parseForm(exchange.getRequestBody()));
        requests.add(form);
        int status = 200;
        String body;
        if (endpoint.equals("log") || endpoint.equals("trace")) {
            entries.add(form);
            body = "{\"code\":1}";
        } else if (endpoint.equals("changephone")) {
            // the transfer code it does not recognise
            body = "{\"code\":4,\"activationCode\":\"" + form.getOrDefault("code", "").replaceAll("[^A-Za-z0-9]", "") + "\"}";
        } else if (REFUSALS.containsKey(endpoint)) {
            body = "{\"code\":" + REFUSALS.get(endpoint) + "}";
        } else {
            status = 404;
            body = "{}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseForm(InputStream in) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    /** Runs the stand-in alone: java standin.WebService [port] */
    public static void main(String[] args) throws IOException {
        WebService service = new WebService(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("web service stand-in at " + service.baseUrl());
    }
}
