/*
 * Stand-in for the academy API at https://academy-api.example and for the plain file hosts the
 * app reads (updates.example, downloads.example, www.appcreator24.com): one HTTPS server on
 * 127.0.0.1:443, which stubs/hosts points those names at, with a self-signed certificate made at
 * start for them. trust() makes HttpsURLConnection accept it. Every POST is a signed envelope
 * {payload, public_key, signature}: the SHA256withRSA signature over "FC1\nPOST\n" + path + "\n" +
 * payload is checked with the key sent, the payload's timestamp must be within five minutes and its
 * nonce new, and its "body" is the request. start() also sends https through Android's own HTTP
 * stack, as on a phone, since the JDK's drops the body of a 401 answer that the app reads. /v1/login checks the accounts given at start and binds
 * each account to the first device key that signs in; /v1/access and /v1/logout take a token with
 * the key it was issued to. GET requests are answered from files/HOST/PATH.
 */
package mm.futurecode.stubs;

import com.android.okhttp.HttpsHandler;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;

public final class AcademyServer {
    static final String[] HOSTS = {"academy-api.example", "updates.example", "downloads.example", "www.appcreator24.com", "localhost"};
    /** The one server of this JVM; start() replaces it, since port 443 takes one. */
    private static AcademyServer running;

    private final Map<String, String> passwords;
    private final String telegramUrl;
    /** GET requests are answered from files/HOST/PATH. */
    public final File files;
    /** Account name to the Base64 device key it is bound to. */
    private final Map<String, String> boundKeys = new ConcurrentHashMap<>();
    /** Live token to {account, device key}. */
    private final Map<String, String[]> tokens = new ConcurrentHashMap<>();
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private final HttpsServer server;
    private final SSLContext trusting;

    private AcademyServer(Map<String, String> passwords, String telegramUrl, File files) throws Exception {
        this.passwords = passwords;
        this.telegramUrl = telegramUrl;
        this.files = files;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        GeneralName[] names = new GeneralName[HOSTS.length];
        for (int i = 0; i < HOSTS.length; i++) names[i] = new GeneralName(GeneralName.dNSName, HOSTS[i]);
        X500Name subject = new X500Name("CN=academy-api.example");
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject,
                BigInteger.valueOf(System.nanoTime()), new Date(System.currentTimeMillis() - 86_400_000L),
                new Date(System.currentTimeMillis() + 86_400_000L), subject, pair.getPublic())
                .addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names))
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        KeyStore identity = KeyStore.getInstance("PKCS12");
        identity.load(null, null);
        identity.setKeyEntry("server", pair.getPrivate(), new char[0], new Certificate[]{certificate});
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(identity, new char[0]);
        SSLContext serving = SSLContext.getInstance("TLS");
        serving.init(keys.getKeyManagers(), null, null);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("server", certificate);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        trusting = SSLContext.getInstance("TLS");
        trusting.init(null, trust.getTrustManagers(), null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serving));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server with the given accounts (name to password), Telegram link and GET folder. */
    public static synchronized AcademyServer start(Map<String, String> passwords, String telegramUrl, File files) throws Exception {
        if (running != null) running.server.stop(0);
        if (!Boolean.getBoolean("stub.androidHttp")) {
            URL.setURLStreamHandlerFactory(protocol -> protocol.equals("https") ? new HttpsHandler() : null);
            System.setProperty("stub.androidHttp", "true");
        }
        running = new AcademyServer(passwords, telegramUrl, files);
        running.trust();
        return running;
    }

    /** Makes HttpsURLConnection trust this server's certificate. */
    public void trust() { HttpsURLConnection.setDefaultSSLSocketFactory(trusting.getSocketFactory()); }

    public static synchronized void stop() {
        if (running != null) running.server.stop(0);
        running = null;
    }

    /** Whether the server still takes this token. */
    public boolean live(String token) { return tokens.containsKey(token); }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (exchange.getRequestMethod().equals("GET")) { serveFile(exchange); return; }
            JSONObject envelope = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath();
            String payload = envelope.getString("payload");
            String key = envelope.getString("public_key");
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key)));
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(publicKey);
            verifier.update(("FC1\nPOST\n" + path + "\n" + payload).getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(Base64.getDecoder().decode(envelope.getString("signature")))) { reply(exchange, 400, error("Signature မမှန်ပါ။")); return; }
            JSONObject signed = new JSONObject(payload);
            if (Math.abs(System.currentTimeMillis() / 1000 - signed.getLong("timestamp")) > 300) { reply(exchange, 400, error("ဖုန်းအချိန် မမှန်ပါ။")); return; }
            if (!nonces.add(signed.getString("nonce"))) { reply(exchange, 400, error("Request ထပ်နေပါသည်။")); return; }
            JSONObject body = signed.getJSONObject("body");
            switch (path) {
                case "/v1/login" -> {
                    String name = body.optString("name");
                    if (!body.optString("password").equals(passwords.get(name))) { reply(exchange, 401, error("အကောင့် သို့မဟုတ် စကားဝှက် မမှန်ပါ။")); return; }
                    if (!boundKeys.computeIfAbsent(name, first -> key).equals(key)) { reply(exchange, 403, error("ဒီအကောင့်ကို အခြားဖုန်းနဲ့ ချည်ထားပြီးပါပြီ။")); return; }
                    String token = UUID.randomUUID().toString();
                    tokens.put(token, new String[]{name, key});
                    reply(exchange, 200, new JSONObject().put("token", token).put("name", name));
                }
                case "/v1/access", "/v1/logout" -> {
                    String[] session = tokens.get(body.optString("token"));
                    if (session == null || !session[1].equals(key)) { reply(exchange, 401, error("ပြန်လည်အကောင့်ဝင်ပါ။")); return; }
                    if (path.equals("/v1/logout")) { tokens.remove(body.optString("token")); reply(exchange, 200, new JSONObject().put("ok", true)); }
                    else reply(exchange, 200, new JSONObject().put("telegram_url", telegramUrl));
                }
                default -> reply(exchange, 404, error("မရှိပါ။"));
            }
        } catch (Exception invalid) {
            reply(exchange, 400, error("Request မမှန်ပါ။"));
        } finally {
            exchange.close();
        }
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        File root = new File(files, host).getCanonicalFile();
        File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) { exchange.sendResponseHeaders(404, -1); return; }
        String name = file.getName();
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".json") ? "application/json"
                : name.endsWith(".html") ? "text/html" : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream");
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) { Files.copy(file.toPath(), out); }
    }

    private static JSONObject error(String message) { return new JSONObject(Map.of("error", message)); }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }
}
