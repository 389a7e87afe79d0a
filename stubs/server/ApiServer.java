/*
 * Stand-in for the library's server, api.service.example, which can't be had here: a small working
 * replacement of the contract in ../shared/api.md, keeping its data in memory. It serves HTTP on
 * 127.0.0.1:80 and HTTPS on 127.0.0.1:443 with the key store that javax.net.ssl.trustStore names
 * (stubs/api.p12); stubs/hosts points api.service.example at it. Tests start it with start().
 */
package server;

import cn.renrador.client.config.ClientConfig;
import cn.renrador.utils.MD5Util;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static cn.renrador.client.config.ClientConfig.ResponseStatus.*;
import static java.nio.charset.StandardCharsets.UTF_8;

public class ApiServer {
    private static final Gson GSON = new Gson();
    private static final Set<String> TEXT = Set.of("UserName", "About", "Name", "Msg", "Tags");
    private static final SecureRandom RANDOM = new SecureRandom();

    private static boolean started;
    private static int lastId;
    private static final Map<Long, User> users = new HashMap<>();
    private static final Map<Integer, String> codes = new HashMap<>();

    static class User {
        long UserID;
        String Session, Account, UserName, Avatar, About, PhoneNumber, Email;
        int Sex, UserLike;
        transient String password;
        transient Set<Long> likers = new HashSet<>();
    }

    static class Fail extends RuntimeException {
        final int code;

        Fail(int code) {
            this.code = code;
        }
    }

    /** What a request carries, from its query and its JSON or form body. */
    static class Req {
        final Map<String, String> m = new HashMap<>();
        final boolean form;

        Req(HttpExchange x) throws IOException {
            parse(x.getRequestURI().getRawQuery());
            String body = new String(x.getRequestBody().readAllBytes(), UTF_8);
            String type = x.getRequestHeaders().getFirst("Content-Type");
            form = type != null && type.startsWith("application/x-www-form-urlencoded");
            if (form) {
                parse(body);
            } else if (!body.isBlank()) {
                for (Map.Entry<String, JsonElement> f : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                    List<String> values = new ArrayList<>();
                    for (JsonElement v : f.getValue().isJsonArray() ? f.getValue().getAsJsonArray() : List.of(f.getValue())) {
                        values.add(v.getAsString());
                    }
                    m.put(f.getKey(), String.join(",", values));
                }
            }
        }

        private void parse(String query) {
            if (query == null) return;
            for (String pair : query.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) m.put(URLDecoder.decode(pair.substring(0, i), UTF_8), URLDecoder.decode(pair.substring(i + 1), UTF_8));
            }
        }

        String s(String name) {
            return m.getOrDefault(name, "");
        }

        long l(String name) {
            return s(name).isEmpty() ? 0 : Long.parseLong(s(name));
        }

        int i(String name) {
            return (int) l(name);
        }

