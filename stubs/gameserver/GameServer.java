/*
 * Stand-in for the game's server (service.example:9448 and app.game-server.example:9448).
 * It is not the real server: it answers each request from its own small data table below.
 * Run it by itself with   java stubs/gameserver/GameServer.java   (listens on 127.0.0.1:9448);
 * the tests start it in-process with GameServer.start(9448). stubs/hosts points the two host
 * names at this machine (-Djdk.net.hosts.file=stubs/hosts).
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GameServer implements HttpHandler {
    static final String HOST = "http://app.game-server.example:9448";
    /** channels that have an event running */
    static final Set<String> EVENT_CHANNELS = Set.of("1001");
    /** notices of each channel: title, url */
    static final Map<String, String[][]> NOTICES = Map.of("1001", new String[][] {
            {"冬季活动开启", HOST + "/tjmsAct/index.php?notice=1"},
            {"兑换码兑奖", HOST + "/tjmsAct/index.php?notice=2"}});
    /** reward of each aid: item index (one character), then the count; items joined by | */
    static final Map<String, String> REWARDS = Map.of("1", "150|62", "4", "3100", "7", "25|41");
    /** exchange codes and their rewards */
    static final Map<String, String> CODES = Map.of("WINTER2026", "65|120", "AUTUMN2026", "210");
    static final Set<String> USED_CODES = ConcurrentHashMap.newKeySet();
    static {
        USED_CODES.add("AUTUMN2026");
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new GameServer());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(9448);
        System.out.println("stand-in game server on 127.0.0.1:9448");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String path = exchange.getRequestURI().getPath();
        String answer;
        if (path.equals("/Exchange/randNumco.php")) {
            answer = EVENT_CHANNELS.contains(form.get("ChannelID")) ? "1" : "0";
        } else if (path.equals("/act/notice.php")) {
            StringBuilder json = new StringBuilder("{\"result\":[");
            for (String[] notice : NOTICES.getOrDefault(form.get("ChannelID"), new String[0][])) {
                json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
                        .append("{\"title\":\"").append(notice[0]).append("\",\"url\":\"").append(notice[1]).append("\"}");
            }
            answer = json.append("]}").toString();
        } else if (path.equals("/tjmsAct/index.php")) {
            answer = "<html><body><h1>天降美食活动</h1>"
                    + "<p><a href=\"exchange://1\">砸金蛋</a></p><p><a href=\"exchange://4\">转盘</a></p>"
                    + "<p><a href=\"exchange://7\">全部活动</a></p><p><a href=\"exchange://2\">兑换码</a></p></body></html>";
        } else if (path.matches("/tjmsAct/(eggs|award|allAct)/isExchange.php")) {
            answer = REWARDS.getOrDefault(form.get("aid"), "");
        } else if (path.equals("/tjmsAct/Exchange/isExchange.php")) {
            String code = form.get("awardCode");
            if (!CODES.containsKey(code)) {
                answer = "-1";
            } else {
                answer = USED_CODES.add(code) ? CODES.get(code) : "0";
            }
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", path.endsWith("index.php") ? "text/html; charset=UTF-8" : "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> values = new HashMap<String, String>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }
}
