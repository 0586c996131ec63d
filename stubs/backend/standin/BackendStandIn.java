/*
 * Each route runs its method inside answer, which sends the returned JSON with status 200, turns
 * an INVALID_REQUEST result into 400, and turns any exception thrown into a 500 with the
 * exception's text. The public list and map fields record every request as it was parsed, so tests
 * can read them while the server's threads keep adding to them. Because validatedOrders only takes
 * an orderId after the state and product checks pass, a second valid receipt with the same orderId
 * is answered is_valid false. start must run before stop, since server is only set in start.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's backend, which cannot be had here. It serves the three paths the app
 * calls, on the port of its configuration (stubs/backend/backend.json), at the address the app's
 * backend_url setting names:
 * - /main: checks the device details in the query, keeps the device's push key and answers the
 *   start URL, the newest and minimum version codes, the update and the notice from its
 *   configuration, or the configured failing result;
 * - /purchase/google/validate: reads the app's receipt (its key=value form) and accepts it once
 *   for a purchased, known product;
 * - /purchase/onestore: keeps the purchase data the page posted with the device details.
 * Run on its own: mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.BackendStandIn
 */
public class BackendStandIn {

    static final String[] MAIN_PARAMS = {"os", "model", "osVersion", "appCode", "appVersion", "imei",
            "pushkey", "store", "sim", "googleAdId", "installer"};
    static final String[] ONE_STORE_KEYS = {"sim", "installer", "googleAdId"};
    private static final Pattern RECEIPT_FIELD = Pattern.compile("\"([^\"]+)\"=\"([^\"]*)\"");

    private final JSONObject config;
    private HttpServer server;

    /** The query of every main request, in order. */
    public final List<Map<String, String>> mainRequests = Collections.synchronizedList(new ArrayList<>());
    /** Push keys by device id (the imei parameter). */
    public final Map<String, String> pushKeys = new ConcurrentHashMap<>();
    /** Every receipt sent for validation, as its fields. */
    public final List<Map<String, String>> receipts = Collections.synchronizedList(new ArrayList<>());
    /** Every one-store purchase data posted. */
    public final List<JSONObject> oneStorePurchases = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> validatedOrders = Collections.synchronizedSet(new HashSet<>());

    public BackendStandIn(JSONObject config) {
        this.config = config;
    }

    public static JSONObject readConfig(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    public static JSONObject defaultConfig() throws Exception {
        return readConfig(new File("stubs/backend/backend.json"));
    }

    public BackendStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", config.optInt("port", 18080)), 0);
        server.createContext("/main", exchange -> answer(exchange, () -> main(query(exchange))));
        server.createContext("/purchase/google/validate", exchange -> answer(exchange, () -> validate(body(exchange))));
        server.createContext("/purchase/onestore", exchange -> answer(exchange, () -> oneStore(body(exchange))));
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    JSONObject main(Map<String, String> query) throws Exception {
        mainRequests.add(query);
        for (String name : MAIN_PARAMS) {
            if (!query.containsKey(name)) {
                return result("INVALID_REQUEST", "필수 항목이 없습니다: " + name);
            }
        }
        if (!query.get("pushkey").isEmpty()) {
            pushKeys.put(query.get("imei"), query.get("pushkey"));
        }
        if (!"SUCCESS".equals(config.getString("result"))) {
            return result(config.getString("result"), config.optString("result_msg"));
        }
        JSONObject answer = result("SUCCESS", "");
        for (String key : new String[]{"url", "latest_version", "min_version", "update_message", "update_uri",
                "notice_id", "notice_message"}) {
            answer.put(key, config.get(key));
        }
        return answer;
    }

    JSONObject validate(String receipt) throws Exception {
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher matcher = RECEIPT_FIELD.matcher(receipt);
        while (matcher.find()) {
            fields.put(matcher.group(1), matcher.group(2));
        }
        receipts.add(fields);
        // appPurchaseState 1 is Purchase.PurchaseState.PURCHASED
        boolean valid = "1".equals(fields.get("appPurchaseState"))
                && products().contains(fields.get("productId"))
                && validatedOrders.add(fields.get("orderId"));
        return new JSONObject().put("is_valid", valid)
                .put("url", config.getString(valid ? "purchase_success_url" : "purchase_fail_url"));
    }

    JSONObject oneStore(String body) throws Exception {
        JSONObject purchase = new JSONObject(body);
        for (String key : ONE_STORE_KEYS) {
            if (!purchase.has(key)) {
                return result("INVALID_REQUEST", "필수 항목이 없습니다: " + key);
            }
        }
        oneStorePurchases.add(purchase);
        return result("SUCCESS", "");
    }

    private List<Object> products() throws Exception {
        JSONArray products = config.getJSONArray("products");
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < products.length(); i++) {
            list.add(products.get(i));
        }
        return list;
    }

    private static JSONObject result(String result, String message) throws Exception {
        return new JSONObject().put("result", result).put("result_msg", message);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    private static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    private interface Handler {
        JSONObject handle() throws Exception;
    }

    private static void answer(HttpExchange exchange, Handler handler) throws IOException {
        String body;
        int status;
        try {
            JSONObject answer = handler.handle();
            body = answer.toString();
            status = "INVALID_REQUEST".equals(answer.optString("result")) ? 400 : 200;
        } catch (Exception e) {
            body = "error: " + e;
            status = 500;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        JSONObject config = args.length > 0 ? readConfig(new File(args[0])) : defaultConfig();
        new BackendStandIn(config).start();
        System.out.println("backend stand-in on port " + config.optInt("port", 18080));
    }
}
