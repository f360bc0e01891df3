// Stand-in for the vendor's web server (www.vendor.example/verdef/), which can't be had here.
// POST /verdef/araekl4.php records a call and answers GUNCELLE when the app's ver is below this
// server's version, else TAMAM; GET /verdef/arayanigoster.php lists the calls, newest first (?ekod= filters).
// Start: java stubs/verdef/VerdefServer.java PORT [VERSION]   (VERSION defaults to 4)
package verdef;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerdefServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 4);
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + "/verdef/arayanigoster.php");
    }

    public static HttpServer start(int port, int version) throws IOException {
        List<Map<String, String>> calls = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/verdef/araekl4.php", ex -> {
            Map<String, String> call = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            call.put("zaman", LocalDateTime.now().withNano(0).toString());
            synchronized (calls) {
                calls.add(0, call);
            }
            int ver;
            try {
                ver = Integer.parseInt(call.getOrDefault("ver", ""));
            } catch (NumberFormatException e) {
                ver = 0;
            }
            answer(ex, ver < version ? "GUNCELLE" : "TAMAM");
        });
        server.createContext("/verdef/arayanigoster.php", ex -> {
            String ekod = form(ex.getRequestURI().getRawQuery()).get("ekod");
            StringBuilder page = new StringBuilder("<html><body><h1>Arayanlar</h1><table>\n");
            synchronized (calls) {
                for (Map<String, String> c : calls) {
                    if (ekod == null || ekod.equals(c.get("ekod"))) {
                        page.append("<tr>");
                        for (String key : new String[] {"zaman", "arayan", "ekod", "tanim", "sim"}) {
                            page.append("<td>").append(html(c.getOrDefault(key, ""))).append("</td>");
                        }
                        page.append("</tr>\n");
                    }
                }
            }
            answer(ex, page.append("</table></body></html>").toString());
        });
        server.start();
        return server;
    }

    private static Map<String, String> form(String text) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void answer(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
