/*
 * Stand-in for the phone-shield key server (the maker's server, which is not to be had): a small
 * HTTPS server on loopback that does the real work the SDK's requests need. Its TLS key is the
 * key whose public half the SDK ships as its server key (res/values/config.xml). It does not ship
 * with the library.
 *
 * Run: KeyServer [port [company stamp password]]   (defaults 8443 and 123456)
 * Admin: POST /admin/event {"keyId":..,"type":..[,"ttl":ms][,"signContent":..][,"showContent":..]}
 * answers the eventData a user would scan and the short eventId.
 */
package keyserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class KeyServer {
    public static final int OK = 810000;
    /** The secret the SDK decrypts scanned event data with (KeySdkClient.loadServerPublicKey). */
    static final String SCAN_SECRET = "<SCAN_SECRET>";
    private static final char[] STORE_PASSWORD = "keyserver".toCharArray();

    static class Event {
        String id, keyId, signContent, showContent;
        int type;
        long expDate;
        boolean used;
    }

    static class Account {
        PublicKey key;
        int lockType;
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Event> events = new ConcurrentHashMap<>();
    private final Map<String, String[]> images = new ConcurrentHashMap<>();
    /** eventId -> the signValue issued for a change (type 7) or update (type 9) sign. */
    private final Map<String, String> issued = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final String stampPassword;
    private final PrivateKey serverKey;
    private final HttpsServer server;

    public KeyServer(int port, String stampPassword) throws Exception {
        this.stampPassword = stampPassword;
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = KeyServer.class.getResourceAsStream("server.p12")) {
            store.load(in, STORE_PASSWORD);
        }
        serverKey = (PrivateKey) store.getKey("keyserver", STORE_PASSWORD);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, STORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws Exception {
        KeyServer keyServer = new KeyServer(args.length > 0 ? Integer.parseInt(args[0]) : 8443,
                args.length > 1 ? args[1] : "123456");
        keyServer.start();
        System.out.println("key server on https://127.0.0.1:" + keyServer.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Makes an event for the key; answers {"eventId": the short id, "eventData": what the user
     * scans, Base64 of the id encrypted with the scan secret}.
     */
    public JsonObject newEvent(String keyId, int type, long ttl, String signContent, String showContent) throws Exception {
        Event event = new Event();
        do {
            event.id = String.valueOf(10000000 + random.nextInt(90000000));
        } while (events.containsKey(event.id));
        event.keyId = keyId;
        event.type = type;
        event.expDate = System.currentTimeMillis() + ttl;
        event.signContent = signContent != null ? signContent : "event " + event.id + " type " + type + " " + token();
        event.showContent = showContent != null ? showContent : "请确认业务 " + event.id;
        events.put(event.id, event);
        JsonObject out = new JsonObject();
        out.addProperty("eventId", event.id);
        out.addProperty("eventData", b64(gcmEncrypt(event.id.getBytes(StandardCharsets.UTF_8))));
        return out;
    }

    private void handle(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        JsonObject reply = new JsonObject();
        int code;
        try {
            JsonObject data = new JsonObject();
            if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/sdk/user/image/")) {
                code = getImage(path.substring("/sdk/user/image/".length()), data);
            } else {
                JsonObject req;
                try (InputStream in = exchange.getRequestBody()) {
                    req = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                }
                code = route(path, req, data);
            }
            reply.add("data", data);
        } catch (Exception e) {
            e.printStackTrace();
            code = 811011;
        }
        reply.addProperty("errorCode", code);
        System.out.println(exchange.getRequestMethod() + " " + path + " -> " + code);
        try {
            byte[] body = new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int route(String path, JsonObject req, JsonObject data) throws Exception {
        String keyId = str(req, "keyId");
        if (path.equals("/admin/event")) {
            JsonObject made = newEvent(keyId, req.get("type").getAsInt(),
                    req.has("ttl") ? req.get("ttl").getAsLong() : 300000, str(req, "signContent"), str(req, "showContent"));
            made.entrySet().forEach(e -> data.add(e.getKey(), e.getValue()));
            return OK;
        }
        if (keyId == null) {
            return 811014;
        }
        Account account = accounts.get(keyId);
        if (path.equals("/sdk/key/activation")) {
            if (account != null) {
                return 811016;
            }
            account = new Account();
            account.key = publicKey(str(req, "phonePubKey"));
            accounts.put(keyId, account);
            data.addProperty("keyId", keyId);
            return OK;
        }
        if (account == null) {
            return 811017;
        }
        switch (path) {
            case "/sdk/user/content":
                return content(keyId, str(req, "eventId"), data);
            case "/sdk/user/sign":
            case "/sdk/company/sign":
                return sign(path.startsWith("/sdk/company"), account, req, data);
            case "/sdk/key/reset":
            case "/sdk/key/fast/reset": {
                Event event = openEvent(keyId, str(req, "eventId"));
                if (event == null || event.type != (path.contains("fast") ? 10 : 4)) {
                    return 811018;
                }
                event.used = true;
                return replaceKey(account, req, data);
            }
            case "/sdk/key/change":
            case "/sdk/key/update": {
                String eventId = str(req, "eventId");
                Event event = events.get(eventId == null ? "" : eventId);
                String given = str(req, path.endsWith("change") ? "signValueChange" : "signValueUpdate");
                if (event == null || !keyId.equals(event.keyId) || given == null || !given.equals(issued.get(eventId))) {
                    return 811033;
                }
                issued.remove(eventId);
                return replaceKey(account, req, data);
            }
            case "/sdk/key/lock":
                account.lockType = req.get("type").getAsInt();
                return OK;
            case "/sdk/user/image": {
                String image = str(req, "signImg");
                String hash = str(req, "signImgHash");
                if (image == null || hash == null || !hash.equals(imageHash(Base64.getDecoder().decode(image)))) {
                    return 811014;
                }
                images.put(keyId, new String[]{image, hash});
                return OK;
            }
            default:
                return 811011;
        }
    }

    private int content(String keyId, String eventId, JsonObject data) throws Exception {
        Event event = openEvent(keyId, eventId);
        if (event == null) {
            return 811018;
        }
        String expDate = String.valueOf(event.expDate);
        String signData = event.id + "|" + event.type + "|" + event.signContent + "|" + event.showContent + "|" + expDate;
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(serverKey);
        signature.update(signData.getBytes());
        data.addProperty("eventId", event.id);
        data.addProperty("type", event.type);
        data.addProperty("signContent", event.signContent);
        data.addProperty("showContent", event.showContent);
        data.addProperty("expDate", expDate);
        data.addProperty("sign", b64(signature.sign()));
        return OK;
    }

    /**
     * Checks signValue with the account's key over what the SDK signs for the event's type:
     * the sign content; for a stamp (5, 8) the content AES-encrypted under the stored stamp image;
     * for a comment (6) the content followed by the drawn image.
     */
    private int sign(boolean company, Account account, JsonObject req, JsonObject data) throws Exception {
        Event event = openEvent(str(req, "keyId"), str(req, "eventId"));
        if (event == null || company != event.type > 20) {
            return 811018;
        }
        byte[] signed = event.signContent.getBytes();
        if (event.type == 5 || event.type == 8) {
            String[] image = images.get(event.keyId);
            if (image == null) {
                return 811019;
            }
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey(Base64.getDecoder().decode(image[0])));
            signed = cipher.doFinal(signed);
        } else if (event.type == 6) {
            byte[] image = Base64.getDecoder().decode(str(req, "signImg"));
            signed = Arrays.copyOf(signed, signed.length + image.length);
            System.arraycopy(image, 0, signed, event.signContent.getBytes().length, image.length);
        }
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initVerify(account.key);
        signature.update(signed);
        String signValue = str(req, "signValue");
        if (signValue == null || !signature.verify(Base64.getDecoder().decode(signValue))) {
            return 811028;
        }
        if (event.type >= 22 && !sha256Hex(stampPassword.getBytes(StandardCharsets.UTF_8)).equals(str(req, "stampPwd"))) {
            return 811021;
        }
        event.used = true;
        String value = token();
        if (event.type == 7 || event.type == 9) {
            issued.put(event.id, value);
        }
        JsonObject stamp = new JsonObject();
        stamp.addProperty("signValue", value);
        data.addProperty("accToken", token());
        data.addProperty("stampResult", b64(new Gson().toJson(stamp).getBytes(StandardCharsets.UTF_8)));
        return OK;
    }

    private int getImage(String keyId, JsonObject data) {
        String[] image = images.get(keyId);
        if (image == null) {
            return 811019;
        }
        data.addProperty("signImg", image[0]);
        data.addProperty("signImgHash", image[1]);
        return OK;
    }

    private int replaceKey(Account account, JsonObject req, JsonObject data) throws Exception {
        account.key = publicKey(str(req, "phonePubKey"));
        data.addProperty("keyId", str(req, "keyId"));
        return OK;
    }

    /** The unused event of that id made for that key, or null. */
    private Event openEvent(String keyId, String eventId) {
        Event event = eventId == null ? null : events.get(eventId);
        return event == null || event.used || !event.keyId.equals(keyId) ? null : event;
    }

    private static PublicKey publicKey(String base64) throws Exception {
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }

    /** The SDK's image hash: SHA-256 hex of the image bytes read as text. */
    private static String imageHash(byte[] image) throws Exception {
        return sha256Hex(new String(image).getBytes(StandardCharsets.UTF_8));
    }

    private byte[] gcmEncrypt(byte[] data) throws Exception {
        byte[] iv = new byte[12];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, aesKey(SCAN_SECRET.getBytes()), new GCMParameterSpec(128, iv));
        byte[] body = cipher.doFinal(data);
        byte[] out = Arrays.copyOf(iv, 12 + body.length);
        System.arraycopy(body, 0, out, 12, body.length);
        return out;
    }

    private static SecretKeySpec aesKey(byte[] secret) throws Exception {
        return new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(secret), 16), "AES");
    }

    private static String sha256Hex(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return b64(bytes);
    }

    private static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    private static String str(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }
}
