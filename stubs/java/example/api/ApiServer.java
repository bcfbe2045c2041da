/*
 * Stand-in for the provider's API server (https://api.*.example/api/...), which cannot be had
 * here: a small working replacement on 127.0.0.1 that keeps accounts, API keys, feature settings
 * and notes in memory, and reads its locations and features from stubs/api-data.json.
 *
 * A subscription check stays in force: a new account has none, and no route or data file gives
 * one. Purchase verification is the store's, which cannot be had, so the gateway always refuses.
 * Only a test's own Java call of setPaidUntil stands for a paid subscription.
 */
package example.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}$");

    private final HttpServer server;
    private final JSONObject data;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accountsByEmail = new HashMap<>();
    private final Map<String, Account> accountsByKey = new HashMap<>();
    private int lastUserId = 1000;

    private static class Account {
        String userid;
        String email;
        String password;
        String affiliateRefId;
        long paidUntil;
        Map<String, String> keysByDevice = new HashMap<>();
        Map<String, String> features = new HashMap<>();
        List<JSONObject> notes = new ArrayList<>();
    }

    private static class Reply {
        final int status;
        final JSONObject body;

        Reply(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }

    /** Listens on 127.0.0.1 at the port (0 for any free one) with the given data file. */
    public ApiServer(int port, File dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** For tests only: the account's subscription runs until then (ms since the epoch). */
    public synchronized void setPaidUntil(String email, long until) {
        accountsByEmail.get(email).paidUntil = until;
    }

    /** For tests only: the notes the account has sent. */
    public synchronized List<JSONObject> notes(String email) {
        return new ArrayList<>(accountsByEmail.get(email).notes);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject in = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            synchronized (this) {
                reply = route(exchange, exchange.getRequestURI().getPath(), in);
            }
        } catch (JSONException e) {
            reply = fail(400, "Malformed request: " + e.getMessage(), null);
        } catch (Exception e) {
            reply = fail(500, "Server error: " + e, null);
        }
        byte[] out = reply.body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private Reply route(HttpExchange exchange, String path, JSONObject in) throws Exception {
        switch (path) {
            case "/api/account/register":
                return register(in);
            case "/api/session/login":
                return login(in);
            case "/api/session/ipcheck":
                return success(new JSONObject()
                        .put("ip", exchange.getRemoteAddress().getAddress().getHostAddress())
                        .put("isSecure", false));
            case "/api/account/gateway":
                return new Reply(200, new JSONObject().put("result", "fail")
                        .put("reason", "The purchase could not be verified with the store."));
            case "/api/locations":
            case "/api/session/get/profile":
            case "/api/session/connect":
            case "/api/session/features":
            case "/api/session/features/update":
            case "/api/account/delete":
            case "/api/account/notes/add":
                break;
            default:
                return fail(404, "Not found: " + path, null);
        }
        Account account = accountsByKey.get(exchange.getRequestHeaders().getFirst("X-Api-Key"));
        if (account == null) {
            return fail(401, "Invalid API key. Please log in again.", null);
        }
        switch (path) {
            case "/api/locations":
                return success(data.getJSONArray("countries"));
            case "/api/session/get/profile":
                // Accounts made here are personal ones, never business accounts.
                return success(new JSONObject().put("affiliate_ref_id", account.affiliateRefId).put("allowBusiness", 0));
            case "/api/session/connect":
                return connect(account, in);
            case "/api/session/features":
                return success(features(account));
            case "/api/session/features/update":
                return updateFeatures(account, in.getJSONObject("features"));
            case "/api/account/delete":
                accountsByEmail.remove(account.email);
                accountsByKey.values().removeIf(owner -> owner == account);
                return success(new JSONObject());
            default:
                if (in.optString("type").isEmpty() || !in.has("data")) {
                    return fail(400, "A note needs a type and data.", null);
                }
                account.notes.add(in);
                return success(new JSONObject());
        }
    }

    private Reply register(JSONObject in) throws JSONException {
        String email = in.optString("email");
        String token = in.optString("token");
        if (!EMAIL.matcher(email).matches()) {
            return fail(400, "Please enter a valid email address.", null);
        }
        if (token.isEmpty() || !token.equals(in.optString("token2"))) {
            return fail(400, "The passwords are empty or do not match.", null);
        }
        if (accountsByEmail.containsKey(email)) {
            return fail(409, "An account with this email address already exists.", null);
        }
        Account account = new Account();
        account.userid = String.valueOf(++lastUserId);
        account.email = email;
        account.password = token;
        account.affiliateRefId = new BigInteger(40, random).toString(36);
        JSONArray features = data.getJSONArray("features");
        for (int i = 0; i < features.length(); i++) {
            JSONObject feature = features.getJSONObject(i);
            account.features.put(feature.getString("shortname"), feature.getString("default_state"));
        }
        accountsByEmail.put(email, account);
        return success(new JSONObject().put("userid", account.userid));
    }

    private Reply login(JSONObject in) throws JSONException {
        Account account = accountsByEmail.get(in.optString("username"));
        if (account == null || !account.password.equals(in.optString("token"))) {
            return new Reply(200, new JSONObject().put("result", "fail").put("reason", "Wrong email address or password."));
        }
        if (!subscribed(account)) {
            return checkout(account);
        }
        String key = new BigInteger(128, random).toString(16);
        String oldKey = account.keysByDevice.put(in.optString("devicename"), key);
        accountsByKey.remove(oldKey);
        accountsByKey.put(key, account);
        // Accounts made here are personal ones, with streaming locations.
        return success(new JSONObject()
                .put("userApiKey", key)
                .put("bestCity", String.valueOf(data.getInt("bestCity")))
                .put("userid", account.userid)
                .put("disableStreaming", 0)
                .put("allowBusiness", 0));
    }

    private Reply connect(Account account, JSONObject in) throws Exception {
        JSONObject city = findCity(in.optInt("cityid"));
        String type = in.optString("type");
        if (city == null) {
            return fail(404, "This location does not exist.", null);
        }
        if (type.isEmpty() || !city.getJSONArray("types").toString().contains(JSONObject.quote(type))) {
            return fail(400, city.getString("name") + " offers no " + type + " servers.", null);
        }
        if (!subscribed(account)) {
            return checkout(account);
        }
        String host = city.getString("hostname");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256, random);
        KeyPair caKeys = generator.generateKeyPair();
        KeyPair userKeys = generator.generateKeyPair();
        X500Name ca = new X500Name("CN=" + host + " CA");
        String config = "client\ndev tun\nproto udp\nremote " + host + " 1194\n"
                + "<ca>\n" + pem("CERTIFICATE", certificate(ca, ca, caKeys.getPublic(), caKeys.getPrivate())) + "</ca>\n"
                + "<cert>\n" + pem("CERTIFICATE", certificate(ca, new X500Name("CN=" + account.userid),
                        userKeys.getPublic(), caKeys.getPrivate())) + "</cert>\n"
                + "<key>\n" + pem("PRIVATE KEY", userKeys.getPrivate().getEncoded()) + "</key>\n"
                + "verify-x509-name " + host + " name\n";
        return success(new JSONObject()
                .put("openvpn_config", config)
                .put("hostname", host)
                .put("username", account.email)
                .put("password", new BigInteger(96, random).toString(36))
                .put("hasPrivateRoutes", 0));
    }

    private byte[] certificate(X500Name issuer, X500Name subject, PublicKey key, PrivateKey signer) throws Exception {
        Date now = new Date();
        return new JcaX509v3CertificateBuilder(issuer, new BigInteger(64, random), now,
                new Date(now.getTime() + 24L * 3600 * 1000), subject, key)
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer)).getEncoded();
    }

    private static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n"
                + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }

    private JSONArray features(Account account) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray features = data.getJSONArray("features");
        for (int i = 0; i < features.length(); i++) {
            String shortname = features.getJSONObject(i).getString("shortname");
            list.put(new JSONObject()
                    .put("name", features.getJSONObject(i).getString("name"))
                    .put("shortname", shortname)
                    .put("default_state", account.features.get(shortname)));
        }
        return list;
    }

    private Reply updateFeatures(Account account, JSONObject changes) throws JSONException {
        for (Iterator<String> names = changes.keys(); names.hasNext(); ) {
            String name = names.next();
            String state = changes.getString(name);
            if (!account.features.containsKey(name) || !(state.equals("1") || state.equals("-1"))) {
                return fail(400, "Unknown feature or state: " + name + "=" + state, null);
            }
        }
        for (Iterator<String> names = changes.keys(); names.hasNext(); ) {
            String name = names.next();
            account.features.put(name, changes.getString(name));
        }
        return success(features(account));
    }

    private JSONObject findCity(int id) throws JSONException {
        JSONArray countries = data.getJSONArray("countries");
        for (int i = 0; i < countries.length(); i++) {
            JSONArray cities = countries.getJSONObject(i).getJSONArray("cities");
            for (int j = 0; j < cities.length(); j++) {
                if (cities.getJSONObject(j).getInt("id") == id) {
                    return cities.getJSONObject(j);
                }
            }
        }
        return null;
    }

    private static boolean subscribed(Account account) {
        return account.paidUntil > System.currentTimeMillis();
    }

    /** No running subscription: the app opens its purchase screen. */
    private static Reply checkout(Account account) throws JSONException {
        return fail(402, "A subscription is needed to continue.", new JSONObject()
                .put("showCheckout", "1")
                .put("userid", account.userid)
                .put("expired", account.paidUntil > 0 ? "1" : "0"));
    }

    private static Reply success(Object data) throws JSONException {
        return new Reply(200, new JSONObject().put("result", "success").put("data", data));
    }

    private static Reply fail(int status, String reason, JSONObject data) {
        try {
            return new Reply(status, new JSONObject().put("result", "fail").put("reason", reason).putOpt("data", data));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
