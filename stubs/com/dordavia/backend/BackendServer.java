/*
 * Stand-in for the app's REST server (com.dordavia.sling.remote.ApiEndpoints and the absolute server URLs
 * in res/values/strings.xml): an HTTP server on loopback answering from the data in data.json
 * beside this file. Port: the first argument or -Dbackend.port (default 8089); data file:
 * -Dbackend.data (default stubs/com/dordavia/backend/data.json, from the project root).
 */
package com.dordavia.backend;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendServer {

    public static final int DEFAULT_PORT = 8089;

    /** An endpoint: answers a request's parameters (JSON body or query) and the path after its own. */
    public interface Endpoint {
        Reply answer(JsonObject params, String rest);
    }

    public static final class Reply {
        final int code;
        final String body;

        public Reply(int code, Object body) {
            this.code = code;
            this.body = String.valueOf(body);
        }
    }

    /** Paths (after the leading '/') and their endpoints; an endpoint also answers the paths below its own. */
    private static final Map<String, Endpoint> ENDPOINTS = new LinkedHashMap<>();
    /** Catalogue ids each user has unlocked. */
    private static final Map<String, Set<Integer>> UNLOCKED = new HashMap<>();
    /** The users by user name, each a profile as the app reads it (UtterUser.UserProfile's keys). */
    private static final Map<String, JsonObject> USERS = new HashMap<>();
    /** The payments and coupons asked for, in order; none is ever paid. */
    private static final List<JsonObject> PAYMENTS = new ArrayList<>();
    /** Expert chats each learner has opened. */
    private static final Map<String, Integer> CHATS = new HashMap<>();
    /** The headers of the request being answered. */
    private static final ThreadLocal<Headers> HEADERS = new ThreadLocal<>();

    /** The last OTP sent to each number, until it is used. */
    private static final Map<String, String> OTPS = new HashMap<>();
    /** The users signed in with an OTP. */
    private static final Set<String> SESSIONS = new HashSet<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private static HttpServer server;
    static JsonObject data;

    /** A job's endpoint is one line here and a method answering it. */
    static {
        ENDPOINTS.put("device/getcatalogues", (p, rest) -> catalogues(p, userGroup(p.get("userName"))));
        ENDPOINTS.put("device/getcataloguesforusername", (p, rest) -> catalogues(p, p.get("groupID")));
        ENDPOINTS.put("device/cataloguetopics", BackendServer::catalogueTopics);
        ENDPOINTS.put("device/groupconfig", (p, rest) -> new Reply(200,
                data.getAsJsonObject("groupConfig").get(userGroup(p.get("userName")).getAsString())));
        ENDPOINTS.put("device/unlockCourse", BackendServer::unlockCourse);
        ENDPOINTS.put("device/updateUserProfile", BackendServer::updateUserProfile);
        ENDPOINTS.put("device/updateUserProfilePic", BackendServer::updateUserProfilePic);
        ENDPOINTS.put("device/getplan", BackendServer::plans);
        ENDPOINTS.put("device/paymentConfig", (p, rest) -> new Reply(200, byCountry("paymentItems", p)));
        ENDPOINTS.put("device/initiatePayment", (p, rest) -> pay(p, "UNPAID", "The payment was not completed."));
        ENDPOINTS.put("device/rechargeCoupon", (p, rest) -> pay(p, "REFUSED", "The coupon " + p.get("skuId").getAsString() + " is not valid."));
        ENDPOINTS.put("device/{userName}/cataloguetopicreport", BackendServer::catalogueTopicReport);
        ENDPOINTS.put("device/getusercourseprogress", (p, rest) -> courseProgress(p));
        ENDPOINTS.put("livechat/create", BackendServer::createLiveChat);
        ENDPOINTS.put("device/verifyContactNumber", (p, rest) -> verifyContactNumber(p));
        ENDPOINTS.put("otp/request", (p, rest) -> requestOtp(p));
        ENDPOINTS.put("otp/login", (p, rest) -> loginOtp(p));
        ENDPOINTS.put("device/checkSessionValidity", (p, rest) -> new Reply(SESSIONS.contains(
                p.get("userName").getAsString()) ? 200 : 401, "{}"));
    }

    private BackendServer() {
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("backend.port", DEFAULT_PORT));
    }

    /** Loads the data and starts serving on loopback; returns the port (0 picks a free one). */
    public static synchronized int start(int port) throws IOException {
        try (Reader reader = Files.newBufferedReader(
                Paths.get(System.getProperty("backend.data", "stubs/com/dordavia/backend/data.json")))) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        UNLOCKED.clear();
        USERS.clear();
        for (Map.Entry<String, JsonElement> user : data.getAsJsonObject("users").entrySet()) {
            USERS.put(user.getKey(), user.getValue().getAsJsonObject().deepCopy());
        }
        PAYMENTS.clear();
        CHATS.clear();
        OTPS.clear();
        SESSIONS.clear();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", BackendServer::handle);
        server.start();
        System.out.println("Backend stand-in on http://localhost:" + server.getAddress().getPort() + "/");
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        Reply reply = error(404, "no endpoint " + path);
        HEADERS.set(exchange.getRequestHeaders());
        for (Map.Entry<String, Endpoint> entry : ENDPOINTS.entrySet()) {
            String key = entry.getKey();
            // A key's {name} segment matches any one segment; the endpoint gets it as parameter name.
            Matcher match = Pattern.compile(key.replaceAll("\\{(\\w+)}", "(?<$1>[^/]+)") + "(/.*)?").matcher(path);
            if (match.matches()) {
                try {
                    JsonObject params = params(exchange);
                    for (Matcher name = Pattern.compile("\\{(\\w+)}").matcher(key); name.find(); ) {
                        params.addProperty(name.group(1), match.group(name.group(1)));
                    }
                    String rest = match.group(match.groupCount());
                    reply = entry.getValue().answer(params, rest == null ? "" : rest);
                } catch (RuntimeException e) {
                    reply = error(400, e.toString());
                }
                break;
            }
        }
        System.out.println(exchange.getRequestMethod() + " /" + path + " -> " + reply.code);
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Reply error(int code, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        return new Reply(code, body);
    }

    /** The JSON object of the body, else the query's parameters as strings. */
    private static JsonObject params(HttpExchange exchange) throws IOException {
        JsonElement body = JsonParser.parseReader(
                new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
        if (body.isJsonObject()) {
            return body.getAsJsonObject();
        }
        JsonObject params = new JsonObject();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.addProperty(URLDecoder.decode(kv[0], "UTF-8"),
                        kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return params;
    }

    /** The group a user is in, "none" for none: a user in none gets the catalogues and the config of no group. */
    private static JsonElement userGroup(JsonElement userName) {
        JsonElement group = data.getAsJsonObject("userGroups").get(userName.getAsString());
        return group != null ? group : new JsonPrimitive("none");
    }

    /** The catalogues (of a group, when given) newer than the request's timeStamp, and the newest timeStamp. */
    private static Reply catalogues(JsonObject params, JsonElement groupId) {
        long since = params.has("timeStamp") ? params.get("timeStamp").getAsLong() : 0;
        JsonArray group = groupId == null ? null
                : data.getAsJsonObject("groups").has(groupId.getAsString())
                ? data.getAsJsonObject("groups").getAsJsonArray(groupId.getAsString()) : new JsonArray();
        JsonArray newer = new JsonArray();
        long newest = since;
        for (JsonElement element : data.getAsJsonArray("catalogues")) {
            JsonObject catalogue = element.getAsJsonObject();
            if (group != null && !group.contains(catalogue.get("catalogueId"))) {
                continue;
            }
            long timeStamp = catalogue.get("timeStamp").getAsLong();
            if (timeStamp > since) {
                newer.add(catalogue);
                newest = Math.max(newest, timeStamp);
            }
        }
        JsonObject response = data.getAsJsonObject("catalogueSettings").deepCopy();
        response.add("catalogues", newer);
        response.addProperty("timeStamp", newest);
        return new Reply(200, response);
    }

    /** The topics of the catalogue named after the path, e.g. device/cataloguetopics/1. */
    private static Reply catalogueTopics(JsonObject params, String rest) {
        int catalogueId = Integer.parseInt(rest.substring(1));
        if (catalogue(catalogueId) == null) {
            return new Reply(404, "{}");
        }
        JsonObject response = new JsonObject();
        response.addProperty("catalogueId", catalogueId);
        response.add("productChapterList", data.getAsJsonObject("topics").get("" + catalogueId));
        return new Reply(200, response);
    }

    /**
     * Unlocks a catalogue for a user. A premium one needs a paid plan, and payments here are never
     * paid, so it is forbidden; so is a free one past the free unlocks. Forbidden answers carry
     * the number of free unlocks.
     */
    private static synchronized Reply unlockCourse(JsonObject params, String rest) {
        if (!params.has("userName")) {
            return new Reply(401, "{}");
        }
        int catalogueId = params.has("catalogueId") ? params.get("catalogueId").getAsInt() : -1;
        JsonObject catalogue = catalogue(catalogueId);
        if (catalogue == null) {
            return new Reply(400, "{}");
        }
        int freeUnlocks = data.get("freeCourseUnlocks").getAsInt();
        Set<Integer> unlocked = UNLOCKED.computeIfAbsent(params.get("userName").getAsString(), k -> new HashSet<>());
        if (catalogue.get("isPremiumCatalogue").getAsBoolean()
                || (!unlocked.contains(catalogueId) && unlocked.size() >= freeUnlocks)) {
            return new Reply(403, freeUnlocks);
        }
        unlocked.add(catalogueId);
        JsonObject response = new JsonObject();
        response.addProperty("catalogueId", catalogueId);
        response.addProperty("isCatalogueLocked", 0);
        return new Reply(200, response);
    }

    /** The plans of the user's country (countryCode) unless the user holds them (timeStamp), and their timeStamp. */
    private static Reply plans(JsonObject params, String rest) {
        if (!params.has("userName")) {
            return new Reply(401, "{}");
        }
        long timeStamp = data.get("plansTimeStamp").getAsLong();
        boolean held = params.has("timeStamp") && params.get("timeStamp").getAsLong() >= timeStamp;
        JsonObject response = held ? new JsonObject() : byCountry("plans", params);
        response.addProperty("timeStamp", timeStamp);
        return new Reply(200, response);
    }

    /** The data's list under the key for the request's countryCode (empty for another country), e.g. {"plans": [...]}. */
    private static JsonObject byCountry(String key, JsonObject params) {
        String country = params.has("countryCode") ? params.get("countryCode").getAsString() : "";
        JsonObject response = new JsonObject();
        response.add(key, data.getAsJsonObject(key).has(country) ? data.getAsJsonObject(key).get(country) : new JsonArray());
        return response;
    }

    /** Records a user's payment or coupon with its status, never PAID, and answers it with the message to show. */
    private static synchronized Reply pay(JsonObject params, String status, String message) {
        if (!params.has("userName")) {
            return new Reply(401, "{}");
        }
        JsonObject payment = params.deepCopy();
        payment.addProperty("orderId", "ORDER-" + (PAYMENTS.size() + 1));
        payment.addProperty("paymentStatus", status);
        payment.addProperty("message", message);
        PAYMENTS.add(payment);
        return new Reply(200, payment);
    }

    /**
     * The user's session reports on the topics of the catalogue named after the path, e.g.
     * device/learner1/cataloguetopicreport/1, each with its right answers on a scale of 0 to 10.
     */
    private static Reply catalogueTopicReport(JsonObject params, String rest) {
        JsonElement topics = data.getAsJsonObject("topics").get(rest.substring(1));
        JsonElement reports = data.getAsJsonObject("reports").get(params.get("userName").getAsString());
        if (topics == null) {
            return new Reply(404, "{}");
        }
        Set<JsonElement> topicIds = new HashSet<>();
        for (JsonObject trend : trends(topics)) {
            topicIds.add(trend.get("trendId"));
        }
        JsonArray answer = new JsonArray();
        for (JsonElement element : reports == null ? new JsonArray() : reports.getAsJsonArray()) {
            JsonObject report = element.getAsJsonObject().deepCopy();
            if (topicIds.contains(report.get("topicId"))) {
                int right = report.get("rightCount").getAsInt();
                int answered = right + report.get("wrongCount").getAsInt();
                report.addProperty("rightCountNormalized", answered == 0 ? 0 : 10.0 * right / answered);
                answer.add(report);
            }
        }
        return new Reply(200, answer);
    }

    /** The topics (trends) of a catalogue's products as data.json's topics list them, each with its productId. */
    private static List<JsonObject> trends(JsonElement products) {
        List<JsonObject> trends = new ArrayList<>();
        for (JsonElement product : products.getAsJsonArray()) {
            for (JsonElement chapter : product.getAsJsonObject().getAsJsonArray("chapters")) {
                for (JsonElement trend : chapter.getAsJsonObject().getAsJsonArray("trends")) {
                    JsonObject topic = trend.getAsJsonObject().deepCopy();
                    topic.add("productId", product.getAsJsonObject().get("productId"));
                    trends.add(topic);
                }
            }
        }
        return trends;
    }

    /**
     * The user's course progress: each topic the user has worked on (data.json's topicProgress)
     * with its product's ids and topic count, and per product the number of its topics worked on
     * and the last time one was.
     */
    private static Reply courseProgress(JsonObject params) {
        JsonElement worked = data.getAsJsonObject("topicProgress").get(params.get("userName").getAsString());
        Map<JsonElement, JsonElement> productOfTopic = new HashMap<>();
        for (Map.Entry<String, JsonElement> topics : data.getAsJsonObject("topics").entrySet()) {
            for (JsonObject trend : trends(topics.getValue())) {
                productOfTopic.put(trend.get("trendId"), trend.get("productId"));
            }
        }
        JsonArray topicProgress = new JsonArray();
        Map<JsonElement, JsonObject> products = new LinkedHashMap<>();
        for (JsonElement element : worked == null ? new JsonArray() : worked.getAsJsonArray()) {
            JsonObject topic = element.getAsJsonObject().deepCopy();
            JsonObject product = products.computeIfAbsent(productOfTopic.get(topic.get("topicId")), BackendServer::productProgress);
            for (String key : new String[] {"catalogueId", "categoryId", "productId", "topicCount"}) {
                topic.add(key, product.get(key));
            }
            topicProgress.add(topic);
            product.addProperty("progress", product.get("progress").getAsInt() + 1);
            product.addProperty("timeStamp", Math.max(product.get("timeStamp").getAsLong(), topic.get("timeStamp").getAsLong()));
        }
        JsonObject response = new JsonObject();
        response.add("topicProgress", topicProgress);
        JsonArray productProgress = new JsonArray();
        products.values().forEach(productProgress::add);
        response.add("productProgress", productProgress);
        return new Reply(200, response);
    }

    /** A product's progress row with no topic worked on: its catalogue's, category's and own id, its topic count. */
    private static JsonObject productProgress(JsonElement productId) {
        for (JsonElement catalogue : data.getAsJsonArray("catalogues")) {
            for (JsonElement category : catalogue.getAsJsonObject().getAsJsonArray("categories")) {
                for (JsonElement product : category.getAsJsonObject().getAsJsonArray("products")) {
                    if (product.getAsJsonObject().get("productId").equals(productId)) {
                        JsonObject row = new JsonObject();
                        row.add("catalogueId", catalogue.getAsJsonObject().get("catalogueId"));
                        row.add("categoryId", category.getAsJsonObject().get("categoryId"));
                        row.add("productId", productId);
                        row.add("topicCount", product.getAsJsonObject().get("productTopicCount"));
                        row.addProperty("progress", 0);
                        row.addProperty("timeStamp", 0);
                        return row;
                    }
                }
            }
        }
        throw new IllegalStateException("no product " + productId);
    }

    /**
     * Opens an expert chat as the chat server does, in the Firebase stand-in of this process: the
     * chat's document privateChats/<id> in the live chat Firestore, its first message under
     * messages/<id> and the learner's activePrivateChat in the live chat database. The request
     * needs the live configuration's x-api-key. A learner whom the data gives no plan (planId) has
     * freeExpertChats chats, whatever the request says; past them the chat is refused: 423 with
     * the message to show.
     */
    private static synchronized Reply createLiveChat(JsonObject params, String rest) {
        JsonObject live = liveChatConfiguration();
        if (!live.get("xApiKey").getAsString().equals(HEADERS.get().getFirst("x-api-key"))) {
            return error(403, "wrong x-api-key");
        }
        String learnerId = params.get("learnerId").getAsString();
        int chats = CHATS.containsKey(learnerId) ? CHATS.get(learnerId) : 0;
        boolean premium = USERS.containsKey(learnerId) && USERS.get(learnerId).has("planId");
        if (!premium && chats >= data.get("freeExpertChats").getAsInt()) {
            JsonObject refusal = new JsonObject();
            refusal.add("errorMessage", data.get("expertChatRefusal"));
            return new Reply(423, refusal);
        }
        CHATS.put(learnerId, chats + 1);

        FirebaseApp app = null;
        for (FirebaseApp each : FirebaseApp.getApps(null)) {
            if (each.getName().equals("chat-server")) app = each;
        }
        if (app == null) {
            app = FirebaseApp.initializeApp(null, new FirebaseOptions.Builder().setProjectId(live.get("projectId").getAsString())
                    .setDatabaseUrl(live.get("dbUrl").getAsString()).build(), "chat-server");
        }
        DatabaseReference database = FirebaseDatabase.getInstance(app).getReference();
        String chatId = database.push().getKey();
        JsonObject chat = new JsonObject();
        chat.add("title", params.get("title"));
        chat.addProperty("status", 1);
        chat.addProperty("learnerId", learnerId);
        chat.addProperty("premium", premium);
        chat.add("source", params.get("source"));
        chat.add("botFileName", params.get("botFileName"));
        chat.add("typingTutors", new JsonObject());
        FirebaseFirestore.getInstance(app).collection("privateChats").document(chatId).set(chat, SetOptions.merge());
        database.child("messages").child(chatId).push().setValue(params.get("message"));
        database.child("learner").child(learnerId).child("activePrivateChat").setValue(chatId);
        chat.addProperty("id", chatId);
        return new Reply(200, chat);
    }

    /** The live chat server's configuration in the app-config database's seed (its one app id). */
    private static JsonObject liveChatConfiguration() {
        try (Reader reader = Files.newBufferedReader(Paths.get("stubs/firebase/app-config.firebaseio.example.json"))) {
            JsonObject apps = JsonParser.parseReader(reader).getAsJsonObject();
            return apps.getAsJsonObject(apps.keySet().iterator().next()).getAsJsonObject("production")
                    .getAsJsonObject("liveChatServerConfiguration").getAsJsonObject("live");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The OTP last sent to the number (digits, calling code first) and not used yet, or null. */
    public static synchronized String lastOtp(String contactNo) {
        return OTPS.get(contactNo.replaceAll("\\D", ""));
    }

    /** The user kept here with the number (compared by its digits, calling code first), or null. */
    static JsonObject userWithNumber(String contactNo) {
        String digits = contactNo.replaceAll("\\D", "");
        for (JsonObject user : USERS.values()) {
            if (user.get("contactNo").getAsString().replaceAll("\\D", "").equals(digits)) {
                return user;
            }
        }
        return null;
    }

    /**
     * Whether the number may sign in to the app: 400 not a number, 404 no such user, 409 a user of
     * another app (a user's appId, when given), 403 a blocked user (with the user name), else 200.
     */
    private static Reply verifyContactNumber(JsonObject params) {
        if (!params.get("contactNo").getAsString().matches("\\+?[0-9]{8,15}")) {
            return error(400, "not a mobile number");
        }
        JsonObject user = userWithNumber(params.get("contactNo").getAsString());
        if (user == null) {
            return error(404, "no such user");
        }
        if (user.has("appId") && !user.get("appId").getAsString().equals(params.get("appId").getAsString())) {
            JsonObject conflict = new JsonObject();
            conflict.addProperty("errorMessage", "This number signs in to another of our apps.");
            conflict.add("appDownloadURL", data.getAsJsonObject("appDownloadURLs").get(user.get("appId").getAsString()));
            return new Reply(409, conflict);
        }
        return user.has("blocked") && user.get("blocked").getAsBoolean() ? userName(403, user) : new Reply(200, "{}");
    }

    /** Makes a six-digit OTP for a user's number and "sends" it: printed, and kept for lastOtp. */
    private static synchronized Reply requestOtp(JsonObject params) {
        JsonObject user = userWithNumber(params.get("contactNo").getAsString());
        if (user == null) {
            return error(404, "no such user");
        }
        String otp = String.format("%06d", RANDOM.nextInt(1000000));
        OTPS.put(user.get("contactNo").getAsString(), otp);
        System.out.println("OTP for " + user.get("contactNo").getAsString() + ": " + otp);
        return new Reply(200, "{}");
    }

    /** Signs the user in with the OTP sent last (used once): 200 with the user's record, else 401. */
    private static synchronized Reply loginOtp(JsonObject params) {
        JsonObject user = userWithNumber(params.get("contactNo").getAsString());
        if (user == null || !params.get("otp").getAsString().equals(OTPS.get(user.get("contactNo").getAsString()))) {
            return error(401, "wrong OTP");
        }
        OTPS.remove(user.get("contactNo").getAsString());
        if (user.has("blocked") && user.get("blocked").getAsBoolean()) {
            return userName(403, user);
        }
        SESSIONS.add(user.get("userName").getAsString());
        return new Reply(200, user);
    }

    private static Reply userName(int code, JsonObject user) {
        JsonObject body = new JsonObject();
        body.add("userName", user.get("userName"));
        return new Reply(code, body);
    }

    static JsonObject catalogue(int catalogueId) {
        for (JsonElement element : data.getAsJsonArray("catalogues")) {
            if (element.getAsJsonObject().get("catalogueId").getAsInt() == catalogueId) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /** A copy of the user's profile as kept here, null for no such user. */
    public static synchronized JsonObject user(String userName) {
        return USERS.containsKey(userName) ? USERS.get(userName).deepCopy() : null;
    }

    /** Saves a user's name, country and number (EditProfileDetails); a number of another user is a conflict. */
    private static synchronized Reply updateUserProfile(JsonObject params, String rest) {
        JsonObject user = USERS.get(params.get("userName").getAsString());
        if (user == null) {
            return new Reply(404, "{}");
        }
        JsonElement contactNo = params.get("contactNo");
        JsonObject holder = userWithNumber(contactNo.getAsString());
        if (holder != null && holder != user) {
            return new Reply(409, "{}");
        }
        user.add("userFullName", params.get("fullName"));
        user.add("contactNo", contactNo);
        user.add("countryCode", params.get("countryISOCode"));
        return new Reply(200, user);
    }

    /** Records whether the user's picture is in storage (1) or was removed (0). */
    private static synchronized Reply updateUserProfilePic(JsonObject params, String rest) {
        JsonObject user = USERS.get(params.get("userName").getAsString());
        if (user == null) {
            return new Reply(404, "{}");
        }
        user.addProperty("isProfilePicUploaded", params.get("isProfilePicUploaded").getAsInt());
        return new Reply(200, user);
    }
}
