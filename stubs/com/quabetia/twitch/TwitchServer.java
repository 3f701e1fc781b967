// Stand-in for Twitch (its OAuth authorize page and the kraken channel API; not reachable here): an
// HTTPS server on 127.0.0.1:443 with the accounts given to start(). The authorize page has no login
// form: it signs in the first account, issues a new token and redirects to redirect_uri with
// access_token, scope and state in the query. GET /kraken/channel answers the channel of the
// token's account as JSON, or a JSON error: 400 without a Client-ID, 401 for an unknown token.
// Its certificate is the JVM's default key store (javax.net.ssl.keyStore), which the tests point
// at a self-signed one for api.twitch.tv, and they map api.twitch.tv to 127.0.0.1.
package com.quabetia.twitch;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

/**
 * Serves only the two paths registered in the constructor and keeps issued tokens in a map for the
 * life of this object. No sign-in step stands between an authorize request and its token.
 */
public final class TwitchServer {

    /**
     * A Twitch account with its channel.
     */
    public static final class Account {
        final long id;
        final String name;
        final String email;
        final String streamKey;

        public Account(long id, String name, String email, String streamKey) {
            this.id = id;
            this.name = name;
            this.email = email;
            this.streamKey = streamKey;
        }
    }

    private final HttpsServer server;
    private final Account[] accounts;
    private final Map<String, Account> tokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();

    private TwitchServer(Account[] accounts) throws IOException, GeneralSecurityException {
        this.accounts = accounts;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/kraken/oauth2/authorize", this::authorize);
        server.createContext("/kraken/channel", this::channel);
    }

    /**
     * Listens on 127.0.0.1:443 until stop(); the first account is the one the authorize page signs
     * in.
     */
    public static TwitchServer start(Account... accounts) throws IOException, GeneralSecurityException {
        TwitchServer twitch = new TwitchServer(accounts);
        twitch.server.start();
        return twitch;
    }

    public void stop() {
        server.stop(0);
    }

    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String redirectUri = query.get("redirect_uri");
        if (!"token".equals(query.get("response_type")) || query.get("client_id") == null || redirectUri == null) {
            error(exchange, 400, "Bad Request", "response_type=token, client_id and redirect_uri are required");
            return;
        }
        String token = new BigInteger(150, random).toString(36);
        tokens.put(token, accounts[0]);
        // Twitch's implicit grant puts access_token, scope and state in the URL fragment after
        // '#', along with token_type=bearer. This stub puts them in the query and sends no
        // token_type.
        String location = redirectUri + (redirectUri.contains("?") ? "&" : "?")
                + "access_token=" + encode(token)
                + "&scope=" + encode(query.containsKey("scope") ? query.get("scope") : "")
                + (query.containsKey("state") ? "&state=" + encode(query.get("state")) : "");
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private void channel(HttpExchange exchange) throws IOException {
        String clientId = exchange.getRequestHeaders().getFirst("Client-ID");
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Account account = auth != null && auth.startsWith("OAuth ") ? tokens.get(auth.substring(6)) : null;
        if (clientId == null || clientId.isEmpty()) {
            error(exchange, 400, "Bad Request", "No client id specified");
        } else if (account == null) {
            error(exchange, 401, "Unauthorized", "invalid oauth token");
        } else {
            // Only _id, display_name, email, name, stream_key and url come from the account. The
            // other fields are fixed values, unlike Twitch, which reports the channel's real ones.
            Map<String, Object> channel = new LinkedHashMap<>();
            channel.put("_id", account.id);
            channel.put("broadcaster_language", "en");
            channel.put("created_at", "2016-01-01T00:00:00Z");
            channel.put("display_name", account.name);
            channel.put("email", account.email);
            channel.put("followers", 0);
            channel.put("language", "en");
            channel.put("mature", false);
            channel.put("name", account.name.toLowerCase());
            channel.put("partner", false);
            channel.put("status", "");
            channel.put("stream_key", account.streamKey);
            channel.put("updated_at", "2016-01-01T00:00:00Z");
            channel.put("url", "https://www.twitch.tv/" + account.name.toLowerCase());
            channel.put("views", 0);
            send(exchange, 200, channel);
        }
    }

    private void error(HttpExchange exchange, int status, String error, String message) throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error", error);
        body.put("status", status);
        body.put("message", message);
        send(exchange, status, body);
    }

    private void send(HttpExchange exchange, int status, Map<String, Object> json) throws IOException {
        byte[] body = gson.toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }
}
