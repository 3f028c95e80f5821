/*
 * Stand-in for the vendor's provisioning and time server (https://mobile.vendor.example/ and
 * https://mobile.authvendor.example/), which can't be had here. It does the real work of each call
 * the app makes: it keeps the uploaded RSA public key under a new loading code, makes a random seed
 * for it and sends it RSA-OAEP encrypted, gives the token info, builds theme and provisioning zips,
 * and tells its own clock.
 *
 * Run from the project root (port 443 needs root; the app reaches it through stubs/server/hosts):
 *   java stubs/server/VendorServer.java [keystore] [port]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Runs an HTTPS server on the loopback address, with TLS keys taken from a PKCS12 keystore, and
 * serves four paths. The device path is a three-step exchange that shares two maps across
 * requests. "new" reads an RSA modulus and exponent from URL-safe base64, each with a length
 * prefix whose byte order is worked out from the data, and stores the key under a random
 * eight-digit code. "query" makes a 20-byte seed once per code and returns it RSA-OAEP encrypted.
 * "done" returns JSON token info, but only once that code has a seed. The "new" and "query"
 * replies start with "s" and the error replies start with "e". The theme and provision paths each
 * send a zip of config.json and a logo whose colour comes from a hash of the customer id, and a
 * blank id gives an "unknown customer" result. The time path returns the server clock in
 * milliseconds.
 */
public class VendorServer {
    private static final String TIME_URL = "https://mobile.authvendor.example/4/time";
    private static final SecureRandom random = new SecureRandom();
    private static final Map<String, PublicKey> devices = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> seeds = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        String keystore = args.length > 0 ? args[0] : "stubs/server/vendor.p12";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/5a/Default.aspx", VendorServer::device);
        server.createContext("/5d.tp/ThemeProvider.aspx", ex -> {
            Map<String, String> q = query(ex);
            String config = "{\"result\":\"success\",\"customerId\":\"" + q.get("CustomerID") + "\",\"gradient\":"
                    + gradient(q.get("CustomerID")) + "}";
            zip(ex, config, q.get("CustomerID"));
        });
        server.createContext("/5p/Provision.aspx", ex -> {
            String customerId = query(ex).get("customerId");
            String config = customerId == null || customerId.isEmpty()
                    ? "{\"result\":\"unknown customer\"}"
                    : "{\"result\":\"success\",\"customerId\":\"" + customerId + "\",\"key\":\"" + hex(randomBytes(20))
                    + "\",\"gradient\":" + gradient(customerId) + ",\"timeServers\":[\"" + TIME_URL + "\"]}";
            zip(ex, config, customerId);
        });
        server.createContext("/4/time", ex -> reply(ex, 200, "text/plain", String.valueOf(System.currentTimeMillis())));
        server.start();
        System.out.println("Vendor server stand-in listening on 127.0.0.1:" + port);
    }

    /** type=device: action new (upload the public key), query (the encrypted seed), done (token info). */
    private static void device(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        String action = String.valueOf(q.get("action"));
        String id = q.get("id");
        try {
            if (action.equals("new")) {
                byte[] data = Base64.getUrlDecoder().decode(q.get("data"));
                ByteBuffer block = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                if (block.getInt(0) > data.length || block.getInt(0) < 0) {
                    block.order(ByteOrder.BIG_ENDIAN);
                }
                int modLength = block.getInt(0), expLength = block.getInt(4);
                BigInteger modulus = new BigInteger(1, java.util.Arrays.copyOfRange(data, 8, 8 + modLength));
                BigInteger exponent = new BigInteger(1, java.util.Arrays.copyOfRange(data, 8 + modLength, 8 + modLength + expLength));
                String code = String.valueOf(10000000 + random.nextInt(90000000));
                devices.put(code, KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent)));
                reply(ex, 200, "text/plain", "s" + code);
            } else if (action.equals("query") && devices.containsKey(id)) {
                byte[] seed = seeds.computeIfAbsent(id, k -> randomBytes(20));
                Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
                rsa.init(Cipher.ENCRYPT_MODE, devices.get(id));
                reply(ex, 200, "text/plain", "s" + Base64.getUrlEncoder().withoutPadding().encodeToString(rsa.doFinal(seed)));
            } else if (action.equals("done") && seeds.containsKey(id)) {
                reply(ex, 200, "application/json", "{\"customerId\":\"C" + id + "\",\"tokenSerial\":\"T" + id
                        + "\",\"themeVersion\":\"1\",\"userName\":\"user" + id
                        + "\",\"passwordSettings\":\"{\\\"length\\\":4}\"}");
            } else {
                reply(ex, 404, "text/plain", "eunknown request");
            }
        } catch (Exception e) {
            reply(ex, 400, "text/plain", "e" + e);
        }
    }

    /**
     * A zip of config.json and a plain placeholder logo.png, content type exactly application/zip.
     * The entries are deflated as they stream out, so their sizes follow each entry's data.
     */
    private static void zip(HttpExchange ex, String config, String customerId) throws IOException {
        BufferedImage logo = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = logo.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 96, 96);
        g.setColor(new Color(colour(customerId)));
        g.fillOval(8, 8, 80, 80);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(logo, "png", png);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("config.json"));
            zip.write(config.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("logo.png"));
            png.writeTo(zip);
        }
        ex.getResponseHeaders().set("Content-Type", "application/zip");
        ex.sendResponseHeaders(200, bytes.size());
        try (OutputStream out = ex.getResponseBody()) {
            bytes.writeTo(out);
        }
    }

    private static String gradient(String customerId) {
        return "[\"#" + String.format("%06x", colour(customerId)) + "\",\"#0d47a1\"]";
    }

    private static int colour(String customerId) {
        return String.valueOf(customerId).hashCode() & 0x7f7f7f;
    }

    private static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return q;
    }

    private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
