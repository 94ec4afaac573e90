package ca.caltedor.meescan.standin;

/*
 * Stand-in for the library API server, which can't be had here: HTTPS, JSON, the operations the
 * app calls through ApiRequest (baseUrl + "/" + operation, parameters in the query string). Data:
 * stubs/data.json (or the file in system property "standin.data"); sessions, loans, pickups,
 * feedback and ratings live in memory. Errors: a non-200 status with {"message": ...} (plus
 * amount_owing or app_url_android); servicePoints answers 304 to the current version.
 *
 * Service point string (values of "points"): "id,latitude,longitude,radius", radius in metres,
 * e.g. "1,45.5017,-73.5673,500".
 * Pickup status: -1 none, 0 requested, 1 in progress, 2 on its way, 3 completed, 4 cancelled;
 * the staff's side is setPickupStatus, the security pad's side setItemDeactivated.
 * TLS key: stubs/localhost.p12 (or property "standin.keystore"), PKCS12, password "changeit".
 */

import com.google.gson.*;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.*;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiStandIn {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String POST_OPS = " checkOut checkIn endSession feedback rating newPickupRequest closeActivePickupRequest ";
    private static final String[] STAMPS = {"created_at", "in_progress_at", "in_delivery_at", "completed_at", "cancelled_at"};
    private static final String[] PATRON = {"name", "email", "phone_number", "can_checkout", "can_checkin",
            "hold_items_count", "unavailable_holds_count", "overdue_items_count", "recall_items_count"};

    private final JsonObject data;
    private final HttpsServer server;
    private final Map<String, JsonObject> sessions = new HashMap<>();   // library/branch/patron -> session
    private final Map<String, String> loans = new HashMap<>();         // item code -> patron code
    private final Map<String, JsonObject> pickups = new HashMap<>();   // patron code -> active pickup
    private final List<Map<String, String>> feedback = new ArrayList<>(), ratings = new ArrayList<>();
    private int nextSessionId = 1001;
    private long lastStamp = 0;

    @SuppressWarnings("serial")
    private static class ApiError extends RuntimeException {
        final int status;
        final JsonObject body = new JsonObject();

        ApiError(int status, String message) {
            super(message);
            this.status = status;
            body.addProperty("message", message);
        }

        ApiError with(String name, Object value) {
            body.add(name, new Gson().toJsonTree(value));
            return this;
        }
    }

    private static class Context {
        String libraryCode, patronCode, sessionKey;
        JsonObject library, branch, patron;
    }

    private ApiStandIn(int port) throws Exception {
        String file = System.getProperty("standin.data", "stubs/data.json");
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        }
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("patrons").entrySet())
            if (e.getValue().getAsJsonObject().has("loans"))
                for (JsonElement item : e.getValue().getAsJsonObject().getAsJsonArray("loans"))
                    loans.put(item.getAsString(), e.getKey());

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "stubs/localhost.p12"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");   // the JDK's, whatever a test installs
        ssl.init(kmf.getKeyManagers(), null, null);
        // Robolectric puts Conscrypt first, whose EC parameters break the JDK's TLS set-up
        // (NamedGroup): set that up once with the JDK's own providers.
        java.security.Provider first = java.security.Security.getProviders()[0];
        if (first.getName().equals("Conscrypt")) {
            java.security.Security.removeProvider(first.getName());
            try {
                ssl.createSSLEngine();
            } finally {
                java.security.Security.insertProviderAt(first, 1);
            }
        }

        server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
    }

    public static ApiStandIn start(int port) throws Exception {
        ApiStandIn standIn = new ApiStandIn(port);
        standIn.server.start();
        return standIn;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        start(port);
        System.out.println("API stand-in on https://localhost:" + port);
        Thread.currentThread().join();
    }

    // ---- the staff's and the security pad's side ----

    /** Moves the patron's active pickup to a status (0 to 4); false when there is none. */
    public boolean setPickupStatus(String patronCode, int status) {
        return setPickupStatus(patronCode, status, null);
    }

    /** As above; with 4 (cancelled) the message becomes the pickup's cancellation_message. */
    public synchronized boolean setPickupStatus(String patronCode, int status, String message) {
        if (status < 0 || status > 4)
            throw new IllegalArgumentException("Pickup status is 0 to 4");
        JsonObject pickup = pickups.get(patronCode);
        if (pickup == null)
            return false;
        pickup.addProperty("status", status);
        pickup.addProperty(STAMPS[status], now());
        if (status == 4 && message != null)
            pickup.addProperty("cancellation_message", message);
        return true;
    }

    /** The pad has (un)locked an item of an open session; false when no session holds it. */
    public synchronized boolean setItemDeactivated(String itemCode, boolean deactivated) {
        for (JsonObject session : sessions.values()) {
            JsonObject item = find(session, itemCode);
            if (item != null) {
                item.addProperty("is_deactivated", deactivated);
                session.addProperty("time_stamp", stamp());
                return true;
            }
        }
        return false;
    }

    /** A copy of the patron's active pickup (contact, place...), or null. */
    public synchronized JsonObject getPickup(String patronCode) {
        JsonObject pickup = pickups.get(patronCode);
        return pickup == null ? null : pickup.deepCopy();
    }

    /** The parameters of each "feedback" or "rating" request received. */
    public synchronized List<Map<String, String>> received(String operation) {
        return new ArrayList<>(operation.equals("rating") ? ratings : feedback);
    }

    // ---- requests ----

    private void handle(HttpExchange exchange) {
        int status = 200;
        String type = "image/png";
        byte[] body;
        try {
            String[] path = exchange.getRequestURI().getRawPath().substring(1).split("/");
            Map<String, String> q = parseQuery(exchange.getRequestURI().getRawQuery());
            if (path.length == 2) {
                body = barcode(decode(path[0]), decode(path[1]));
            } else if (path[0].equals("branchLocationMap")) {
                body = map(q);
            } else {
                String method = POST_OPS.contains(" " + path[0] + " ") ? "POST" : "GET";
                if (!method.equals(exchange.getRequestMethod()))
                    throw new ApiError(405, path[0] + " takes " + method);
                type = "application/json; charset=utf-8";
                synchronized (this) {
                    body = answer(path[0], q).toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            ApiError error = e instanceof ApiError ? (ApiError) e : new ApiError(500, "Internal error: " + e);
            status = error.status;
            type = "application/json; charset=utf-8";
            body = error.body.toString().getBytes(StandardCharsets.UTF_8);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, status == 304 ? -1 : body.length);
            if (status != 304)
                exchange.getResponseBody().write(body);
        } catch (Exception ignored) {
        } finally {
            exchange.close();
        }
    }

    private JsonObject answer(String operation, Map<String, String> q) {
        switch (operation) {
            case "libraryProfile": return libraryProfile(q);
            case "patronInfo": return patronInfo(q);
            case "sessionItems": return sessionJson(sessions.get(context(q, true, true).sessionKey), true);
            case "sessionTimestamp": return sessionJson(sessions.get(context(q, true, true).sessionKey), false);
            case "checkOut": return checkOut(q);
            case "checkIn": return checkIn(q);
            case "endSession": return endSession(q);
            case "feedback": return feedback(q);
            case "rating": return rating(q);
            case "servicePoints": return servicePoints(q);
            case "libraryCodeForServicePoint": return libraryCodeForServicePoint(q);
            case "newPickupRequest": return newPickupRequest(q);
            case "activePickupRequest": return activePickupRequest(q);
            case "closeActivePickupRequest": return closeActivePickupRequest(q);
            default: throw new ApiError(404, "Unknown operation: " + operation);
        }
    }

    private JsonObject libraryProfile(Map<String, String> q) {
        Context c = context(q, false, false);
        // A library with its own app serves its profile to that app only.
        if (c.library.has("app_url_android") && !"1".equals(q.get("branded_app")))
            throw new ApiError(403, str(c.library, "name") + " has its own app. Please install it to continue.")
                    .with("app_url_android", c.library.get("app_url_android"));
        JsonObject profile = c.library.deepCopy();
        for (String name : new String[] {"loan_days", "fee_limit", "app_url_android"})
            profile.remove(name);
        return profile;
    }

    private JsonObject patronInfo(Map<String, String> q) {
        Context c = context(q, false, true);
        JsonObject out = new JsonObject();
        for (String name : PATRON)
            if (c.patron.has(name))
                out.add(name, c.patron.get(name));
        out.addProperty("charged_items_count", Collections.frequency(loans.values(), c.patronCode));
        double fees = num(c.patron, "fees");
        int overdue = (int) num(c.patron, "overdue_items_count");
        if (fees > 0)
            out.addProperty("fee_amount", money(fees));
        out.addProperty("amount_owing", fees);
        out.addProperty("message", !flag(c.patron, "can_checkout") ? "Borrowing is suspended on this card"
                : overdue > 0 ? overdue + " item(s) overdue" : fees > 0 ? "Fees owing: " + money(fees) : "Account in good standing");
        JsonObject pickup = pickups.get(c.patronCode);
        if (pickup != null)
            out.add("curbside_pickup_request", json("status", pickup.get("status")));
        return out;
    }

    private JsonObject checkOut(Map<String, String> q) {
        Context c = context(q, true, true);
        if (flag(c.branch, "offsite"))
            throw new ApiError(403, "Items can't be checked out or returned off site");
        String code = q.getOrDefault("item_code", "");
        JsonObject item = obj(data.getAsJsonObject("items"), code);
        if (item == null)
            throw new ApiError(404, "Item not found: " + code);
        boolean itemReturn = "1".equals(q.get("item_return"));
        JsonObject session = sessions.get(c.sessionKey);
        if (session == null)
            session = json("items", new JsonArray());
        else if (find(session, code) != null)
            throw new ApiError(409, "This item is already in your session");
        else if (session.getAsJsonArray("items").size() > 0 && flag(session, "item_return") != itemReturn)
            throw new ApiError(409, "Please finish the current session first");

        JsonObject out = new JsonObject();
        out.addProperty("code", code);
        out.add("title", item.get("title"));
        out.add("media_type", item.get("media_type"));
        out.addProperty("item_return", itemReturn);
        // With simulate_deact the server acts as the pad: a loan is unlocked, a return locked again.
        boolean simulate = flag(c.library, "simulate_deact");
        String notification = null;
        if (itemReturn) {
            if (!flag(c.branch, "allow_returns"))
                throw new ApiError(403, "Returns are not accepted at this branch");
            if (!flag(c.patron, "can_checkin"))
                throw new ApiError(403, "You are not allowed to return items");
            if (loans.remove(code) == null)
                throw new ApiError(409, "This item is not checked out");
            out.addProperty("is_deactivated", !simulate);
        } else {
            if (!flag(c.patron, "can_checkout"))
                throw new ApiError(403, "You are not allowed to borrow items");
            if (flag(item, "reference"))
                throw new ApiError(403, "This item is for use in the library only");
            if (loans.containsKey(code))
                throw new ApiError(409, "This item is already checked out");
            loans.put(code, c.patronCode);
            int libraryDays = c.library.has("loan_days") ? (int) num(c.library, "loan_days") : 21;
            int days = item.has("loan_days") ? (int) num(item, "loan_days") : libraryDays;
            out.addProperty("is_deactivated", simulate);
            out.addProperty("due_date", LocalDate.now().plusDays(days).toString());
            out.addProperty("due_time", "23:59:00");
            if (days < libraryDays)
                notification = "Short loan: due back in " + days + " days";
        }

        if (!session.has("session_id"))
            session.addProperty("session_id", nextSessionId++);
        sessions.put(c.sessionKey, session);
        session.addProperty("item_return", itemReturn);
        session.addProperty("time_stamp", stamp());
        session.getAsJsonArray("items").add(out.deepCopy());
        for (Map.Entry<String, JsonElement> e : sessionJson(session, false).entrySet())
            out.add(e.getKey(), e.getValue());
        if (notification != null)
            out.addProperty("notification", notification);
        return out;
    }

    /** Undoes a checkout of the session: the item leaves the session and the patron's loans. */
    private JsonObject checkIn(Map<String, String> q) {
        Context c = context(q, true, true);
        if (!flag(c.library, "supports_check_in"))
            throw new ApiError(403, "Check-in is not supported by this library");
        String code = q.getOrDefault("item_code", "");
        JsonObject session = sessions.get(c.sessionKey);
        JsonObject item = session == null ? null : find(session, code);
        if (item == null || flag(session, "item_return"))
            throw new ApiError(404, "No checkout of this item in your session");
        session.getAsJsonArray("items").remove(item);
        session.addProperty("time_stamp", stamp());
        loans.remove(code);
        return sessionJson(session, false);
    }

    private JsonObject endSession(Map<String, String> q) {
        Context c = context(q, true, true);
        String mac = q.get("printer_mac");
        JsonObject printer = mac == null ? null : obj(obj(c.branch, "printers"), mac);
        if (mac != null && printer == null)
            throw new ApiError(400, "Unknown printer: " + mac);
        JsonObject session = sessions.remove(c.sessionKey);
        int count = session == null ? 0 : session.getAsJsonArray("items").size();
        String message = "No items were processed.";
        if (count > 0)
            message = count + (count == 1 ? " item " : " items ") + (flag(session, "item_return") ? "returned" : "checked out")
                    + ". Thank you!" + (printer == null ? "" : " Your receipt is printing at " + str(printer, "name") + ".");
        JsonObject out = json("message", message);
        out.addProperty("receipt_sent", count > 0 && !q.getOrDefault("email", "").isEmpty());
        return out;
    }

    private JsonObject feedback(Map<String, String> q) {
        if (q.getOrDefault("user_comments", "").trim().isEmpty() && q.getOrDefault("user_contact", "").trim().isEmpty())
            throw new ApiError(400, "Please write your feedback first");
        if (integer(q.get("user_type")) == null)
            throw new ApiError(400, "Invalid feedback type");
        feedback.add(q);
        return new JsonObject();
    }

    private JsonObject rating(Map<String, String> q) {
        context(q, false, false);
        Integer rating = integer(q.get("rating"));
        if (rating == null || rating < 1 || rating > 5)
            throw new ApiError(400, "A rating is 1 to 5");
        ratings.add(q);
        return new JsonObject();
    }

    private JsonObject servicePoints(Map<String, String> q) {
        JsonObject points = new JsonObject();
        for (JsonElement e : data.getAsJsonArray("service_points")) {
            JsonObject p = e.getAsJsonObject();
            String id = str(p, "id");
            points.addProperty(id, id + "," + str(p, "latitude") + "," + str(p, "longitude") + "," + str(p, "radius"));
        }
        String version = Integer.toHexString(points.toString().hashCode());
        if (version.equals(q.get("version")))
            throw new ApiError(304, "Not modified");
        JsonObject out = json("version", version);
        out.add("points", points);
        return out;
    }

    private JsonObject libraryCodeForServicePoint(Map<String, String> q) {
        for (JsonElement e : data.getAsJsonArray("service_points"))
            if (str(e.getAsJsonObject(), "id").equals(q.get("service_point")))
                return json("library_code", e.getAsJsonObject().get("library_code"));
        throw new ApiError(404, "Unknown service point");
    }

    private JsonObject newPickupRequest(Map<String, String> q) {
        Context c = context(q, true, true);
        if (!flag(c.branch, "curbside_pickup"))
            throw new ApiError(403, "Curbside pickup is not offered at this branch");
        if (pickups.containsKey(c.patronCode))
            throw new ApiError(409, "You already have an active pickup request");
        JsonObject pickup = json("status", 0);
        pickup.addProperty("created_at", now());
        for (Map.Entry<String, String> e : q.entrySet())   // contact, instructions, place...
            pickup.addProperty(e.getKey(), e.getValue());
        pickups.put(c.patronCode, pickup);
        return json("status", 0);
    }

    private JsonObject activePickupRequest(Map<String, String> q) {
        Context c = context(q, false, true);
        JsonObject pickup = pickups.get(c.patronCode);
        JsonObject out = json("status", -1);
        if (pickup != null) {
            for (String name : new String[] {"latitude", "longitude", "accuracy"})   // reported while active
                if (q.containsKey(name))
                    pickup.addProperty(name, q.get(name));
            for (String name : new String[] {"status", STAMPS[0], STAMPS[1], STAMPS[2], STAMPS[3], STAMPS[4], "cancellation_message"})
                if (pickup.has(name))
                    out.add(name, pickup.get(name));
        }
        return out;
    }

    private JsonObject closeActivePickupRequest(Map<String, String> q) {
        Context c = context(q, false, true);
        if (pickups.remove(c.patronCode) == null)
            throw new ApiError(404, "No active pickup request");
        return json("status", "1".equals(q.get("cancel")) ? 4 : 3);
    }

    // ---- images ----

    /** The patron code in a symbology, e.g. CODABAR, CODE128, QRCODE. */
    private byte[] barcode(String symbology, String content) throws Exception {
        BarcodeFormat format = null;
        for (BarcodeFormat f : BarcodeFormat.values())
            if (f.name().replace("_", "").equalsIgnoreCase(symbology.replace("_", "")))
                format = f;
        if (format == null)
            throw new ApiError(404, "Unknown symbology: " + symbology);
        boolean square = format == BarcodeFormat.QR_CODE || format == BarcodeFormat.DATA_MATRIX || format == BarcodeFormat.AZTEC;
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.MARGIN, 10);
        BitMatrix matrix;
        try {
            matrix = new MultiFormatWriter().encode(content, format, square ? 300 : 600, square ? 300 : 150, hints);
        } catch (Exception e) {
            throw new ApiError(400, "Can't encode " + content + " as " + symbology);
        }
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < matrix.getHeight(); y++)
            for (int x = 0; x < matrix.getWidth(); x++)
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
        return png(image);
    }

    /** A plain placeholder for the branch map: streets and a pin. */
    private byte[] map(Map<String, String> q) throws Exception {
        context(q, true, false);   // data is never changed: no lock needed
        int width = size(q.get("size_x")), height = size(q.get("size_y"));
        int radius = Math.max(2, Math.min(width, height) / 12);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                int dx = x - width / 2, dy = y - height / 2;
                image.setRGB(x, y, dx * dx + dy * dy <= radius * radius ? 0xD33A2C : x % 50 < 4 || y % 50 < 4 ? 0xFFFFFF : 0xE8EBE0);
            }
        return png(image);
    }

    private static int size(String value) {
        Integer size = integer(value);
        return size == null ? 200 : Math.max(1, Math.min(1024, size));
    }

    private static byte[] png(BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- helpers ----

    /** Finds the library, the branch (when needed or given) and the patron (when needed), checking PIN and fees. */
    private Context context(Map<String, String> q, boolean needBranch, boolean needPatron) {
        Context c = new Context();
        c.libraryCode = q.getOrDefault("library_code", "").toUpperCase(Locale.ROOT);
        c.library = obj(data.getAsJsonObject("libraries"), c.libraryCode);
        if (c.library == null)
            throw new ApiError(404, "Unknown library code: " + q.getOrDefault("library_code", ""));
        String branchCode = q.get("branch_code");
        if (branchCode != null) {
            for (JsonElement e : c.library.getAsJsonArray("branches"))
                if (str(e.getAsJsonObject(), "code").equalsIgnoreCase(branchCode))
                    c.branch = e.getAsJsonObject();
            if (c.branch == null && needBranch)
                throw new ApiError(404, "Unknown branch: " + branchCode);
        } else if (needBranch) {
            throw new ApiError(400, "No branch selected");
        }
        if (!needPatron)
            return c;

        // A demo library's app sends "<card>~<device id>"; the session is the device's own.
        String sent = q.getOrDefault("patron_code", "");
        c.patronCode = sent.contains("~") ? sent.substring(0, sent.indexOf('~')) : sent;
        c.sessionKey = c.libraryCode + "/" + (c.branch == null ? "" : str(c.branch, "code")) + "/" + sent;
        c.patron = obj(data.getAsJsonObject("patrons"), c.patronCode);
        if (c.patron == null)
            throw new ApiError(404, "Library card not found");
        boolean sso = c.library.has("sso_provider") && "1".equals(q.get("using_sso"));
        if (flag(c.library, "pin_required") && !sso) {
            String pin = q.getOrDefault("patron_pin", "");
            if (pin.isEmpty())
                throw new ApiError(401, "Please enter your PIN");
            if (!pin.equals(str(c.patron, "pin")))
                throw new ApiError(401, "Invalid PIN");
        }
        double fees = num(c.patron, "fees");
        if (c.library.has("fee_limit") && fees >= num(c.library, "fee_limit"))
            throw new ApiError(402, "Fees of " + money(fees) + " must be paid before you can borrow")
                    .with("amount_owing", fees);
        return c;
    }

    /** The session with its item counts; no session is session_id -1. */
    private static JsonObject sessionJson(JsonObject session, boolean withItems) {
        JsonObject out = session == null ? json("session_id", -1) : session.deepCopy();
        JsonArray items = session == null ? new JsonArray() : session.getAsJsonArray("items");
        int deactivated = 0;
        for (JsonElement item : items)
            deactivated += flag(item.getAsJsonObject(), "is_deactivated") ? 1 : 0;
        out.addProperty("item_count_not_deactivated", items.size() - deactivated);
        out.addProperty("item_count_deactivated", deactivated);
        out.add("items", items.deepCopy());
        if (!withItems)
            out.remove("items");
        return out;
    }

    private static JsonObject find(JsonObject session, String code) {
        for (JsonElement item : session.getAsJsonArray("items"))
            if (str(item.getAsJsonObject(), "code").equals(code))
                return item.getAsJsonObject();
        return null;
    }

    /** Later than every earlier one. */
    private String stamp() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(lastStamp));
    }

    private static JsonObject json(String name, Object value) {
        JsonObject o = new JsonObject();
        o.add(name, value instanceof JsonElement ? (JsonElement) value : new Gson().toJsonTree(value));
        return o;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private static String money(double amount) {
        return String.format(Locale.US, "$%.2f", amount);
    }

    private static JsonObject obj(JsonObject parent, String name) {
        return parent != null && parent.has(name) && parent.get(name).isJsonObject() ? parent.getAsJsonObject(name) : null;
    }

    private static String str(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    private static boolean flag(JsonObject o, String name) {
        return o.has(name) && o.get(name).getAsBoolean();
    }

    private static double num(JsonObject o, String name) {
        return o.has(name) ? o.get(name).getAsDouble() : 0;
    }

    private static Integer integer(String value) {
        try {
            return Integer.valueOf(value);
        } catch (Exception e) {
            return null;
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty())
                q.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return q;
    }
}