        /** Recomputes the token from the named parameters and e, and checks e against the clock. */
        void check(String... names) {
            if (s("e").isEmpty()) throw new Fail(ERROR_PARAMETER);
            List<String> values = new ArrayList<>();
            for (String name : names) values.add(s(name));
            values.add(s("e"));
            values.add(ClientConfig.KEY_PRIVATE);
            if (!MD5Util.getMD5String(String.join("_", values)).equals(s("token"))) {
                throw new Fail(ERROR_TOKEN);
            }
            if (Math.abs(System.currentTimeMillis() - l("e") * 1000) > ClientConfig.OVERTIME) {
                throw new Fail(ERROR_TIMEOUT);
            }
        }
    }

    /** Starts the server once per JVM. */
    public static synchronized void start() throws Exception {
        if (started) return;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : List.of(http, https)) {
            server.createContext("/", ApiServer::handle);
            server.start();
        }
        started = true;
    }

    /** The SMS code sent under this id, as the server printed it; null for an unknown id. */
    public static synchronized String code(int id) {
        return codes.get(id);
    }

    private static synchronized void handle(HttpExchange x) throws IOException {
        String reply;
        try {
            // The request's own target: a URI would read "//send/code/" as a host and a path.
            reply = route(x.getRequestURI().toString().replaceFirst("[?#].*", "").replaceAll("/+", "/"), new Req(x));
        } catch (Fail f) {
            reply = "{\"error\":" + f.code + "}";
        } catch (IllegalArgumentException | IllegalStateException e) {
            reply = "{\"error\":" + ERROR_PARAMETER + "}";
        }
        byte[] body = reply == null ? new byte[0] : reply.getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    private static String route(String path, Req r) {
        switch (path) {
            case "/user/register/": {
                r.check("Account", "Password", "UserName", "PhoneNumber", "ExtID", "ExtSource", "Sex", "Avatar", "FileIdent");
                if (r.s("Account").isEmpty() || r.s("Password").isEmpty()) throw new Fail(ERROR_PARAMETER);
                if (account(r.s("Account")) != null) throw new Fail(ERROR_USER_ACCOUNT_EXIST);
                User u = new User();
                u.UserID = ++lastId;
                u.Account = r.s("Account");
                u.password = r.s("Password");
                u.UserName = r.s("UserName");
                u.PhoneNumber = r.s("PhoneNumber");
                u.Avatar = r.s("Avatar");
                u.Sex = r.i("Sex");
                u.Session = newSession();
                users.put(u.UserID, u);
                return object(u);
            }
            case "/user/login/": {
                r.check("Account", "Password");
                User u = account(r.s("Account"));
                if (u == null) throw new Fail(ERROR_USER_ACCOUNT);
                if (!u.password.equals(r.s("Password"))) throw new Fail(ERROR_USER_PASSWORD);
                u.Session = newSession();
                return object(u);
            }
            case "/user/login/v2/":
            case "/user/info/":
                r.check("UserID", "Session");
                return object(session(r));
            case "/user/like/": {
                r.check("UserID", "TargetID", "Like");
                User target = users.get(r.l("TargetID"));
                if (target == null || !users.containsKey(r.l("UserID"))) throw new Fail(ERROR_USER_INFO);
                target.UserLike = like(target.likers, r);
                return status(1);
            }
            case "/user/update/info/": {
                r.check("UserID", "Session", "Sex", "UserName", "Avatar", "About", "PhoneNumber", "Email");
                User u = session(r);
                u.Sex = r.i("Sex");
                u.UserName = r.s("UserName");
                u.Avatar = r.s("Avatar");
                u.About = r.s("About");
                u.PhoneNumber = r.s("PhoneNumber");
                u.Email = r.s("Email");
                return status(1);
            }
            case "/send/code/": {
                r.check("PhoneNumber");
                if (r.s("PhoneNumber").isEmpty()) throw new Fail(ERROR_PARAMETER);
                int id = ++lastId;
                codes.put(id, String.format("%06d", RANDOM.nextInt(1_000_000)));
                System.out.println("SMS to " + r.s("PhoneNumber") + ": code " + codes.get(id) + " (id " + id + ")");
                return status(id);
            }
            case "/verify/code/":
                r.check("id", "Code");
                if (!r.s("Code").equals(codes.get(r.i("id")))) throw new Fail(ERROR_VERIFY);
                return status(1);
            default:
                return null;
        }
    }

    private static User account(String account) {
        return users.values().stream().filter(u -> u.Account.equals(account)).findFirst().orElse(null);
    }

    private static String newSession() {
        return Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
    }

    /** The user whose UserID and Session the request gives, or -2003. */
    private static User session(Req r) {
        User u = users.get(r.l("UserID"));
        if (u == null || !u.Session.equals(r.s("Session"))) throw new Fail(ERROR_USER_SESSION);
        return u;
    }

    /** Like 1 adds the requesting UserID to the likers, 0 takes it away; gives their count. */
    private static int like(Set<Long> likers, Req r) {
        switch (r.s("Like")) {
            case "1":
                likers.add(r.l("UserID"));
                break;
            case "0":
                likers.remove(r.l("UserID"));
                break;
            default:
                throw new Fail(ERROR_PARAMETER);
        }
        return likers.size();
    }

    private static String status(int status) {
        return "{\"status\":" + status + "}";
    }

    private static String object(Object o) {
        JsonObject json = encoded(GSON.toJsonTree(o), false).getAsJsonObject();
        json.addProperty("status", 1);
        return json.toString();
    }

    /** A copy of the JSON with the text fields URL-encoded. */
    private static JsonElement encoded(JsonElement e, boolean text) {
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement item : e.getAsJsonArray()) a.add(encoded(item, text));
            return a;
        }
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) {
                o.add(f.getKey(), encoded(f.getValue(), TEXT.contains(f.getKey())));
            }
            return o;
        }
        return text && e.isJsonPrimitive() ? new JsonPrimitive(URLEncoder.encode(e.getAsString(), UTF_8)) : e;
    }
}
