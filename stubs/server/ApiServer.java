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
import com.sun.net.httpserver.HttpsExchange;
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
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static cn.renrador.client.config.ClientConfig.ResponseStatus.*;
import static java.nio.charset.StandardCharsets.UTF_8;

public class ApiServer {
    private static final Gson GSON = new Gson();
    private static final Set<String> TEXT = Set.of("UserName", "About", "Name", "Msg", "Tags");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String VIDEO = " Name Path Snapshot About Width Height IsComment Size Length Tags";

    private static boolean started;
    /** Whether the last request came over HTTPS. */
    public static volatile boolean lastRequestSecure;
    private static int lastId;
    private static final Map<Long, User> users = new HashMap<>();
    private static final Map<Integer, String> codes = new HashMap<>();
    private static final Map<Long, Video> videos = new TreeMap<>(Comparator.reverseOrder());
    private static final Map<Integer, Comment> comments = new TreeMap<>(Comparator.reverseOrder());

    static class User {
        long UserID;
        String Session, Account, UserName, Avatar, About, PhoneNumber, Email;
        int Sex, UserLike;
        transient String password;
        transient Set<Long> likers = new HashSet<>();
    }

    static class Video {
        long VideoID, UserID, Size, Length;
        String Name, Path, Snapshot, About;
        int Width, Height, IsComment, VideoLike;
        List<String> Tags;
        transient Set<Long> likers = new HashSet<>();
    }

    static class Comment {
        int id;
        long VideoID, UserID;
        String UserName, Msg;
        int CommentLike;
        transient Set<Long> likers = new HashSet<>();
    }

    static class Tag {
        String Name;
        int Count;

        Tag(String name, int count) {
            Name = name;
            Count = count;
        }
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
        lastRequestSecure = x instanceof HttpsExchange;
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
            case "/index/mobile/": {
                r.check();
                Map<String, Object> home = new HashMap<>();
                home.put("Videos", page(videos.values().stream(), 1));
                home.put("Tags", topTags());
                return object(home);
            }
            case "/video/add/": {
                if (r.form) {
                    r.check("UserID", "Name", "Path", "Tags");
                    if (!users.containsKey(r.l("UserID"))) throw new Fail(ERROR_USER_INFO);
                } else {
                    r.check(("UserID Session" + VIDEO).split(" "));
                    session(r);
                }
                Video v = new Video();
                v.VideoID = ++lastId;
                v.UserID = r.l("UserID");
                fill(v, r);
                videos.put(v.VideoID, v);
                return status(lastId);
            }
            case "/video/info/":
                r.check("VideoID", "UserID");
                return object(video(r));
            case "/video/comment/list/": {
                r.check("VideoID", "UserID", "PageIndex");
                long videoID = video(r).VideoID;
                List<Comment> list = page(comments.values().stream().filter(c -> c.VideoID == videoID), r.i("PageIndex"));
                for (Comment c : list) c.UserName = users.get(c.UserID).UserName;
                return list(list);
            }
            case "/video/comment/add/": {
                r.check("VideoID", "UserID", "Session", "Msg");
                session(r);
                Comment c = new Comment();
                c.VideoID = video(r).VideoID;
                c.UserID = r.l("UserID");
                c.Msg = r.s("Msg");
                if (c.Msg.isEmpty()) throw new Fail(ERROR_PARAMETER);
                c.id = ++lastId;
                comments.put(c.id, c);
                return status(c.id);
            }
            case "/video/list/":
                r.check("PageIndex");
                return list(page(videos.values().stream(), r.i("PageIndex")));
            case "/video/list/my/": {
                r.check("UserID", "Session", "PageIndex");
                long userID = session(r).UserID;
                return list(page(videos.values().stream().filter(v -> v.UserID == userID), r.i("PageIndex")));
            }
            case "/video/list/search/": {
                r.check("Key", "PageIndex");
                String key = r.s("Key");
                return list(page(videos.values().stream().filter(v -> v.Name.contains(key) || v.About.contains(key)
                        || v.Tags.stream().anyMatch(t -> t.contains(key))), r.i("PageIndex")));
            }
            case "/video/tag/top/":
                r.check("UserID");
                return list(topTags());
            case "/video/like/": {
                r.check("VideoID", "UserID", "Session", "Like");
                session(r);
                Video v = video(r);
                v.VideoLike = like(v.likers, r);
                return status(1);
            }
            case "/video/comment/like/": {
                r.check("VideoID", "id", "UserID", "Session", "Like");
                session(r);
                Comment c = comments.get(r.i("id"));
                if (c == null || c.VideoID != r.l("VideoID")) throw new Fail(ERROR_PARAMETER);
                c.CommentLike = like(c.likers, r);
                return status(1);
            }
            case "/video/del/": {
                r.check("VideoID", "UserID", "Session");
                session(r);
                Video v = own(r);
                videos.remove(v.VideoID);
                comments.values().removeIf(c -> c.VideoID == v.VideoID);
                return status(1);
            }
            case "/video/update/":
                r.check(("VideoID UserID Session" + VIDEO).split(" "));
                session(r);
                fill(own(r), r);
                return status(1);
            case "/user/register/": {
                r.check("Account", "Password", "UserName", "PhoneNumber", "ExtID", "ExtSource", "Sex", "Avatar", "FileIdent");
                if (r.s("Account").isEmpty() || r.s("Password").isEmpty()) throw new Fail(ERROR_PARAMETER);
                if (account(r.s("Account")) != null) throw new Fail(ERROR_USER_ACCOUNT_EXIST);
                User u = new User();
                u.UserID = ++lastId;
                u.Account = r.s("Account");
                u.password = r.s("Password");
                profile(u, r);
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
                profile(session(r), r);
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

    private static void profile(User u, Req r) {
        u.Sex = r.i("Sex");
        u.UserName = r.s("UserName");
        u.Avatar = r.s("Avatar");
        u.About = r.s("About");
        u.PhoneNumber = r.s("PhoneNumber");
        u.Email = r.s("Email");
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

    private static Video video(Req r) {
        Video v = videos.get(r.l("VideoID"));
        if (v == null) throw new Fail(ERROR_PARAMETER);
        return v;
    }

    /** The request's video, if it is the requesting user's. */
    private static Video own(Req r) {
        Video v = video(r);
        if (v.UserID != r.l("UserID")) throw new Fail(ERROR_PARAMETER);
        return v;
    }

    private static void fill(Video v, Req r) {
        v.Name = r.s("Name");
        v.Path = r.s("Path");
        v.Snapshot = r.s("Snapshot");
        v.About = r.s("About");
        v.Width = r.i("Width");
        v.Height = r.i("Height");
        v.IsComment = r.i("IsComment");
        v.Size = r.l("Size");
        v.Length = r.l("Length");
        v.Tags = r.s("Tags").isEmpty() ? List.of() : List.of(r.s("Tags").split(","));
    }

    /** The ten tags on most videos, most first. */
    private static List<Tag> topTags() {
        Map<String, Integer> counts = new HashMap<>();
        for (Video v : videos.values()) {
            for (String tag : new HashSet<>(v.Tags)) counts.merge(tag, 1, Integer::sum);
        }
        return counts.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(10).map(e -> new Tag(e.getKey(), e.getValue())).collect(Collectors.toList());
    }

    /** Page index (from 1) of ten items. */
    private static <T> List<T> page(Stream<T> items, int index) {
        if (index < 1) throw new Fail(ERROR_PARAMETER);
        return items.skip((index - 1) * 10L).limit(10).collect(Collectors.toList());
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

    private static String list(List<?> list) {
        return encoded(GSON.toJsonTree(list), false).toString();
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
