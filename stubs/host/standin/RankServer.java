/*
 * Serves an HTTP ranking over loopback from two in-memory lists: handle picks a branch by method
 * and path, store turns a posted body into a field map by regex matching and appends it, and page
 * renders a list as a table. Because handle is synchronized, storing and rendering never
 * interleave on the shared lists. The id store returns is the list size after the append, and page
 * recovers each row's id as its list index plus one, so the marked row is the one posted with that
 * id.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the ranking server that the app uploads its results to, which cannot be had. It
 * listens on this machine's loopback address, keeps what is posted in memory, answers 201 with
 * {"id": N}, and serves the rankings as HTML tables ranked by score, the row of ID marked:
 * POST /rank/REST/bench_score and /rank/REST/model_result; GET /rank/device_rank[ID] and
 * /rank/[ID]. A model result's score is the app's own: sqrt(1000 / avg ms) * top-1 * top-5 * 10000.
 * Run it with: java stubs/host/standin/RankServer.java PORT
 */
public class RankServer {
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))");

    private final HttpServer http;
    private final List<Map<String, String>> deviceScores = new ArrayList<>();
    private final List<Map<String, String>> modelResults = new ArrayList<>();

    public RankServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/rank/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        RankServer server = new RankServer(Integer.parseInt(args[0]));
        System.out.println("Ranking server at http://127.0.0.1:" + server.port());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean post = exchange.getRequestMethod().equals("POST");
        if (post && path.equals("/rank/REST/bench_score")) {
            send(exchange, 201, "application/json", "{\"id\": " + store(exchange, deviceScores) + "}");
        } else if (post && path.equals("/rank/REST/model_result")) {
            send(exchange, 201, "application/json", "{\"id\": " + store(exchange, modelResults) + "}");
        } else if (!post && path.matches("/rank/device_rank\\d*")) {
            send(exchange, 200, "text/html", page("Device ranking", deviceScores, path.substring(17),
                    "product_manufacturer", "product_model", "score"));
        } else if (!post && path.matches("/rank/\\d*")) {
            send(exchange, 200, "text/html", page("Model ranking", modelResults, path.substring(6),
                    "neural_model", "product_model", "inference_avg_ms", "accuracy_top1", "accuracy_top5", "score"));
        } else {
            send(exchange, 404, "text/plain", "Not found");
        }
    }

    /** Keeps the posted JSON object's fields; its id is its place in the list, from 1. */
    private int store(HttpExchange exchange, List<Map<String, String>> list) throws IOException {
        Map<String, String> fields = new HashMap<>();
        Matcher m = FIELD.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        while (m.find()) fields.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        if (list == modelResults) {
            double score = Math.sqrt(1000 / Double.parseDouble(fields.get("inference_avg_ms")))
                    * Double.parseDouble(fields.get("accuracy_top1")) * Double.parseDouble(fields.get("accuracy_top5")) * 10000;
            fields.put("score", Integer.toString((int) score));
        }
        list.add(fields);
        return list.size();
    }

    private static String page(String title, List<Map<String, String>> list, String id, String... columns) {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) order.add(i);
        order.sort((a, b) -> Double.compare(Double.parseDouble(list.get(b).get("score")),
                Double.parseDouble(list.get(a).get("score"))));
        StringBuilder html = new StringBuilder("<html><head><title>" + title + "</title>"
                + "<style>tr.mine{background:#ffe082;font-weight:bold}</style></head><body><h1>" + title
                + "</h1><table border=\"1\"><tr><th>rank</th><th>id</th>");
        for (String column : columns) html.append("<th>").append(column).append("</th>");
        html.append("</tr>\n");
        for (int rank = 0; rank < order.size(); rank++) {
            int rowId = order.get(rank) + 1;
            html.append(id.equals(Integer.toString(rowId)) ? "<tr class=\"mine\">" : "<tr>")
                    .append("<td>").append(rank + 1).append("</td><td>").append(rowId).append("</td>");
            for (String column : columns) {
                String value = String.valueOf(list.get(rowId - 1).get(column));
                html.append("<td>").append(value.replace("&", "&amp;").replace("<", "&lt;")).append("</td>");
            }
            html.append("</tr>\n");
        }
        return html.append("</table></body></html>\n").toString();
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
