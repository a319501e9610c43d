// Stand-in for the school portal (portal.school.example) and the vendor's update server (admin.vendor.example),
// which can't be had here. It serves https on 127.0.0.1:443, which the test JVM reaches through its hosts file,
// with the certificate made at build time (the trust store given to the JVM):
// - the proxy login checks the signature e against the md5 of the salt, t, s and, when given, sid: 200 or 403;
// - the version checker answers with the versions and update URL of the settings file, read at each request;
// - any other path is served from the files folder, typed by the file's extension, or 404.
package com.fenrozo.vsa.schoolapp.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PortalServer {
    private static HttpsServer server;
    // the headers of the last request, for the tests to see what the app sent
    public static volatile Headers lastRequest;

    public static synchronized void start(Path files, Path settings) throws Exception {
        if (server != null) return;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try {
                handle(exchange, files, settings);
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            }
            exchange.close();
        });
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void handle(HttpExchange exchange, Path files, Path settings) throws Exception {
        Properties config = new Properties();
        try (InputStream in = Files.newInputStream(settings)) {
            config.load(in);
        }
        lastRequest = exchange.getRequestHeaders();
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/api/fenrozo/proxy_login_fenrozo_v2.php")) {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String signed = config.getProperty("salt") + query.get("t") + query.get("s") + query.getOrDefault("sid", "");
            boolean valid = md5(signed).equals(query.get("e"));
            send(exchange, valid ? 200 : 403, "text/plain", (valid ? "signed in " : "refused ") + query.get("s"));
        } else if (path.equals("/app_api/version-checker")) {
            JSONObject versions = new JSONObject();
            for (String key : new String[]{"android_minimum_required_version", "android_latest_version", "android_update_url"}) {
                versions.put(key, config.getProperty(key));
            }
            send(exchange, 200, "application/json", versions.toString());
        } else {
            Path file = files.resolve(path.substring(1)).normalize();
            if (!file.startsWith(files) || !Files.isRegularFile(file)) {
                send(exchange, 404, "text/plain", "not found: " + path);
                return;
            }
            String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
            exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
            exchange.sendResponseHeaders(200, Files.size(file));
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file, out);
            }
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    public static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
