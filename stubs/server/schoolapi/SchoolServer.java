/*
 * Stand-in for the school's API server, which can't be had here. It listens on a loopback port and
 * does the real work from its own seed data (seed.json beside it): OTPs are made per request and,
 * in place of an SMS gateway, printed on its console and kept in its outbox; tokens are issued at
 * each login and checked on every call. It answers only the calls the app makes. See README.
 */
package schoolapi;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SchoolServer {

    /**
     * The ports of @string/base_url (India) and @string/base_url_canada (every other country).
     */
    public static final int[] DEFAULT_PORTS = {18181, 18182};
    /**
     * A bus runs from the school to its stoppage and back in this time.
     */
    static final long ROUND_TRIP_MS = 20 * 60 * 1000;

    private final int port;
    private final HttpServer http;
    private final JsonObject school;
    private final JsonArray courses;
    private final JsonArray buses;
    private final JsonArray stoppages;
    private final List<JsonObject> messages = new ArrayList<>();
    /**
     * Each parent's children, by the parent's mobile number.
     */
    private final Map<String, List<JsonObject>> children = new LinkedHashMap<>();
    private final Map<String, JsonObject> tokens = new HashMap<>();
    private final Map<String, String> otps = new HashMap<>();
    /**
     * Numbers whose sign-up waits for its OTP.
     */
    private final Set<String> signups = new HashSet<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextChildId;
    /**
     * Every SMS the server would have sent, oldest first, as "mobile: text".
     */
    public final List<String> outbox = Collections.synchronizedList(new ArrayList<String>());

    private SchoolServer(int port) throws IOException {
        this.port = port;
        JsonObject seed;
        try (InputStream in = SchoolServer.class.getResourceAsStream("seed.json")) {
            seed = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
        }
        school = seed.getAsJsonObject("school");
        courses = seed.getAsJsonArray("courses");
        buses = seed.getAsJsonArray("buses");
        stoppages = seed.getAsJsonArray("stoppages");
        for (JsonElement parent : seed.getAsJsonArray("parents")) {
            String mobile = parent.getAsJsonObject().get("mobile").getAsString();
            for (JsonElement element : parent.getAsJsonObject().getAsJsonArray("children")) {
                addChild(mobile, element.getAsJsonObject());
            }
        }
        for (JsonElement message : seed.getAsJsonArray("messages")) {
            messages.add(message.getAsJsonObject());
        }
        messages.sort((a, b) -> b.get("createdAt").getAsString().compareTo(a.get("createdAt").getAsString()));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::exchange);
    }

    /**
     * A new server with the seed data, listening on 127.0.0.1 at this port.
     */
    public static SchoolServer start(int port) throws IOException {
        SchoolServer server = new SchoolServer(port);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * A copy of what the server holds for a parent's child (its devices and mute among it).
     */
    public synchronized JsonObject child(String mobile, int index) {
        return children.get(mobile).get(index).deepCopy();
    }

    public static void main(String[] args) throws IOException {
        for (int port : DEFAULT_PORTS) {
            SchoolServer server = start(port);
            System.out.println("School server listening on http://127.0.0.1:" + port + "/");
            System.out.println("  school code: " + server.school.get("code").getAsString()
                    + ", parents' numbers: " + server.children.keySet());
        }
    }

    private void addChild(String mobile, JsonObject child) {
        child.addProperty("parent", mobile);
        if (!child.has("mobile_number")) {
            child.addProperty("mobile_number", mobile);
        }
        if (!child.has("mute")) {
            child.addProperty("mute", 0);
        }
        child.add("devices", new JsonObject());
        nextChildId = Math.max(nextChildId, child.get("id").getAsInt() + 1);
        children.computeIfAbsent(mobile, k -> new ArrayList<>()).add(child);
    }

    // ---------------------------------------------------------------- HTTP

    private void exchange(HttpExchange exchange) throws IOException {
        int code = 200;
        byte[] body;
        String type = "application/json";
        try {
            String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
            if (path.startsWith("uploads/") && uploads.containsKey(path.substring(8))) {
                body = uploads.get(path.substring(8));
                type = "image/png";
            } else {
                Request request = new Request(exchange, path);
                JsonObject reply;
                synchronized (this) {
                    reply = route(request);
                }
                if (reply == null) {
                    code = 401;
                    reply = new JsonObject();
                    reply.addProperty("message", "Unauthenticated.");
                } else if (reply.has("http")) {
                    code = reply.remove("http").getAsInt();
                }
                body = reply.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            body = "{\"status\":0,\"message\":\"Server error\"}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The reply, or null for a token the server doesn't know (HTTP 401).
     */
    private JsonObject route(Request request) {
        String call = request.method + " " + request.path;
        switch (call) {
            case "POST api/parents/otp/send":
                return sendOtp(request.field("mobile_no"));
            case "POST api/parents/authenticate":
                return authenticate(request.field("mobile_no"), request.field("otp"));
            case "POST api/parents/signup":
                return signup(request);
            case "GET api/parents/school":
                if (request.header("Authorization") == null) {
                    return schoolByCode(request.query.get("code"));
                }
                break;
            case "GET api/parents/dashboard":
            case "GET api/parents/profile":
            case "POST api/parents/profile":
            case "GET api/parents/messages":
            case "GET api/parents/attendance":
            case "GET api/parents/track":
            case "POST api/parents/fcm":
            case "POST api/parents/upload/image":
                break;
            default:
                return reply(404, 0, "Not found");
        }
        String authorization = request.header("Authorization");
        JsonObject child = authorization == null ? null : tokens.get(authorization.replaceFirst("^Bearer ", ""));
        if (child == null) {
            return null;
        }
        switch (call) {
            case "GET api/parents/school":
                return schoolSettings();
            case "GET api/parents/dashboard":
                return dashboard(child);
            case "GET api/parents/profile":
                JsonObject profile = reply(200, 1, null);
                profile.add("student", student(child));
                return profile;
            case "POST api/parents/profile":
                return updateProfile(child, request);
            case "GET api/parents/messages":
                JsonObject list = reply(200, 1, null);
                list.add("messages", new Gson().toJsonTree(messages));
                return list;
            case "GET api/parents/attendance":
                return attendance(child);
            case "GET api/parents/track":
                return track(child);
            case "POST api/parents/fcm":
                return registerDevice(child, request);
            default:
                return upload(child, request);
        }
    }

    private static JsonObject reply(int http, int status, String message) {
        JsonObject reply = new JsonObject();
        if (http != 200) {
            reply.addProperty("http", http);
        }
        reply.addProperty("status", status);
        if (message != null) {
            reply.addProperty("message", message);
        }
        return reply;
    }

    // ---------------------------------------------------------------- login and sign-up

    private JsonObject sendOtp(String mobile) {
        if (mobile == null || !children.containsKey(mobile) && !signups.contains(mobile)) {
            return reply(200, 0, "This mobile number is not registered with the school");
        }
        String otp = String.format("%06d", random.nextInt(1000000));
        otps.put(mobile, otp);
        outbox.add(mobile + ": Your OTP is " + otp);
        System.out.println("[school server :" + port + "] SMS to " + mobile + ": Your OTP is " + otp);
        return reply(200, 1, "OTP sent to " + mobile);
    }

    /**
     * The OTP last sent to this number, used up by a right answer.
     */
    private boolean checkOtp(String mobile, String otp) {
        if (mobile != null && otp != null && otp.equals(otps.get(mobile))) {
            otps.remove(mobile);
            return true;
        }
        return false;
    }

    private JsonObject authenticate(String mobile, String otp) {
        if (!children.containsKey(mobile) || !checkOtp(mobile, otp)) {
            return reply(200, 0, "Invalid OTP");
        }
        return withProfiles(reply(200, 1, "Logged in successfully"), login(mobile));
    }

    /**
     * Issues a new token for each child of this number; the number's old tokens stop working.
     */
    private JsonArray login(String mobile) {
        tokens.values().removeIf(child -> mobile.equals(child.get("parent").getAsString()));
        for (JsonObject child : children.get(mobile)) {
            byte[] bytes = new byte[24];
            random.nextBytes(bytes);
            StringBuilder token = new StringBuilder();
            for (byte b : bytes) {
                token.append(String.format("%02x", b));
            }
            tokens.put(token.toString(), child);
        }
        return profiles(mobile);
    }

    private JsonObject signup(Request request) {
        String mobile = request.field("mobile_no");
        JsonObject course = find(courses, request.intField("course_id"));
        if (request.intField("company_id") != school.get("id").getAsInt()) {
            return reply(200, 0, "Invalid school");
        }
        if (course == null || find(course.getAsJsonArray("batches"), request.intField("batch_id")) == null) {
            return reply(200, 0, "Invalid course or batch");
        }
        if (mobile == null || mobile.isEmpty()) {
            return reply(200, 0, "Enter the mobile number");
        }
        if ("1".equals(request.field("send_otp"))) {
            signups.add(mobile);
            return sendOtp(mobile);
        }
        if (!signups.contains(mobile) || !checkOtp(mobile, request.field("otp"))) {
            return reply(200, 0, "Invalid OTP");
        }
        signups.remove(mobile);
        JsonObject child = new JsonObject();
        child.addProperty("id", nextChildId);
        child.addProperty("bus_id", 0);
        child.addProperty("stoppage_id", 0);
        child.addProperty("attendance", "");
        addChild(mobile, child);
        save(child, request);
        return withProfiles(reply(200, 1, "Registered successfully"), login(mobile));
    }

    // ---------------------------------------------------------------- school

    private JsonObject schoolByCode(String code) {
        if (code == null || !code.equalsIgnoreCase(school.get("code").getAsString())) {
            return reply(404, 0, "Invalid School Code");
        }
        JsonObject reply = reply(200, 1, null);
        reply.add("school", schoolInfo());
        reply.add("courses", courses);
        return reply;
    }

    private JsonObject schoolSettings() {
        JsonObject reply = schoolByCode(school.get("code").getAsString());
        JsonArray busList = new JsonArray();
        for (JsonElement bus : buses) {
            busList.add(pick(bus.getAsJsonObject(), "id", "name"));
        }
        JsonArray stoppageList = new JsonArray();
        for (JsonElement stoppage : stoppages) {
            stoppageList.add(pick(stoppage.getAsJsonObject(), "id", "name", "lat", "lng"));
        }
        reply.add("buses", busList);
        reply.add("stoppages", stoppageList);
        return reply;
    }

    private JsonObject schoolInfo() {
        return pick(school, "id", "name", "lat", "lng");
    }

    // ---------------------------------------------------------------- the child

    private JsonArray profiles(String mobile) {
        JsonArray profiles = new JsonArray();
        for (JsonObject child : children.get(mobile)) {
            for (Map.Entry<String, JsonObject> token : tokens.entrySet()) {
                if (token.getValue() == child) {
                    profiles.add(profile(child, token.getKey()));
                }
            }
        }
        return profiles;
    }

    private static JsonObject withProfiles(JsonObject reply, JsonArray profiles) {
        reply.add("profiles", profiles);
        return reply;
    }

    /**
     * The child as listed under "profiles". Its position is where the bus picks it up: the
     * stoppage's, or its own location while it has no stoppage.
     */
    private JsonObject profile(JsonObject child, String token) {
        JsonObject profile = pick(child, "name", "father_name", "course_id", "batch_id", "image_path",
                "mobile_number", "email", "stoppage_id", "latitude", "longitude");
        profile.addProperty("api_token", token);
        profile.add("admission_no", child.get("admission_number"));
        profile.add("roll_no", child.get("roll_number"));
        JsonObject course = find(courses, child.get("course_id").getAsInt());
        JsonObject batch = course == null ? null : find(course.getAsJsonArray("batches"), child.get("batch_id").getAsInt());
        profile.add("course_name", course == null ? null : course.get("name"));
        profile.add("batch_name", batch == null ? null : batch.get("name"));
        profile.add("school_name", school.get("name"));
        JsonObject stoppage = find(stoppages, child.get("stoppage_id").getAsInt());
        if (stoppage != null) {
            profile.addProperty("latitude", stoppage.get("lat").getAsString());
            profile.addProperty("longitude", stoppage.get("lng").getAsString());
        }
        return profile;
    }

    private static JsonObject student(JsonObject child) {
        return pick(child, "name", "father_name", "admission_number", "roll_number", "mobile_number", "email",
                "image_path", "course_id", "batch_id", "bus_id", "stoppage_id", "latitude", "longitude");
    }

    /**
     * Saves every field the request sends, under the child's own names.
     */
    private static void save(JsonObject child, Request request) {
        String[][] names = {{"name", "name"}, {"father_name", "father_name"}, {"admission_no", "admission_number"},
                {"roll_no", "roll_number"}, {"mobile_no", "mobile_number"}, {"email", "email"},
                {"latitude", "latitude"}, {"longitude", "longitude"}};
        for (String[] name : names) {
            if (request.form.containsKey(name[0])) {
                child.addProperty(name[1], request.field(name[0]));
            }
        }
        for (String name : new String[]{"course_id", "batch_id", "bus_id", "stoppage_id"}) {
            if (request.form.containsKey(name)) {
                child.addProperty(name, request.intField(name));
            }
        }
    }

    private JsonObject updateProfile(JsonObject child, Request request) {
        save(child, request);
        return withProfiles(reply(200, 1, "Profile updated successfully"), profiles(child.get("parent").getAsString()));
    }

    private JsonObject upload(JsonObject child, Request request) {
        Part image = request.parts.get("image");
        if (image == null || image.data.length == 0) {
            return reply(200, 0, "Choose an image");
        }
        String name = "student-" + child.get("id").getAsInt() + "-" + (uploads.size() + 1) + ".png";
        uploads.put(name, image.data);
        child.addProperty("image_path", "http://127.0.0.1:" + port + "/uploads/" + name);
        return withProfiles(reply(200, 1, "Image uploaded successfully"), profiles(child.get("parent").getAsString()));
    }

    /**
     * Records the device for the child. A mute of 0 or 1 is stored; any other value keeps the
     * stored one.
     */
    private JsonObject registerDevice(JsonObject child, Request request) {
        JsonObject device = new JsonObject();
        for (Map.Entry<String, String> field : request.form.entrySet()) {
            device.addProperty(field.getKey(), field.getValue());
        }
        child.getAsJsonObject("devices").add(String.valueOf(request.query.get("mobile_id")), device);
        int mute = request.intField("mute");
        if (mute == 0 || mute == 1) {
            child.addProperty("mute", mute);
        }
        JsonObject reply = reply(200, 1, null);
        reply.add("mute", child.get("mute"));
        return reply;
    }

    /**
     * The child's attendance string holds one status a day, for the days that end today.
     */
    private JsonObject attendance(JsonObject child) {
        String statuses = child.get("attendance").getAsString();
        JsonArray list = new JsonArray();
        LocalDate first = LocalDate.now().minusDays(statuses.length() - 1);
        for (int i = 0; i < statuses.length(); i++) {
            JsonObject day = new JsonObject();
            day.addProperty("date", first.plusDays(i).toString());
            day.addProperty("status", String.valueOf(statuses.charAt(i)));
            list.add(day);
        }
        JsonObject reply = reply(200, 1, null);
        reply.add("attendance", list);
        return reply;
    }

    // ---------------------------------------------------------------- the bus

    private JsonObject dashboard(JsonObject child) {
        JsonObject reply = reply(200, 1, null);
        JsonObject bus = find(buses, child.get("bus_id").getAsInt());
        JsonObject info = new JsonObject();
        if (bus == null) {
            info.addProperty("device_id", 0);
        } else {
            double[] position = position(bus, child);
            info.add("device_id", bus.get("device_id"));
            info.add("bus_name", bus.get("name"));
            info.add("plate", bus.get("plate"));
            info.add("driver_name", bus.get("driver_name"));
            info.add("driver_mobile", bus.get("driver_mobile"));
            info.addProperty("latitude", position[0]);
            info.addProperty("longitude", position[1]);
        }
        reply.add("bus", info);
        if (!messages.isEmpty()) {
            JsonObject message = new JsonObject();
            message.add("body", messages.get(0).get("body"));
            message.add("created_at", messages.get(0).get("createdAt"));
            reply.add("message", message);
        }
        return reply;
    }

    private JsonObject track(JsonObject child) {
        JsonObject bus = find(buses, child.get("bus_id").getAsInt());
        if (bus == null) {
            return reply(200, 0, "No bus is assigned to this student yet");
        }
        double[] position = position(bus, child);
        JsonObject info = new JsonObject();
        info.add("bus_name", bus.get("name"));
        info.addProperty("speed", position[2]);
        info.addProperty("latitude", position[0]);
        info.addProperty("longitude", position[1]);
        info.add("driver_mobile", bus.get("driver_mobile"));
        JsonObject reply = reply(200, 1, null);
        reply.add("bus", info);
        reply.add("school", schoolInfo());
        return reply;
    }

    /**
     * Latitude, longitude and speed (km/h) of a bus that shuttles between the school and the
     * child's stoppage (or its own first stoppage), worked out from the time of day.
     */
    private double[] position(JsonObject bus, JsonObject child) {
        JsonObject stop = find(stoppages, child.get("stoppage_id").getAsInt());
        for (int i = 0; stop == null && i < stoppages.size(); i++) {
            JsonObject candidate = stoppages.get(i).getAsJsonObject();
            if (candidate.get("bus_id").equals(bus.get("id"))) {
                stop = candidate;
            }
        }
        double fromLat = school.get("lat").getAsDouble(), fromLng = school.get("lng").getAsDouble();
        double toLat = stop.get("lat").getAsDouble(), toLng = stop.get("lng").getAsDouble();
        double phase = (System.currentTimeMillis() % ROUND_TRIP_MS) / (double) ROUND_TRIP_MS;
        double share = phase < 0.5 ? phase * 2 : (1 - phase) * 2;
        double km = Math.hypot((toLat - fromLat) * 110.57, (toLng - fromLng) * 111.32 * Math.cos(Math.toRadians(fromLat)));
        double speed = Math.round(km * 2 / (ROUND_TRIP_MS / 3600000.0) * 10) / 10.0;
        return new double[]{fromLat + (toLat - fromLat) * share, fromLng + (toLng - fromLng) * share, speed};
    }

    // ---------------------------------------------------------------- helpers

    private static JsonObject find(JsonArray list, int id) {
        for (JsonElement element : list) {
            if (element.getAsJsonObject().get("id").getAsInt() == id) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject pick(JsonObject from, String... names) {
        JsonObject picked = new JsonObject();
        for (String name : names) {
            picked.add(name, from.get(name));
        }
        return picked;
    }

    private static class Part {
        final byte[] data;

        Part(byte[] data) {
            this.data = data;
        }
    }

    /**
     * A request with its query, its form fields (url-encoded) and its parts (multipart).
     */
    private static class Request {
        final String method;
        final String path;
        final HttpExchange exchange;
        final Map<String, String> query;
        final Map<String, String> form = new HashMap<>();
        final Map<String, Part> parts = new HashMap<>();

        Request(HttpExchange exchange, String path) throws IOException {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = path;
            this.query = decode(exchange.getRequestURI().getRawQuery());
            byte[] body = exchange.getRequestBody().readAllBytes();
            String type = String.valueOf(header("Content-Type"));
            if (type.startsWith("application/x-www-form-urlencoded")) {
                form.putAll(decode(new String(body, StandardCharsets.UTF_8)));
            } else if (type.startsWith("multipart/form-data")) {
                readParts(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
            }
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String field(String name) {
            return form.get(name);
        }

        int intField(String name) {
            try {
                return Integer.parseInt(form.get(name).trim());
            } catch (RuntimeException e) {
                return -1;
            }
        }

        static Map<String, String> decode(String encoded) {
            Map<String, String> values = new HashMap<>();
            if (encoded != null && !encoded.isEmpty()) {
                for (String pair : encoded.split("&")) {
                    int equals = pair.indexOf('=');
                    String key = equals < 0 ? pair : pair.substring(0, equals);
                    String value = equals < 0 ? "" : pair.substring(equals + 1);
                    values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
                }
            }
            return values;
        }

        /**
         * Splits a multipart body at its boundary and keeps each part's bytes under its name.
         */
        void readParts(byte[] body, String boundary) {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String delimiter = "--" + boundary;
            int start = text.indexOf(delimiter);
            while (start >= 0) {
                int headersStart = start + delimiter.length() + 2;
                int next = text.indexOf("\r\n" + delimiter, headersStart);
                int headersEnd = text.indexOf("\r\n\r\n", headersStart);
                if (next < 0 || headersEnd < 0 || headersEnd > next) {
                    break;
                }
                String headers = text.substring(headersStart, headersEnd);
                int nameAt = headers.indexOf("name=\"");
                if (nameAt >= 0) {
                    String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
                    parts.put(name, new Part(text.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1)));
                }
                start = next + 2;
            }
        }
    }
}
