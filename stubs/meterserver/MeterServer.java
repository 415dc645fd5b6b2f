// Stand-in for the Meter server: the /users and /avatars API the app calls, kept in memory,
// started in-process on localhost by the tests and the start runner.
package meterserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.*;
import java.util.zip.GZIPInputStream;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeterServer {

    public static class Account {
        public String id, fullName, email, password, token, pushToken;
        public Set<String> followed = new HashSet<String>();
        public List<JSONObject> tracks = new ArrayList<JSONObject>();
    }

    /** An HTTP status with a message, answered as {"error": message}. */
    private static class Fail extends Exception {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>(); // by id
    private final Map<String, Account> linked = new HashMap<String, Account>(); // "facebook:" + token
    private HttpServer server;
    private int nextId = 1;

    public MeterServer() {
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException { serve(ex); }
        });
        server.start();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    public synchronized Account register(String firstName, String lastName, String email, String password) {
        if (byEmail(email) != null) return null;
        Account a = create(firstName + " " + lastName);
        a.email = email;
        a.password = password;
        return a;
    }

    public synchronized Account byToken(String token) {
        for (Account a : accounts.values()) {
            if (a.token.equals(token)) return a;
        }
        return null;
    }

    private Account byEmail(String email) {
        for (Account a : accounts.values()) {
            if (email != null && email.equals(a.email)) return a;
        }
        return null;
    }

    private Account create(String fullName) {
        Account a = new Account();
        a.id = String.valueOf(nextId++);
        a.fullName = fullName;
        a.token = UUID.randomUUID().toString();
        accounts.put(a.id, a);
        return a;
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            byte[] body = read(ex.getRequestBody());
            if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = read(new GZIPInputStream(new ByteArrayInputStream(body)));
            }
            String path = ex.getRequestURI().getPath();
            boolean post = "POST".equals(ex.getRequestMethod());
            boolean get = "GET".equals(ex.getRequestMethod());
            if (get && path.startsWith("/avatars/")) {
                avatar(ex, path.substring("/avatars/".length()));
                return;
            }
            JSONObject answer;
            if (get && path.equals("/users/search")) {
                answer = search(ex.getRequestURI().getRawQuery());
            } else if (post && path.startsWith("/users/")) {
                JSONObject in = new JSONObject(new String(body, "UTF-8"));
                synchronized (this) {
                    answer = post(path, in);
                }
            } else {
                throw new Fail(404, "not found");
            }
            send(ex, 200, "application/json", answer.toString().getBytes("UTF-8"));
        } catch (Fail f) {
            sendError(ex, f.status, f.getMessage());
        } catch (JSONException e) {
            sendError(ex, 400, "bad JSON: " + e.getMessage());
        } catch (IOException e) {
            sendError(ex, 400, "bad request: " + e);
        } catch (RuntimeException e) {
            sendError(ex, 500, e.toString());
        }
    }

    private JSONObject post(String path, JSONObject in) throws Fail, JSONException {
        if (path.equals("/users/authorize")) {
            Account a;
            if (in.has("first_name")) {
                a = register(in.optString("first_name"), in.optString("last_name"),
                        in.optString("email"), in.optString("password"));
                if (a == null) throw new Fail(409, "email already registered");
            } else if (in.has("email")) {
                a = byEmail(in.optString("email"));
                if (a == null || !in.optString("password").equals(a.password)) throw new Fail(401, "wrong email or password");
            } else if (in.has("token")) {
                a = known(in);
            } else if (in.has("facebook_token") || in.has("linkedin_token")) {
                boolean fb = in.has("facebook_token");
                String key = fb ? "facebook:" + in.optString("facebook_token") : "linkedin:" + in.optString("linkedin_token");
                a = linked.get(key);
                if (a == null) {
                    a = create(fb ? "Facebook user" : "LinkedIn user");
                    linked.put(key, a);
                }
            } else {
                throw new Fail(400, "no credentials");
            }
            if (in.has("push_token")) a.pushToken = in.optString("push_token");
            return new JSONObject().put("user", userJson(a, true));
        } else if (path.equals("/users/followers")) {
            Account a = known(in);
            Set<String> ids = new HashSet<String>();
            JSONArray users = in.getJSONArray("users");
            for (int i = 0; i < users.length(); i++) ids.add(users.getString(i));
            a.followed = ids;
            return new JSONObject();
        } else if (path.equals("/users/push")) {
            known(in).pushToken = in.optString("push_token", null);
            return new JSONObject();
        } else if (path.equals("/users/track")) {
            Account a = known(in);
            JSONObject track = in.getJSONObject("track");
            String measurements = track.getString("measurements");
            if (!sha1("MeterApp:" + measurements).equals(track.optString("signature"))) throw new Fail(400, "bad signature");
            a.tracks.add(in);
            return new JSONObject().put("user", userJson(a, true));
        }
        throw new Fail(404, "not found");
    }

    private Account known(JSONObject in) throws Fail {
        Account a = byToken(in.optString("token"));
        if (a == null) throw new Fail(401, "unknown token");
        return a;
    }

    private synchronized JSONObject search(String rawQuery) throws IOException, JSONException {
        String q = "";
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.startsWith("q=")) q = URLDecoder.decode(pair.substring(2), "UTF-8");
            }
        }
        JSONArray users = new JSONArray();
        for (Account a : accounts.values()) {
            if (a.fullName.toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT))) users.put(userJson(a, false));
        }
        return new JSONObject().put("users", users);
    }

    private JSONObject userJson(Account a, boolean withToken) throws JSONException {
        JSONObject u = new JSONObject().put("id", a.id).put("full_name", a.fullName).put("url", base() + "/avatars/" + a.id);
        if (withToken) u.put("token", a.token);
        return u;
    }

    private void avatar(HttpExchange ex, String id) throws IOException {
        boolean known;
        synchronized (this) {
            known = accounts.containsKey(id);
        }
        if (!known) {
            sendError(ex, 404, "no such user");
            return;
        }
        System.setProperty("java.awt.headless", "true");
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) img.setRGB(x, y, 0x3366cc);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        send(ex, 200, "image/png", png.toByteArray());
    }

    private static String sha1(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void sendError(HttpExchange ex, int status, String message) throws IOException {
        String json;
        try {
            json = new JSONObject().put("error", message).toString();
        } catch (JSONException e) {
            json = "{}";
        }
        send(ex, status, "application/json", json.getBytes("UTF-8"));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
