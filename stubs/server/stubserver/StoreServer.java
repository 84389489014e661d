/*
 * StoreServer: a local stand-in for every server the app talks to, for local runs and tests.
 * One small HTTP server on 127.0.0.1 plays the store API (app/store/mobile.html), the CRM API
 * (app/crm/api/main.html), the update feed and its APK (downloads/), the avatar host
 * (app/assets/avatar/) and the audio host (app/assets/audios/). It keeps real state, loaded fresh
 * from the seed (/stubserver/seed.json, /stubserver/avatar.png) on every start(), and computes
 * every answer from it. Its contract is SERVER.md in the shared notes beside this repository.
 *
 * Tests may read and change the public state in-process; hold the server's lock while doing so:
 * synchronized (server) { ... }.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StoreServer {

    /** The seed shop's login. */
    public static final String SEED_PHONE = "9876543210";
    public static final String SEED_PASSWORD = "secret123";

    public static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** Field lists of the replies (state objects may hold more, e.g. an order's shop_id). */
    static final String[] ACCOUNT_FIELDS = {"id", "fullname", "email_id", "phone_number", "upi_id", "upi_text"};
    static final String[] ITEM_FIELDS = {"id", "item_name", "rate", "other_names"};
    static final String[] STAGE_FIELDS = {"id", "stage_name", "stage_order"};
    static final String[] ORDER_FIELDS = {"id", "order_ref", "order_name", "order_notes", "order_date", "order_status",
            "order_stage", "payment_done", "payment_time", "user_id", "user_name", "user_number", "user_avatar",
            "place_name", "place_address", "place_landmark", "place_direction", "place_lat", "place_lng"};
    static final String[] ORDER_ITEM_FIELDS = {"id", "order_id", "item_name", "item_link", "qty", "rate", "item_status", "item_order"};
    static final String[] MSG_FIELDS = {"id", "order_id", "sent_by", "sent_on", "msg_text", "msg_status", "msg_ref", "msg_ref_src"};

    // ---- state ----

    /** Accounts keyed by phone_number: id, fullname, email_id, phone_number, password, upi_id, upi_text, token, device_id, device_name. */
    public final Map<String, JsonObject> accounts = new LinkedHashMap<>();
    /** {id, stage_name, stage_order} */
    public final List<JsonObject> stages = new ArrayList<>();
    /** Catalog: {id, item_name, rate, other_names} */
    public final List<JsonObject> items = new ArrayList<>();
    /** Orders with the reply fields plus shop_id (the owning account's id). */
    public final List<JsonObject> orders = new ArrayList<>();
    /** {id, order_id, item_name, item_link, qty, rate, item_status, item_order} (+ item_name_linked after order_update) */
    public final List<JsonObject> orderItems = new ArrayList<>();
    /** order_msgs: {id, order_id, sent_by, sent_on, msg_text, msg_status, msg_ref, msg_ref_src} */
    public final List<JsonObject> messages = new ArrayList<>();
    /** {id, shop_id, number, name, date} */
    public final List<JsonObject> referrals = new ArrayList<>();
    /** error_str of each CRM error report, in arrival order. */
    public final List<String> errorReports = new ArrayList<>();
    /** CRM feedback entries, in arrival order. */
    public final List<Feedback> feedback = new ArrayList<>();
    /** Audio clips served at app/assets/audios/NAME (send_message keeps voice&lt;id&gt;.amr). */
    public final Map<String, byte[]> clips = new LinkedHashMap<>();
    /** Avatars served at app/assets/avatar/NAME. */
    public final Map<String, byte[]> avatars = new LinkedHashMap<>();
    /** The update feed: versionCode and important; size and url come from {@link #apk}. */
    public int updateVersionCode;
    public int updateImportant;
    /** The APK served at downloads/store.apk: built by aapt for the feed's versionCode, rebuilt when it changes. */
    public byte[] apk;
    private int apkVersionCode;

    /** One uploaded file: its file name and bytes. */
    public static final class FileEntry {
        public final String name;
        public final byte[] bytes;

        public FileEntry(String name, byte[] bytes) {
            this.name = name;
            this.bytes = bytes;
        }
    }

    /** One CRM feedback entry. */
    public static final class Feedback {
        public final String username;
        public final String text;
        public final List<FileEntry> files;

        public Feedback(String username, String text, List<FileEntry> files) {
            this.username = username;
            this.text = text;
            this.files = files;
        }
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private HttpServer server;
    private ExecutorService executor;
    private int nextId;

    // ---- lifecycle ----

    public static StoreServer start(int port) throws IOException {
        StoreServer s = new StoreServer();
        s.loadSeed();
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        s.server.setExecutor(s.executor);
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StoreServer s = start(port);
        System.out.println(s.url());
        Thread.currentThread().join();
    }

    // ---- small getters for tests ----

    public synchronized JsonObject account(String phone) {
        return accounts.get(phone);
    }

    public synchronized JsonObject order(int id) {
        return byId(orders, id);
    }

    public synchronized JsonObject orderItem(int id) {
        return byId(orderItems, id);
    }

    public synchronized JsonObject message(int id) {
        return byId(messages, id);
    }

    public synchronized List<JsonObject> itemsOf(int orderId) {
        return byOrder(orderItems, orderId);
    }

    public synchronized List<JsonObject> messagesOf(int orderId) {
        return byOrder(messages, orderId);
    }

    // ---- seed ----

    private void loadSeed() throws IOException {
        JsonObject seed;
        try (InputStream in = StoreServer.class.getResourceAsStream("/stubserver/seed.json")) {
            if (in == null) throw new IOException("missing resource /stubserver/seed.json");
            seed = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        byte[] png;
        try (InputStream in = StoreServer.class.getResourceAsStream("/stubserver/avatar.png")) {
            if (in == null) throw new IOException("missing resource /stubserver/avatar.png");
            png = in.readAllBytes();
        }
        for (JsonElement e : seed.getAsJsonArray("accounts")) {
            JsonObject a = e.getAsJsonObject();
            accounts.put(a.get("phone_number").getAsString(), a);
        }
        addAll(stages, seed.getAsJsonArray("stages"));
        addAll(items, seed.getAsJsonArray("items"));
        addAll(orders, seed.getAsJsonArray("orders"));
        addAll(orderItems, seed.getAsJsonArray("order_items"));
        addAll(messages, seed.getAsJsonArray("order_msgs"));
        for (JsonElement e : seed.getAsJsonArray("avatars")) avatars.put(e.getAsString(), png);
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("clips").entrySet()) {
            clips.put(e.getKey(), Base64.getDecoder().decode(e.getValue().getAsString()));
        }
        JsonObject update = seed.getAsJsonObject("update");
        updateVersionCode = update.get("versionCode").getAsInt();
        updateImportant = update.get("important").getAsInt();
        apk = null;

        int max = 0;
        for (JsonObject a : accounts.values()) max = Math.max(max, a.get("id").getAsInt());
        for (List<JsonObject> list : List.of(stages, items, orders, orderItems, messages)) {
            for (JsonObject o : list) max = Math.max(max, o.get("id").getAsInt());
        }
        nextId = max + 1;
    }

    private static void addAll(List<JsonObject> list, JsonArray array) {
        for (JsonElement e : array) list.add(e.getAsJsonObject());
    }

    /** The APK for updateVersionCode: an empty app of this package, made by Debian's aapt from a one-line manifest. */
    private byte[] apk() throws IOException, InterruptedException {
        if (apk != null && apkVersionCode == updateVersionCode) return apk;
        Path dir = Files.createTempDirectory("stubapk");
        Path manifest = Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"com.fendaria.johnnysapp.store\"/>\n");
        Path out = dir.resolve("store.apk");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "--version-code", String.valueOf(updateVersionCode),
                "-M", manifest.toString(), "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.toString())
                .redirectErrorStream(true).start();
        String log = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (aapt.waitFor() != 0) throw new IOException("aapt failed: " + log);
        apk = Files.readAllBytes(out);
        apkVersionCode = updateVersionCode;
        Files.delete(out);
        Files.delete(manifest);
        Files.delete(dir);
        return apk;
    }

    // ---- HTTP ----

    /** What one request carries: query and body parameters merged (body wins), plus uploaded files. */
    static final class Request {
        final String method;
        final String path;
        final Map<String, String> params = new LinkedHashMap<>();
        final List<Upload> uploads = new ArrayList<>();

        Request(String method, String path) {
            this.method = method;
            this.path = path;
        }

        String get(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }

        int getInt(String name) {
            try {
                return Integer.parseInt(get(name).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    /** One multipart part that had a filename. */
    static final class Upload {
        final String field;
        final String fileName;
        final byte[] bytes;

        Upload(String field, String fileName, byte[] bytes) {
            this.field = field;
            this.fileName = fileName;
            this.bytes = bytes;
        }
    }

    /** A reply: status, content type and body. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Request req = new Request(ex.getRequestMethod(), ex.getRequestURI().getPath());
            parseUrlEncoded(ex.getRequestURI().getRawQuery(), req.params);
            byte[] body = ex.getRequestBody().readAllBytes();
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            if (body.length > 0 && contentType != null) {
                String ct = contentType.toLowerCase();
                if (ct.startsWith("multipart/form-data")) {
                    parseMultipart(body, contentType, req);
                } else if (ct.startsWith("application/x-www-form-urlencoded")) {
                    parseUrlEncoded(new String(body, StandardCharsets.ISO_8859_1), req.params);
                }
            }
            synchronized (this) {
                reply = route(req);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = json(error("server_error", "Server error: " + e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(reply.status, head ? -1 : (reply.body.length == 0 ? -1 : reply.body.length));
        try (OutputStream out = ex.getResponseBody()) {
            if (!head) out.write(reply.body);
        }
    }

    private Reply route(Request req) throws IOException, InterruptedException {
        String p = req.path;
        if (p.equals("/app/store/mobile.html")) return json(store(req));
        if (p.equals("/app/crm/api/main.html")) return json(crm(req));
        if (p.startsWith("/app/assets/audios/")) {
            return file(clips.get(p.substring("/app/assets/audios/".length())), "audio/amr");
        }
        if (p.startsWith("/app/assets/avatar/")) {
            return file(avatars.get(p.substring("/app/assets/avatar/".length())), "image/png");
        }
        if (p.equals("/downloads/updater_store.json")) {
            JsonObject feed = new JsonObject();
            feed.addProperty("versionCode", updateVersionCode);
            feed.addProperty("size", apk().length);
            feed.addProperty("url", url() + "downloads/store.apk");
            feed.addProperty("important", updateImportant);
            return json(feed);
        }
        if (p.equals("/downloads/store.apk")) return file(apk(), "application/vnd.android.package-archive");
        return notFound();
    }

    private Reply json(JsonObject o) {
        return new Reply(200, "application/json; charset=utf-8", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply file(byte[] bytes, String type) {
        return bytes == null ? notFound() : new Reply(200, type, bytes);
    }

    private static Reply notFound() {
        return new Reply(404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    // ---- store API ----

    private JsonObject store(Request req) {
        String action = req.get("action");
        String task = req.get("task");
        if (action.equals("customers")) {
            switch (task) {
                case "login": return login(req);
                case "register": return register(req);
                case "update_fcm": return updateFcm(req);
                case "change_pwd": return changePassword(req);
                case "update_profile": return updateProfile(req);
                default: break;
            }
        } else if (action.equals("orders")) {
            JsonObject shop = authenticate(req);
            if (shop == null) return badLogin();
            switch (task) {
                case "refer": return refer(req, shop);
                case "get_active_orders": return activeOrders(shop);
                case "order_accepted":
                case "order_rejected":
                case "order_finished":
                case "update_stage":
                case "payment_received": return orderStatus(req, shop, task);
                case "msg_got": return markMessages(req, shop, "D");
                case "msg_read": return markMessages(req, shop, "R");
                case "order_update": return orderUpdate(req, shop);
                case "send_message": return sendMessage(req, shop);
                case "update_upi": return updateUpi(req, shop);
                default: break;
            }
        }
        return error("unknown_task", "Unknown request: action=" + action + ", task=" + task);
    }

    private JsonObject authenticate(Request req) {
        JsonObject a = accounts.get(req.get("username"));
        if (a == null || req.get("password").isEmpty() || !req.get("password").equals(a.get("password").getAsString())) {
            return null;
        }
        return a;
    }

    private static JsonObject badLogin() {
        return error("auth_failed", "Invalid mobile number or password");
    }

    private static void keepDevice(JsonObject account, Request req) {
        if (req.params.containsKey("token")) account.addProperty("token", req.get("token"));
        if (req.params.containsKey("device_id")) account.addProperty("device_id", req.get("device_id"));
        if (req.params.containsKey("device_name")) account.addProperty("device_name", req.get("device_name"));
    }

    private JsonObject login(Request req) {
        JsonObject a = authenticate(req);
        if (a == null) return badLogin();
        keepDevice(a, req);
        return success("Logged in", project(a, ACCOUNT_FIELDS));
    }

    private JsonObject register(Request req) {
        String name = req.get("name").trim(), phone = req.get("phone").trim();
        String email = req.get("email").trim(), password = req.get("password");
        if (name.isEmpty()) return error("invalid", "Please enter your name");
        if (phone.isEmpty()) return error("invalid", "Please enter your mobile number");
        if (email.isEmpty()) return error("invalid", "Please enter your email");
        if (password.isEmpty()) return error("invalid", "Please enter a password");
        if (accounts.containsKey(phone)) return error("exists", "This mobile number is already registered");
        JsonObject a = new JsonObject();
        a.addProperty("id", nextId++);
        a.addProperty("fullname", name);
        a.addProperty("email_id", email);
        a.addProperty("phone_number", phone);
        a.addProperty("password", password);
        a.addProperty("upi_id", "");
        a.addProperty("upi_text", "");
        a.addProperty("token", "");
        a.addProperty("device_id", "");
        a.addProperty("device_name", "");
        keepDevice(a, req);
        accounts.put(phone, a);
        return success("Registered", project(a, ACCOUNT_FIELDS));
    }

    private JsonObject updateFcm(Request req) {
        JsonObject a = accounts.get(req.get("email"));
        if (a == null) return error("not_found", "No account for this login id");
        keepDevice(a, req);
        return success("Token updated", null);
    }

    private JsonObject changePassword(Request req) {
        JsonObject a = authenticate(req);
        if (a == null) return badLogin();
        if (req.get("new_password").isEmpty()) return error("invalid", "Please enter the new password");
        a.addProperty("password", req.get("new_password"));
        return success("Password changed", project(a, ACCOUNT_FIELDS));
    }

    private JsonObject updateProfile(Request req) {
        JsonObject a = authenticate(req);
        if (a == null) return badLogin();
        String name = req.get("name").trim();
        if (name.isEmpty()) return error("invalid", "Please enter your name");
        a.addProperty("fullname", name);
        return success("Profile updated", project(a, ACCOUNT_FIELDS));
    }

    private JsonObject refer(Request req, JsonObject shop) {
        String number = req.get("number");
        if (number.replaceAll("[^0-9]", "").length() < 10) return error("invalid", "Please enter a valid mobile number");
        JsonObject r = new JsonObject();
        r.addProperty("id", nextId++);
        r.addProperty("shop_id", id(shop));
        r.addProperty("number", number);
        r.addProperty("name", req.get("name"));
        r.addProperty("date", now());
        referrals.add(r);
        return success("Invitation sent", null);
    }

    private JsonObject updateUpi(Request req, JsonObject shop) {
        shop.addProperty("upi_id", req.get("upi_id"));
        shop.addProperty("upi_text", req.get("upi_uri"));
        return success("Payment info updated", project(shop, ACCOUNT_FIELDS));
    }

    private JsonObject activeOrders(JsonObject shop) {
        JsonArray outItems = new JsonArray(), outStages = new JsonArray(), outOrders = new JsonArray();
        JsonArray outOrderItems = new JsonArray(), outMsgs = new JsonArray();
        for (JsonObject i : items) outItems.add(project(i, ITEM_FIELDS));
        for (JsonObject s : stages) outStages.add(project(s, STAGE_FIELDS));
        for (JsonObject o : orders) {
            if (!isShopOrder(o, shop)) continue;
            outOrders.add(project(o, ORDER_FIELDS));
            for (JsonObject i : byOrder(orderItems, id(o))) outOrderItems.add(project(i, ORDER_ITEM_FIELDS));
            for (JsonObject m : byOrder(messages, id(o))) outMsgs.add(project(m, MSG_FIELDS));
        }
        JsonObject data = new JsonObject();
        data.add("items", outItems);
        data.add("stages", outStages);
        data.add("orders", outOrders);
        data.add("order_items", outOrderItems);
        data.add("order_msgs", outMsgs);
        return success("", data);
    }

    /** The order named by order_id if it belongs to shop, else null. */
    private JsonObject shopOrder(Request req, JsonObject shop) {
        JsonObject o = byId(orders, req.getInt("order_id"));
        return o != null && isShopOrder(o, shop) ? o : null;
    }

    private static JsonObject noOrder() {
        return error("invalid_order", "This order was not found in your shop");
    }

    private JsonObject orderStatus(Request req, JsonObject shop, String task) {
        JsonObject o = shopOrder(req, shop);
        if (o == null) return noOrder();
        switch (task) {
            case "order_accepted":
                o.addProperty("order_status", "ACCEPT");
                break;
            case "order_rejected":
                o.addProperty("order_status", "REJECT");
                o.addProperty("order_stage", 5);
                break;
            case "order_finished":
                o.addProperty("order_status", "FINISH");
                o.addProperty("order_stage", 7);
                break;
            case "update_stage":
                int stage = req.getInt("stage");
                if (byId(stages, stage) == null) return error("invalid", "Unknown stage " + req.get("stage"));
                o.addProperty("order_stage", stage);
                break;
            default: // payment_received
                o.addProperty("payment_done", "T");
                o.addProperty("payment_time", now());
                break;
        }
        return success("Order updated", project(o, ORDER_FIELDS));
    }

    private JsonObject markMessages(Request req, JsonObject shop, String status) {
        List<JsonObject> found = new ArrayList<>();
        for (String s : req.get("msg_id").split(",")) {
            if (s.trim().isEmpty()) continue;
            JsonObject m;
            try {
                m = byId(messages, Integer.parseInt(s.trim()));
            } catch (NumberFormatException e) {
                m = null;
            }
            JsonObject o = m == null ? null : byId(orders, m.get("order_id").getAsInt());
            if (o == null || !isShopOrder(o, shop)) return error("invalid", "Unknown message id " + s.trim());
            found.add(m);
        }
        if (found.isEmpty()) return error("invalid", "No message ids");
        for (JsonObject m : found) {
            // A read message stays read when a late "got" arrives.
            if (!(status.equals("D") && "R".equals(m.get("msg_status").getAsString()))) {
                m.addProperty("msg_status", status);
            }
        }
        return success("Messages updated", null);
    }

    private static final Pattern ITEM_KEY = Pattern.compile("order_items\\[(\\d+)]\\[(\\w+)]");

    private JsonObject orderUpdate(Request req, JsonObject shop) {
        JsonObject o = shopOrder(req, shop);
        if (o == null) return noOrder();
        Map<Integer, Map<String, String>> rows = new TreeMap<>();
        for (Map.Entry<String, String> e : req.params.entrySet()) {
            Matcher m = ITEM_KEY.matcher(e.getKey());
            if (m.matches()) {
                rows.computeIfAbsent(Integer.parseInt(m.group(1)), k -> new LinkedHashMap<>()).put(m.group(2), e.getValue());
            }
        }
        // Check every row first so a bad row changes nothing.
        List<JsonObject> targets = new ArrayList<>();
        for (Map<String, String> row : rows.values()) {
            JsonObject item = null;
            try {
                item = byId(orderItems, Integer.parseInt(row.getOrDefault("id", "").trim()));
            } catch (NumberFormatException ignored) {
            }
            if (item == null || item.get("order_id").getAsInt() != id(o)) {
                return error("invalid", "Item " + row.get("id") + " is not part of this order");
            }
            targets.add(item);
        }
        int i = 0;
        for (Map<String, String> row : rows.values()) {
            JsonObject item = targets.get(i++);
            for (String f : new String[]{"item_name", "item_name_linked", "qty", "rate", "item_status"}) {
                if (row.containsKey(f)) item.addProperty(f, row.get(f));
            }
            for (String f : new String[]{"item_link", "item_order"}) {
                if (row.containsKey(f)) item.addProperty(f, toInt(row.get(f)));
            }
        }
        o.addProperty("order_stage", 2);
        JsonObject data = new JsonObject();
        data.add("order", project(o, ORDER_FIELDS));
        JsonArray list = new JsonArray();
        for (JsonObject item : byOrder(orderItems, id(o))) list.add(project(item, ORDER_ITEM_FIELDS));
        data.add("order_items", list);
        return success("Estimate sent", data);
    }

    private JsonObject sendMessage(Request req, JsonObject shop) {
        JsonObject o = shopOrder(req, shop);
        if (o == null) return noOrder();
        String text = req.get("message_text");
        if (text.trim().isEmpty()) return error("invalid", "Please type a message");
        JsonObject m = new JsonObject();
        int id = nextId++;
        m.addProperty("id", id);
        m.addProperty("order_id", id(o));
        m.addProperty("sent_by", "S");
        m.addProperty("sent_on", now());
        m.addProperty("msg_text", text);
        m.addProperty("msg_status", "S");
        m.addProperty("msg_ref", req.getInt("msg_ref"));
        m.addProperty("msg_ref_src", req.get("msg_ref_src"));
        messages.add(m);
        for (Upload u : req.uploads) {
            if (u.field.equals("attachment")) clips.put("voice" + id + ".amr", u.bytes);
        }
        JsonObject data = new JsonObject();
        data.add("msg_data", project(m, MSG_FIELDS));
        return success("Message sent", data);
    }

    // ---- CRM API (no login check: reports may come before anyone signs in) ----

    private JsonObject crm(Request req) {
        if (!req.get("action").equals("errors")) return error("unknown_task", "Unknown action " + req.get("action"));
        switch (req.get("sub_action")) {
            case "report": {
                String text = req.get("error_str");
                if (text.trim().isEmpty()) return error("invalid", "The error report is empty");
                errorReports.add(text);
                return success("Error report received", null);
            }
            case "feedback": {
                String text = req.get("feedback_str");
                if (text.trim().isEmpty()) return error("invalid", "Please type your feedback");
                List<FileEntry> files = new ArrayList<>();
                for (Upload u : req.uploads) {
                    if (u.field.equals("attachments")) files.add(new FileEntry(u.fileName, u.bytes));
                }
                feedback.add(new Feedback(req.get("username"), text, files));
                return success("Thank you for your feedback", null);
            }
            default:
                return error("unknown_task", "Unknown sub_action " + req.get("sub_action"));
        }
    }

    // ---- helpers ----

    private static JsonObject success(String msg, JsonObject data) {
        JsonObject r = new JsonObject();
        r.addProperty("result", "success");
        r.addProperty("msg", msg);
        r.add("data", data == null ? new JsonObject() : data);
        return r;
    }

    private static JsonObject error(String word, String msg) {
        JsonObject r = new JsonObject();
        r.addProperty("result", word);
        r.addProperty("msg", msg);
        return r;
    }

    private static JsonObject project(JsonObject o, String[] fields) {
        JsonObject r = new JsonObject();
        for (String f : fields) {
            if (o.has(f)) r.add(f, o.get(f).deepCopy());
        }
        return r;
    }

    private static int id(JsonObject o) {
        return o.get("id").getAsInt();
    }

    private static boolean isShopOrder(JsonObject order, JsonObject shop) {
        return order.has("shop_id") && order.get("shop_id").getAsInt() == id(shop);
    }

    private static JsonObject byId(List<JsonObject> list, int id) {
        for (JsonObject o : list) if (id(o) == id) return o;
        return null;
    }

    private static List<JsonObject> byOrder(List<JsonObject> list, int orderId) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject o : list) if (o.get("order_id").getAsInt() == orderId) r.add(o);
        return r;
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String now() {
        return LocalDateTime.now().format(DATE_FORMAT);
    }

    // ---- parsing ----

    /** Parses a=b&c=d (URL-encoded, UTF-8) into map. */
    static void parseUrlEncoded(String s, Map<String, String> map) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(urlDecode(k), urlDecode(v));
        }
    }

    /** '+' is a space, %XX a byte; the bytes are UTF-8. A bad escape is kept as it is. */
    static String urlDecode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '+') {
                out.write(' ');
            } else if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
                out.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
                i += 2;
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static int hex(char c) {
        return Character.digit(c, 16);
    }

    /** Parses a multipart/form-data body: text parts go to params (UTF-8), parts with a filename to uploads. */
    static void parseMultipart(byte[] body, String contentType, Request req) {
        Matcher bm = Pattern.compile("boundary=(\"([^\"]+)\"|[^;\\s]+)", Pattern.CASE_INSENSITIVE).matcher(contentType);
        if (!bm.find()) return;
        String boundary = bm.group(2) != null ? bm.group(2) : bm.group(1);
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // A leading CRLF makes the first delimiter look like the others.
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);

        int pos = indexOf(data, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 2 <= data.length && data[start] == '-' && data[start + 1] == '-') break; // closing delimiter
            int headersStart = indexOf(data, "\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersStart < 0) break;
            headersStart += 2;
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0) break;
            int next = indexOf(data, delim, headersEnd + 4);
            if (next < 0) break;
            String headers = new String(data, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(data, headersEnd + 4, next);
            String name = null, fileName = null;
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition:")) {
                    name = headerParam(line, "name");
                    fileName = headerParam(line, "filename");
                }
            }
            if (name != null) {
                if (fileName != null) {
                    req.uploads.add(new Upload(name, fileName, content));
                } else {
                    req.params.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    /** The value of param in a header line such as: form-data; name="a"; filename="b.png". */
    private static String headerParam(String line, String param) {
        Matcher m = Pattern.compile("(?:^|[;\\s])" + param + "=(\"((?:[^\"\\\\]|\\\\.)*)\"|[^;\\s]*)", Pattern.CASE_INSENSITIVE).matcher(line);
        if (!m.find()) return null;
        return m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(1);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
