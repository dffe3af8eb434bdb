// Stand-in for the online store's server, for tests and the start command. It is not the real
// store: it serves the accounts, download history, profiles, files and course links described
// in stubs/store.json and stubs/files/.
package storeserver;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StoreServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Map<String, String> TYPES = Map.of("mp3", "audio/mpeg",
            "pdf", "application/pdf", "epub", "application/epub+zip",
            "mobi", "application/x-mobipocket-ebook", "png", "image/png", "jpg", "image/jpeg");
    private static String baseUrl; // set once this JVM's server is running

    /** Starts the server once per JVM on 127.0.0.1 and returns "http://localhost:PORT/". */
    public static synchronized String start(int port) {
        if (baseUrl != null) {
            return baseUrl;
        }
        HttpServer server;
        try {
            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        } catch (BindException e) {
            return "http://localhost:" + port + "/"; // assume a store server already runs there
        } catch (IOException e) {
            throw new UncheckedIOException("cannot start store server on port " + port, e);
        }
        server.createContext("/", StoreServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(StoreServer::daemon));
        // The server's dispatcher thread inherits daemon status from the thread calling start().
        Thread starter = daemon(server::start);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        baseUrl = "http://localhost:" + server.getAddress().getPort() + "/";
        return baseUrl;
    }

    public static void main(String[] args) throws Exception {
        int port;
        if (args.length > 0) {
            port = Integer.parseInt(args[0]);
        } else {
            String xml = Files.readString(Paths.get("src/main/res/values/strings.xml"));
            Matcher m = Pattern.compile("<string\\s+name=\"domain_url\"\\s*>\\s*"
                    + "http://localhost:(\\d+)/?\\s*</string>").matcher(xml);
            if (!m.find()) {
                throw new IllegalStateException("no http://localhost:PORT/ domain_url found");
            }
            port = Integer.parseInt(m.group(1));
        }
        System.out.println("store server on " + start(port));
        Thread.sleep(Long.MAX_VALUE);
    }

    private static Thread daemon(Runnable task) {
        Thread t = new Thread(task, "store-server");
        t.setDaemon(true);
        return t;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes(); // always drain the request body
            String path = ex.getRequestURI().getPath();
            String base = "http://localhost:" + ex.getLocalAddress().getPort() + "/";
            if (path.equals("/userdownloadhistory")) {
                sendJson(ex, history(form(body), base));
            } else if (path.equals("/hdaccountsuser")) {
                sendJson(ex, profile(form(body), base));
            } else if (path.startsWith("/files/")) {
                sendFile(ex, path.substring("/files/".length()));
            } else if (path.startsWith("/courses/") && ex.getRequestMethod().equals("GET")) {
                sendCourse(ex, path.substring("/courses/".length()));
            } else {
                notFound(ex);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static JsonObject history(Map<String, String> form, String base) {
        JsonObject account = findAccount(form.get("name"), form.get("pass"));
        JsonArray purchases =
                account == null ? new JsonArray() : account.getAsJsonArray("purchases");
        JsonArray history = new JsonArray();
        for (JsonElement e : purchases) {
            JsonObject product = e.getAsJsonObject();
            JsonObject item = copy(product, "prodid", "prodname", "downloadtype");
            if (product.has("subproducts")) {
                JsonArray subs = new JsonArray();
                for (JsonElement se : product.getAsJsonArray("subproducts")) {
                    JsonObject s = se.getAsJsonObject();
                    JsonObject sub = copy(s, "name", "filename", "downloadtype", "prodid");
                    sub.addProperty("link", link(s, base));
                    subs.add(sub);
                }
                item.add("subproducts", subs);
            } else {
                item.addProperty("filename", str(product, "filename"));
                item.addProperty("link", link(product, base));
            }
            history.add(item);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("error", account != null ? "0" : "1");
        answer.addProperty("auth", account != null ? "true" : "false");
        answer.add("history", history);
        answer.addProperty("rev", "4");
        answer.addProperty("latestrev", "4");
        return answer;
    }

    private static JsonObject profile(Map<String, String> form, String base) {
        JsonObject account = findAccount(form.get("name"), form.get("password"));
        JsonObject answer = new JsonObject();
        if (!"getprofilejson".equals(form.get("action"))) {
            answer.addProperty("error", "2");
            answer.addProperty("errorstr", "Unknown action: " + form.get("action"));
        } else if (account == null) {
            answer.addProperty("error", "1");
            answer.addProperty("errorstr", "Invalid email or password.");
        } else {
            answer.addProperty("error", "0");
            answer.addProperty("first_name", str(account, "first_name"));
            answer.addProperty("last_name", str(account, "last_name"));
            answer.addProperty("image_url", base + "files/" + str(account, "picture"));
        }
        return answer;
    }

    /** A file's link, a course page, or the store's front page for a physical product. */
    private static String link(JsonObject product, String base) {
        if (product.has("file")) {
            return base + "files/" + str(product, "file");
        }
        return product.has("course") ? base + "courses/" + str(product, "course") : base;
    }

    private static JsonObject findAccount(String email, String password) {
        for (JsonElement e : loadStore().getAsJsonArray("accounts")) {
            JsonObject a = e.getAsJsonObject();
            if (str(a, "email").equalsIgnoreCase(email) && str(a, "password").equals(password)) {
                return a;
            }
        }
        return null;
    }

    private static JsonObject loadStore() {
        Path dir = Paths.get(System.getProperty("stubs.dir", "stubs"));
        try {
            return GSON.fromJson(Files.readString(dir.resolve("store.json")), JsonObject.class);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read store.json", e);
        }
    }

    private static JsonObject copy(JsonObject from, String... keys) {
        JsonObject to = new JsonObject();
        for (String key : keys) {
            to.addProperty(key, str(from, key));
        }
        return to;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    private static Map<String, String> form(byte[] body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (!pair.isEmpty()) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return form;
    }

    private static void sendFile(HttpExchange ex, String name) throws IOException {
        Path dir = Paths.get(System.getProperty("stubs.dir", "stubs"), "files")
                .toAbsolutePath().normalize();
        Path file = dir;
        try {
            file = dir.resolve(name).normalize();
        } catch (InvalidPathException e) {
            // stays dir, which is not a file inside dir: 404 below
        }
        String method = ex.getRequestMethod();
        if (!(method.equals("GET") || method.equals("POST")) || !dir.equals(file.getParent())
                || !Files.isRegularFile(file)) {
            notFound(ex);
            return;
        }
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String type = TYPES.getOrDefault(ext, "application/octet-stream");
        send(ex, 200, type, Files.readAllBytes(file));
    }

    private static void sendCourse(HttpExchange ex, String id) throws IOException {
        if (!loadStore().getAsJsonArray("courses").contains(GSON.toJsonTree(id))) {
            notFound(ex);
            return;
        }
        String page = "<html><body><h1>Course " + id + "</h1><p>Welcome.</p></body></html>\n";
        send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendJson(HttpExchange ex, JsonObject answer) throws IOException {
        byte[] json = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        send(ex, 200, "application/json; charset=utf-8", json);
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain; charset=utf-8", "Not found\n".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes)
            throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
