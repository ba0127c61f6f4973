/*
 * STAND-IN for the organisation's auth server ("mfid"), which cannot be had here. A small JDK-only
 * HTTP(S) server that does the work of each endpoint the app calls: it reads its licences from
 * licences.tsv beside it, activates devices (keeping each device's key), decrypts and checks every
 * challenge and payload (RSA/ECB/PKCS1Padding and AES/CBC as crypto.AesCipher) and answers with
 * the strings the app handles. It can print each licence's activation QR and launch-code QR.
 *
 *   javac -d target/authserver stubs/authserver/AuthServer.java
 *   java -cp target/authserver authserver.AuthServer [--port 8080] [--https] [--host 127.0.0.1] [--print-qr]
 */
package authserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AuthServer {

    /** One line of licences.tsv. */
    public static final class Licence {
        public final String key, launchCode, user, appId, organisation, appName, domain, seed, timeStep, remindFlag;
        public final int daysLeft;
        /** The device it was activated for, and the private key that device sent. */
        volatile String device;
        volatile PrivateKey deviceKey;

        Licence(String[] f) {
            key = f[0]; launchCode = f[1]; user = f[2]; appId = f[3]; organisation = f[4]; appName = f[5];
            domain = f[6]; seed = f[7]; timeStep = f[8]; daysLeft = Integer.parseInt(f[9]); remindFlag = f[10];
        }

        /** The user's logon id, answered as "User" and sent back as "li". */
        public String logonId() {
            return user + "@" + domain;
        }
    }

    private final Map<String, Licence> licences = new LinkedHashMap<>();
    /** deviceId -> the last address it reported. */
    private final Map<String, String> addresses = new ConcurrentHashMap<>();
    /** Trusted networks and decisions, as "deviceId ssid" and "username appId decision ip". */
    public final List<String> trustedNetworks = new CopyOnWriteArrayList<>();
    public final List<String> decisions = new CopyOnWriteArrayList<>();
    private final KeyPair serverKeys;
    private HttpServer server;

    public AuthServer(Path licenceFile) throws IOException, GeneralSecurityException {
        for (String line : Files.readAllLines(licenceFile)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                Licence licence = new Licence(line.split("\t"));
                licences.put(licence.key, licence);
            }
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        serverKeys = generator.generateKeyPair();
    }

    public Licence licence(String key) {
        return licences.get(key);
    }

    /** Starts on 127.0.0.1 (0: a free port); with a key store, HTTPS. Returns the port. */
    public int start(int port, Path keyStore, char[] password) throws IOException, GeneralSecurityException {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
        if (keyStore == null) {
            server = HttpServer.create(address, 0);
        } else {
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(keyStore)) {
                store.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = https;
        }
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            Map<String, String> params = params(exchange);
            String path = exchange.getRequestURI().getPath();
            String action = path.substring(path.lastIndexOf('/') + 1);
            switch (action) {
                case "ip": answer = "{\"query\":\"" + exchange.getRemoteAddress().getAddress().getHostAddress() + "\"}"; break;
                case "requestSession_getPublicKey.action": answer = b64(serverKeys.getPublic().getEncoded()); break;
                case "otp_getGenericQrCode.action": answer = genericQrCode(params, exchange); break;
                case "requestSession_activatePushTokenNew.action": answer = form(activate(params)); break;
                case "requestSession_activatePushTokenGeneric.action": answer = form(activateGeneric(params)); break;
                case "requestSession_getAssociatedUser.action":
                case "requestSession_getAssociatedUserNew.action": answer = associatedUsers(params); break;
                case "requestSession_updateDeviceIp.action": answer = updateDeviceIp(params); break;
                case "requestSession_updateDeviceDecisionIp.action": answer = decision(params); break;
                default: answer = null;
            }
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            answer = "Decryption failed";
        }
        byte[] body = (answer == null ? "Not found" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // --- endpoints ---

    private String genericQrCode(Map<String, String> p, HttpExchange exchange) throws GeneralSecurityException {
        if (empty(p.get("challenge"))) return "Please enter challenge";
        String aesKey = deriveKey(rsaDecrypt(p.get("challenge"), serverKeys.getPrivate()));
        String launchCode = aesDecrypt(p.get("payload"), aesKey);
        for (Licence licence : licences.values()) {
            if (licence.launchCode.equals(launchCode)) {
                boolean https = exchange instanceof com.sun.net.httpserver.HttpsExchange;
                String qr = activationQr(licence, "127.0.0.1", server.getAddress().getPort(), https ? 1 : 0);
                return aesEncrypt("{\"status\":\"success\",\"data\":" + quote(qr) + "}", aesKey);
            }
        }
        return aesEncrypt("{\"status\":\"Invalid launch code\"}", aesKey);
    }

    /** The JSON answer of an activation, or the refusal. */
    private String activate(Map<String, String> p) throws GeneralSecurityException {
        Licence licence = licences.get(p.get("acti_code"));
        if (empty(p.get("acti_code")) || licence == null) return "Activation key field is invalid.";
        if (empty(p.get("deviceId"))) return "device id is empty";
        if (!licence.user.equals(p.get("username")) || !licence.appId.equals(p.get("appId")))
            return "User is not associated to license key";
        if (licence.device != null) return "License key is already used.";
        licence.deviceKey = privateKey(p.get("privateKey"));
        licence.device = p.get("deviceId");
        String password = b64(random(12));
        return "{\"User\":" + quote(licence.logonId()) + ",\"Password\":" + quote(password)
                + ",\"Status\":\"Success\",\"Device\":" + quote(licence.device) + "}";
    }

    private String activateGeneric(Map<String, String> p) throws GeneralSecurityException {
        if (empty(p.get("challenge"))) return "Please enter challenge";
        String aesKey = deriveKey(rsaDecrypt(p.get("challenge"), serverKeys.getPrivate()));
        Map<String, String> request = json(aesDecrypt(p.get("payload"), aesKey)).get(0);
        String answer = activate(request);
        return answer.startsWith("{") ? aesEncrypt(answer, aesKey) : answer;
    }

    private String associatedUsers(Map<String, String> p) throws GeneralSecurityException {
        if (empty(p.get("username"))) return "Please enter username";
        if (empty(p.get("appId"))) return "Please enter application Id";
        if (empty(p.get("deviceId"))) return "device id is empty";
        if (empty(p.get("challengeResponse"))) return "Please enter challenge";
        Licence account = activated(p.get("deviceId"), l -> l.user.equals(p.get("username")) && l.appId.equals(p.get("appId")));
        if (account == null) return registered(p.get("deviceId"));
        String aesKey = deriveKey(rsaDecrypt(p.get("challengeResponse"), account.deviceKey));
        StringBuilder seeds = new StringBuilder("[");
        for (Map<String, String> wanted : json(aesDecrypt(p.get("payload"), aesKey))) {
            for (Licence l : licences.values()) {
                if (p.get("deviceId").equals(l.device) && l.user.equals(wanted.get("username")) && l.appId.equals(wanted.get("appId"))) {
                    seeds.append(seeds.length() > 1 ? "," : "").append("{\"appId\":").append(quote(l.appId))
                            .append(",\"username\":").append(quote(l.user)).append(",\"deviceName\":").append(quote(l.device))
                            .append(",\"accountName\":").append(quote(l.organisation)).append(",\"hash\":").append(quote(sha256(l.seed)))
                            .append(",\"status\":1,\"activeFlag\":\"true\",\"attempts\":").append(l.daysLeft)
                            .append(",\"remindFlag\":").append(quote(l.remindFlag)).append("}");
                }
            }
        }
        if (seeds.length() == 1) return "User is not associated to PushToken";
        return aesEncrypt(seeds.append("]").toString(), aesKey);
    }

    /** success_1 when the address is new for the device, success_0 when it was already known. */
    private String updateDeviceIp(Map<String, String> p) throws GeneralSecurityException {
        if (empty(p.get("deviceId"))) return "device id is empty";
        if (empty(p.get("challengeResponse"))) return "Please enter challenge";
        Licence account = activated(p.get("deviceId"), l -> l.logonId().equals(p.get("li")));
        if (account == null) return registered(p.get("deviceId"));
        String aesKey = deriveKey(rsaDecrypt(p.get("challengeResponse"), account.deviceKey));
        Map<String, String> update = json(aesDecrypt(p.get("payload"), aesKey)).get(0);
        if (activated(p.get("deviceId"), l -> l.appId.equals(update.get("appId"))) == null) {
            return "User is not associated to PushToken";
        }
        String ip = update.getOrDefault("ip", "");
        if (!ip.matches("\\d{1,3}(\\.\\d{1,3}){3}")) return "error";
        if ("0".equals(update.get("bssidFlag"))) {
            trustedNetworks.add(p.get("deviceId") + " " + update.get("ssid"));
        }
        String previous = addresses.put(p.get("deviceId"), ip);
        return ip.equals(previous) ? "success_0" : "success_1";
    }

    private String decision(Map<String, String> p) throws GeneralSecurityException {
        if (empty(p.get("username"))) return "Please enter username";
        if (empty(p.get("appId"))) return "Please enter Application Name";
        if (empty(p.get("deviceId"))) return "device id is empty";
        if (empty(p.get("challengeResponse"))) return "Please enter challenge";
        Licence account = activated(p.get("deviceId"), l -> l.user.equals(p.get("username")) && l.appId.equals(p.get("appId")));
        if (account == null) return registered(p.get("deviceId"));
        String aesKey = deriveKey(rsaDecrypt(p.get("challengeResponse"), account.deviceKey));
        Map<String, String> decision = json(aesDecrypt(p.get("payload"), aesKey)).get(0);
        if (!List.of("accept", "deny", "prompt").contains(decision.get("decision"))) return "error";
        decisions.add(p.get("username") + " " + p.get("appId") + " " + decision.get("decision") + " " + decision.get("ip"));
        return "success";
    }

    /** The licence activated for this device that matches, or null. */
    private Licence activated(String device, Predicate<Licence> match) {
        return licences.values().stream().filter(l -> device.equals(l.device) && match.test(l)).findFirst().orElse(null);
    }

    /** The refusal when no activated licence matched. */
    private String registered(String device) {
        return activated(device, l -> true) == null ? "Device not registered" : "User is not associated to PushToken";
    }

    // --- QR codes ---

    /** The activation QR of a licence, for this server's address. */
    public static String activationQr(Licence l, String host, int port, int protocol) {
        String url = (protocol == 1 ? "https://" : "http://") + host + ":" + port + "/ip";
        String[][] data = {{"LicenseKey", l.key}, {"AuthIp", host}, {"AuthPort", "" + port}, {"PushIp", ""},
                {"PushPort", ""}, {"Protocol", "" + protocol}, {"Domain", l.domain + "_1"}, {"UserName", l.user},
                {"Organisation", l.organisation}, {"AppName", l.appName}, {"Device", "android"},
                {"TimeStep", l.timeStep}, {"Seed", l.seed}, {"AppId", l.appId}, {"IpLookupUrl", url}};
        StringBuilder xml = new StringBuilder("<otpauth><data>");
        for (String[] element : data) {
            xml.append('<').append(element[0]).append('>').append(element[1]).append("</").append(element[0]).append('>');
        }
        return xml.append("</data></otpauth>").toString();
    }

    /** The launch-code QR of a licence: the server asks this server for the activation QR. */
    public static String launchQr(Licence l, String host, int port, int protocol) {
        return "<launch><data><LaunchCode>" + l.launchCode + "</LaunchCode><ServerUrl>" + (protocol == 1 ? "https://" : "http://")
                + host + ":" + port + "</ServerUrl><Version>1</Version></data></launch>";
    }

    // --- crypto, as the app's crypto.AesCipher and RsaCipher ---

    static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    static byte[] random(int n) {
        byte[] bytes = new byte[n];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    static String sha256(String text) throws GeneralSecurityException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    static String deriveKey(String secret) throws GeneralSecurityException {
        return sha256(secret).substring(0, 32);
    }

    static String rsaDecrypt(String text, PrivateKey key) throws GeneralSecurityException {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, key);
        return new String(rsa.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    static PrivateKey privateKey(String base64) throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }

    static String aesEncrypt(String text, String key) throws GeneralSecurityException {
        byte[] iv = random(16);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
        byte[] encrypted = aes.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[16 + encrypted.length];
        System.arraycopy(iv, 0, out, 0, 16);
        System.arraycopy(encrypted, 0, out, 16, encrypted.length);
        return b64(out);
    }

    static String aesDecrypt(String text, String key) throws GeneralSecurityException {
        byte[] in = Base64.getDecoder().decode(text);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(in, 0, 16));
        return new String(aes.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
    }

    // --- requests and answers ---

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    /** Query string and form body together. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String form(String answer) {
        return URLEncoder.encode(answer, StandardCharsets.UTF_8);
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static final Pattern OBJECT = Pattern.compile("\\{([^{}]*)\\}");
    // possessive: a long string would otherwise overflow the stack, one frame per character
    private static final Pattern MEMBER = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*+)\"|[^,}\\s]+)");

    /** The flat objects of a JSON object or array, their values as text. */
    static List<Map<String, String>> json(String text) {
        List<Map<String, String>> objects = new ArrayList<>();
        Matcher object = OBJECT.matcher(text);
        while (object.find()) {
            Map<String, String> members = new LinkedHashMap<>();
            Matcher member = MEMBER.matcher(object.group(1));
            while (member.find()) {
                String value = member.group(3) != null ? member.group(3) : member.group(2);
                members.put(member.group(1), value.replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\"));
            }
            objects.add(members);
        }
        if (objects.isEmpty()) throw new IllegalArgumentException("no JSON object");
        return objects;
    }

    public static void main(String[] args) throws Exception {
        Path dir = Paths.get("stubs", "authserver");
        int port = 8080;
        boolean https = false, printQr = false;
        String host = "127.0.0.1";
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--https": https = true; break;
                case "--host": host = args[++i]; break;
                case "--print-qr": printQr = true; break;
                default: throw new IllegalArgumentException(args[i]);
            }
        }
        AuthServer server = new AuthServer(dir.resolve("licences.tsv"));
        port = server.start(port, https ? dir.resolve("server.p12") : null, "changeit".toCharArray());
        System.out.println("auth server stand-in on " + (https ? "https" : "http") + "://127.0.0.1:" + port);
        if (printQr) {
            for (Licence licence : server.licences.values()) {
                System.out.println(activationQr(licence, host, port, https ? 1 : 0));
                System.out.println(launchQr(licence, host, port, https ? 1 : 0));
            }
        }
    }
}
