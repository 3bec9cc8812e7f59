// Stand-in (stubs/) for the GetNIM servers, which can't be had here: one in-memory HTTP server on
// 127.0.0.1 for the API and the rewards API (both under /v1.2.5/), the rewards module's /settings,
// the price stats path and the store page. It does the real work: accounts with passwords, access
// and rewards tokens, balances in lunas, a history for both sides of each send, verification and
// reset codes (printed on its output, as an email would carry them), sweepstakes tickets and
// drawings, prize and ad rewards with cooldowns. Prices, the store version, the selector, the
// signatures and the amounts are data it is started with (stubs/server-data.json).
//   java -cp ... stubs.GetNimServer PORT [DATA_FILE]
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GetNimServer {
    private static final String API = "/v1.2.5/";
    /** A code sent by email is dropped after this many wrong tries, so the next try gets 1012. */
    private static final int CODE_TRIES = 3;

    private final JsonObject mData;
    private final HttpServer mHttp;
    private final SecureRandom mRandom = new SecureRandom();
    private final Gson mGson = new Gson();

    private final Map<String, Account> mAccounts = new LinkedHashMap<>();
    private final Map<String, String> mLastMail = new HashMap<>();
    private int mNextId = 1001;
    private long mPrize;
    private long mDrawingStart;
    private long mDrawingTimestamp;

    private static class Account {
        String id, email, password, token, rewardsToken, verifyCode, resetCode;
        int verifyTries, resetTries;
        long createdAt, balance, tickets, nextTicket;
        boolean verified;
        final Map<Integer, Long> nextReward = new HashMap<>();
        final List<Map<String, Object>> history = new ArrayList<>();
    }

    /** An answer with an HTTP status. */
    private static class Reply extends Exception {
        final int status;
        final Object body;

        Reply(int status, Object body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    public GetNimServer(int port, JsonObject data) throws IOException {
        mData = data;
        mPrize = data.get("basePrize").getAsLong();
        mDrawingStart = System.currentTimeMillis();
        mDrawingTimestamp = mDrawingStart + data.get("drawingTime").getAsLong();
        mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mHttp.createContext("/", this::handle);
    }

    public static JsonObject readData(String path) throws IOException {
        return new JsonParser().parse(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public static void main(String[] args) throws IOException {
        GetNimServer server = new GetNimServer(Integer.parseInt(args[0]), readData(args.length > 1 ? args[1] : "stubs/server-data.json"));
        server.start();
        System.out.println("GetNIM server stand-in on " + server.getUrl());
    }

    public void start() {
        mHttp.start();
    }

    public void stop() {
        mHttp.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mHttp.getAddress().getPort();
    }

    /** The text of the last email sent to this address, or null. */
    public synchronized String lastMail(String email) {
        return mLastMail.get(email);
    }

    private void mail(String email, String text) {
        mLastMail.put(email, text);
        System.out.println("[mail to " + email + "] " + text);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Object body;
        int status = 200;
        String type = "application/json";
        try {
            synchronized (this) {
                runDrawingIfDue();
                if (path.startsWith(API)) {
                    body = api(exchange, path.substring(API.length()).split("/"));
                    // The rewards API's email lookup answers in plain text.
                    type = body instanceof String ? "text/plain" : type;
                } else if (path.equals("/settings")) {
                    JsonObject settings = new JsonObject();
                    settings.add("versionSelector", mData.get("versionSelector"));
                    settings.add("signatures", mData.get("signatures"));
                    body = settings;
                } else if (path.equals(mData.get("statsPath").getAsString())) {
                    JsonObject stats = new JsonObject();
                    stats.add("price", mData.get("prices"));
                    body = stats;
                } else if (path.equals("/store/apps/details")) {
                    type = "text/html";
                    body = "<html><body><div itemprop=\"softwareVersion\">" + mData.get("storeVersion").getAsString()
                            + "</div></body></html>";
                } else {
                    throw new Reply(404, code("1015"));
                }
            }
        } catch (Reply reply) {
            status = reply.status;
            body = reply.body;
        } catch (RuntimeException e) {
            status = 400;
            body = code("1015");
        }
        byte[] bytes = (body instanceof String ? (String) body : mGson.toJson(body)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, Object> code(String code) {
        return code(code, null);
    }

    private static Map<String, Object> code(String code, Object data) {
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("code", code);
        if (data != null) {
            response.put("data", data);
        }
        return response;
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            String text = new String(out.toByteArray(), StandardCharsets.UTF_8);
            return text.isEmpty() ? new JsonObject() : new JsonParser().parse(text).getAsJsonObject();
        }
    }

    private static String string(JsonObject body, String name) {
        JsonElement value = body.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private Object api(HttpExchange exchange, String[] path) throws IOException, Reply {
        String method = exchange.getRequestMethod();
        JsonObject body = method.equals("GET") ? new JsonObject() : body(exchange);
        if (path[0].equals("authenticate") && method.equals("POST")) {
            return authenticate(exchange);
        }
        if (path[0].equals("users") && path.length == 1 && method.equals("POST")) {
            return register(string(body, "email"), string(body, "password"));
        }
        if (path[0].equals("users") && path.length == 2 && path[1].equals("password") && method.equals("POST")) {
            return resetPassword(body);
        }
        if (!path[0].equals("users") || path.length < 2) {
            throw new Reply(404, code("1015"));
        }
        String action = path.length > 2 ? path[2] : "";
        String header = exchange.getRequestHeaders().getFirst("x-access-token");
        Account account = mAccounts.get(path[1]);
        if (action.equals("reward")) {
            if (account == null || !account.rewardsToken.equals(header)) {
                throw new Reply(401, code("1004"));
            }
            return method.equals("GET") ? account.email : adReward(account, body.get("type").getAsInt());
        }
        if (account == null || !account.token.equals(header)) {
            throw new Reply(401, code("1004"));
        }
        switch (method + " " + action) {
            case "GET ":
                return profile(account);
            case "PUT ":
                checkPassword(account, string(body, "password"));
                account.password = require(string(body, "new_password"));
                return code("1000");
            case "PUT email":
                return changeEmail(account, string(body, "email"));
            case "POST remove":
                checkPassword(account, string(body, "password"));
                mAccounts.remove(account.id);
                return code("1016");
            case "POST verify":
                return verify(account, string(body, "token"));
            case "GET balance":
                return account.balance;
            case "GET transactions":
                return transactions(account, exchange.getRequestURI().getQuery());
            case "POST send":
                return send(account, body);
            case "GET sweepstakes":
                return sweepstakes(account);
            case "PUT prize":
                return prize(account, body.get("amount").getAsLong());
            default:
                throw new Reply(404, code("1015"));
        }
    }

    private static String require(String value) throws Reply {
        if (value == null || value.isEmpty()) {
            throw new Reply(400, code("1015"));
        }
        return value;
    }

    private static void checkPassword(Account account, String password) throws Reply {
        if (!account.password.equals(password)) {
            throw new Reply(403, code("1006"));
        }
    }

    private Account byEmail(String email) {
        for (Account account : mAccounts.values()) {
            if (account.email.equalsIgnoreCase(email)) {
                return account;
            }
        }
        return null;
    }

    private static String validEmail(String email) throws Reply {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Reply(400, code("1015"));
        }
        return email;
    }

    private String newCode() {
        return String.format("%06d", mRandom.nextInt(1000000));
    }

    private Object register(String email, String password) throws Reply {
        validEmail(email);
        require(password);
        if (byEmail(email) != null) {
            throw new Reply(409, code("1005"));
        }
        Account account = new Account();
        account.id = String.valueOf(mNextId++);
        account.email = email;
        account.password = password;
        account.createdAt = System.currentTimeMillis();
        account.token = UUID.randomUUID().toString();
        account.rewardsToken = UUID.randomUUID().toString();
        mAccounts.put(account.id, account);
        long bonus = mData.get("signUpBonus").getAsLong();
        if (bonus > 0) {
            credit(account, bonus, "Sign-up bonus");
        }
        return code("1001");
    }

    private Object authenticate(HttpExchange exchange) throws Reply {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String[] credentials = header == null || !header.startsWith("Basic ") ? new String[0]
                : new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        Account account = credentials.length == 2 ? byEmail(credentials[0]) : null;
        if (account == null || !account.password.equals(credentials[1])) {
            throw new Reply(401, code("1003"));
        }
        account.token = UUID.randomUUID().toString();
        account.rewardsToken = UUID.randomUUID().toString();
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("id", account.id);
        data.put("token", account.token);
        data.put("rewards_token", account.rewardsToken);
        return code("1000", data);
    }

    private static Object profile(Account account) {
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", account.id);
        user.put("email", account.email);
        user.put("created_at", String.valueOf(account.createdAt));
        user.put("verified", account.verified);
        return user;
    }

    private Object changeEmail(Account account, String email) throws Reply {
        validEmail(email);
        Account owner = byEmail(email);
        if (owner != null && owner != account) {
            throw new Reply(409, code("1005"));
        }
        if (!account.email.equalsIgnoreCase(email)) {
            account.verified = false;
            account.verifyCode = null;
        }
        account.email = email;
        return code("1000");
    }

    /** No code: emails one. With a code: checks it; a missing or used-up code gives 1012. */
    private Object verify(Account account, String token) throws Reply {
        if (account.verified) {
            throw new Reply(409, code("1010"));
        }
        if (token == null) {
            account.verifyCode = newCode();
            account.verifyTries = 0;
            mail(account.email, "Your verification code is " + account.verifyCode);
            return code("1008");
        }
        if (account.verifyCode == null) {
            throw new Reply(400, code("1012"));
        }
        if (!account.verifyCode.equals(token)) {
            if (++account.verifyTries >= CODE_TRIES) {
                account.verifyCode = null;
            }
            throw new Reply(400, code("1011"));
        }
        account.verifyCode = null;
        account.verified = true;
        return code("1009");
    }

    private Object resetPassword(JsonObject body) throws Reply {
        Account account = byEmail(validEmail(string(body, "email")));
        if (account == null) {
            throw new Reply(404, code("1007"));
        }
        String token = string(body, "token");
        if (token == null) {
            account.resetCode = newCode();
            account.resetTries = 0;
            mail(account.email, "Your password reset code is " + account.resetCode);
            return code("1013");
        }
        if (account.resetCode == null) {
            throw new Reply(400, code("1012"));
        }
        if (!account.resetCode.equals(token)) {
            if (++account.resetTries >= CODE_TRIES) {
                account.resetCode = null;
            }
            throw new Reply(400, code("1011"));
        }
        account.password = require(string(body, "password"));
        account.resetCode = null;
        account.token = UUID.randomUUID().toString();
        return code("1014");
    }

    private static void entry(Account account, String direction, String info, long amount) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("direction", direction);
        entry.put("info", info);
        entry.put("amount", amount);
        entry.put("created_at", String.valueOf(System.currentTimeMillis()));
        account.history.add(0, entry);
    }

    private static void credit(Account account, long amount, String info) {
        account.balance += amount;
        entry(account, "from", info, amount);
    }

    private static Object transactions(Account account, String query) {
        Map<String, String> options = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            options.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        int limit = Integer.parseInt(options.getOrDefault("limit", "15"));
        int from = (Integer.parseInt(options.getOrDefault("page", "1")) - 1) * limit;
        return account.history.subList(Math.min(from, account.history.size()), Math.min(from + limit, account.history.size()));
    }

    private Object send(Account account, JsonObject body) throws Reply {
        checkPassword(account, string(body, "password"));
        if (!account.verified) {
            throw new Reply(403, code("1024"));
        }
        long amount = body.get("amount").getAsLong();
        long minimum = mData.get("minimumSend").getAsLong();
        if (amount < minimum) {
            throw new Reply(400, code("2001", minimum));
        }
        if (amount > account.balance) {
            throw new Reply(400, code("2002", account.balance));
        }
        String type = string(body, "type");
        String recipient = require(string(body, "recipient"));
        Account receiver = null;
        if ("user".equals(type)) {
            receiver = byEmail(recipient);
            if (receiver == null || receiver == account) {
                throw new Reply(404, code("1017"));
            }
        } else if (!recipient.replaceAll("\\s+", "").toUpperCase().matches("NQ[0-9]{2}[0-9A-Z]{32}")) {
            throw new Reply(400, code("1018"));
        }
        account.balance -= amount;
        entry(account, "to", recipient, amount);
        if (receiver != null) {
            credit(receiver, amount, account.email);
        }
        // The transaction hash is the reply's code; the app links it in the explorer.
        return code(hash(account.id + recipient + amount + System.nanoTime()));
    }

    private static String hash(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object sweepstakes(Account account) {
        Map<String, String> sweepstakes = new LinkedHashMap<>();
        sweepstakes.put("tickets", String.valueOf(account.tickets));
        sweepstakes.put("prize", String.valueOf(mPrize));
        sweepstakes.put("ticket_timestamp", String.valueOf(account.nextTicket));
        sweepstakes.put("ticket_time", mData.get("ticketTime").getAsString());
        sweepstakes.put("drawing_timestamp", String.valueOf(mDrawingTimestamp));
        sweepstakes.put("drawing_time", mData.get("drawingTime").getAsString());
        sweepstakes.put("drawing_start", String.valueOf(mDrawingStart));
        return sweepstakes;
    }

    /** A watched video gives a ticket and adds its amount to the prize, once a ticket interval. */
    private Object prize(Account account, long amount) throws Reply {
        long now = System.currentTimeMillis();
        if (now < account.nextTicket) {
            throw new Reply(403, code("1002", String.valueOf(account.nextTicket)));
        }
        account.tickets++;
        account.nextTicket = now + mData.get("ticketTime").getAsLong();
        mPrize += amount;
        return code("2000", amount);
    }

    /** Pays the prize to a ticket holder, each ticket one chance, and starts the next drawing. */
    private void runDrawingIfDue() {
        long now = System.currentTimeMillis();
        if (now < mDrawingTimestamp) {
            return;
        }
        long total = 0;
        for (Account account : mAccounts.values()) {
            total += account.tickets;
        }
        if (total > 0) {
            long pick = (long) (mRandom.nextDouble() * total);
            for (Account account : mAccounts.values()) {
                pick -= account.tickets;
                if (pick < 0) {
                    credit(account, mPrize, "Sweepstakes prize");
                    mPrize = mData.get("basePrize").getAsLong();
                    break;
                }
            }
        }
        for (Account account : mAccounts.values()) {
            account.tickets = 0;
        }
        long drawingTime = mData.get("drawingTime").getAsLong();
        mDrawingStart = mDrawingTimestamp + (now - mDrawingTimestamp) / drawingTime * drawingTime;
        mDrawingTimestamp = mDrawingStart + drawingTime;
    }

    /** Ad rewards by type (0 AdMob banner, 1 AdMob interstitial, 2 A-Ads, 3 AppLovin banner, 4 AppLovin interstitial). */
    private Object adReward(Account account, int type) throws Reply {
        long now = System.currentTimeMillis();
        JsonObject reward = mData.getAsJsonObject("adRewards").getAsJsonObject(String.valueOf(type));
        // Banners share one cooldown and interstitials another.
        int kind = type == 1 || type == 4 ? 1 : 0;
        Long next = account.nextReward.get(kind);
        if (next != null && now < next) {
            throw new Reply(403, code("1002", String.valueOf(next)));
        }
        long amount = reward.get("amount").getAsLong();
        long cooldown = reward.get("cooldown").getAsLong();
        account.nextReward.put(kind, now + cooldown);
        credit(account, amount, "Ad reward");
        Map<String, String> data = new LinkedHashMap<>();
        data.put("amount", String.valueOf(amount));
        data.put("cooldown_time", String.valueOf(cooldown));
        return code("1000", data);
    }
}
