/*
 * Replacement for the gallery backend (stubs/, not the real server, which can't be had here): a small
 * HTTPS server on port 443 of this machine for api/adduser.php and api/addpic.php. It records the
 * users and each user's pictures that it is sent and answers 200 with what it recorded. stubs/hosts
 * points app-backend.example and api.photo-gallery.example here, stubs/backend.p12 holds its
 * certificate for both names, and the run trusts that certificate through stubs/truststore.p12.
 */
package gallery;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class GalleryBackend {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static HttpsServer sServer = null;
    /** Each user's id with the access token it was sent. */
    public static final Map<String, String> USERS = new ConcurrentHashMap<String, String>();
    /** Each user's id with the ids of its pictures, in the order they came. */
    public static final Map<String, List<String>> PICTURES = new ConcurrentHashMap<String, List<String>>();

    private GalleryBackend() {
    }

    /** Starts the server once; later calls find it running. */
    public static synchronized void start() throws Exception {
        if (sServer != null) {
            return;
        }
        KeyStore lKeys = KeyStore.getInstance("PKCS12");
        try (InputStream lIn = new FileInputStream("stubs/backend.p12")) {
            lKeys.load(lIn, PASSWORD);
        }
        KeyManagerFactory lKeyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        lKeyManagers.init(lKeys, PASSWORD);
        SSLContext lTls = SSLContext.getInstance("TLS");
        lTls.init(lKeyManagers.getKeyManagers(), null, null);
        sServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        sServer.setHttpsConfigurator(new HttpsConfigurator(lTls));
        sServer.createContext("/api/adduser.php", exchange -> {
            Map<String, String> lForm = readForm(exchange);
            USERS.put(lForm.get("id"), lForm.get("access_token"));
            answer(exchange, "user " + lForm.get("id") + " recorded");
        });
        sServer.createContext("/api/addpic.php", exchange -> {
            Map<String, String> lForm = readForm(exchange);
            List<String> lPictures = PICTURES.computeIfAbsent(lForm.get("id"), id -> new CopyOnWriteArrayList<String>());
            lPictures.add(lForm.get("pic"));
            answer(exchange, "picture " + lForm.get("pic") + " recorded for user " + lForm.get("id") + ", " + lPictures.size() + " in all");
        });
        sServer.start();
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> lForm = new HashMap<String, String>();
        String lBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String lPair : lBody.split("&")) {
            int lEquals = lPair.indexOf('=');
            if (lEquals > 0) {
                lForm.put(URLDecoder.decode(lPair.substring(0, lEquals), StandardCharsets.UTF_8),
                        URLDecoder.decode(lPair.substring(lEquals + 1), StandardCharsets.UTF_8));
            }
        }
        return lForm;
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] lBody = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, lBody.length);
        try (OutputStream lOut = exchange.getResponseBody()) {
            lOut.write(lBody);
        }
    }
}
