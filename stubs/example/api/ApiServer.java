/*
 * Stand-in for the dating app's backend, which can't be had here: a small HTTP server on
 * 127.0.0.1 with its accounts in memory. It serves the three methods that the call screen posts
 * under /api/v2/method/ and the accounts' photo (photo.png beside this file).
 */
package example.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {

    public static class Account {
        public String accessToken;
        public String fullname;
        public volatile int diamonds;
        public volatile int coins;
    }

    private final Map<Long, Account> accounts = new HashMap<>();
    private final HttpServer server;

    public ApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/v2/method/", this::method);
        server.createContext("/photo/", this::photo);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized Account add(long id, String accessToken, String fullname, int diamonds, int coins) {
        Account account = new Account();
        account.accessToken = accessToken;
        account.fullname = fullname;
        account.diamonds = diamonds;
        account.coins = coins;
        accounts.put(id, account);
        return account;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void method(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                params.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        }
        String name = exchange.getRequestURI().getPath().substring("/api/v2/method/".length());
        JSONObject answer = new JSONObject();
        try {
            Account account = accounts.get(Long.valueOf(params.getOrDefault("accountId", "0")));
            Account profile = accounts.get(Long.valueOf(params.getOrDefault("profileId", "0")));
            boolean signedIn = account != null && account.accessToken.equals(params.get("accessToken"));
            answer.put("error", true);
            if (signedIn && name.equals("profile.get") && profile != null) {
                answer.put("error", false);
                answer.put("id", params.get("profileId"));
                answer.put("fullname", profile.fullname);
                answer.put("normalPhotoUrl", url() + "photo/" + params.get("profileId"));
            } else if (signedIn && name.equals("diamonds.deduct")) {
                account.diamonds -= Integer.parseInt(params.get("credits"));
                answer.put("error", false);
            } else if (signedIn && name.equals("coin.audioBonusAdd")) {
                account.coins += Integer.parseInt(params.get("credit"));
                answer.put("error", false);
                answer.put("updated_balance", account.coins);
            }
        } catch (NumberFormatException | JSONException e) {
            // a malformed request: the answer stays {"error": true}
        }
        send(exchange, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void photo(HttpExchange exchange) throws IOException {
        try (InputStream png = ApiServer.class.getResourceAsStream("photo.png")) {
            send(exchange, "image/png", png.readAllBytes());
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
