/*
 * STAND-IN, not part of the app: a small replacement for the two servers the app calls and that
 * cannot be reached here, ntfy.sh (NtfyClient) and the update server https://updates.example/
 * (Guncelleme). One HTTPS server on 127.0.0.1:443 answers both names, told apart by the Host
 * header. The test JVM reaches it through settings alone (pom.xml: -Djdk.net.hosts.file maps the
 * names to 127.0.0.1, and javax.net.ssl.trustStore holds the key pair it serves with).
 *
 * ntfy.sh: POST or PUT /<topic> publishes the body as a message (Title header: its title) and
 * answers the new event; GET /<topic>/json?since=<unix seconds> answers newline-delimited JSON
 * events of the messages published at or after that time, then keeps the stream open and sends
 * each new message as it is published.
 * updates.example: files from the folder given to start; "/" is index.html, the query string is
 * ignored, a missing file is 404. It signs nothing: nobody here holds the private key of
 * Kripto's embedded public key.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class StandInServer {

    private static StandInServer running;

    private volatile File updates;
    /** Published events of each topic, oldest first. */
    private final Map<String, List<JSONObject>> topics = new HashMap<>();

    private StandInServer(File updates) { this.updates = updates; }

    /** Starts the server once per JVM; a later call points the update server at another folder. */
    public static synchronized StandInServer start(File updates) throws Exception {
        if (running != null) { running.updates = updates; return running; }
        StandInServer s = new StandInServer(updates);
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer http = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // Streams stay open, so every exchange gets a thread of its own.
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", ex -> {
            try {
                String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).split(":")[0];
                if (host.equals("ntfy.sh")) s.ntfy(ex); else s.file(ex);
            } catch (Exception e) {
                // The client went away mid-answer.
            } finally {
                ex.close();
            }
        });
        http.start();
        running = s;
        return s;
    }

    private void file(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        File f = new File(updates, path.equals("/") ? "index.html" : path.substring(1));
        if (path.contains("..") || !f.isFile()) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        byte[] body = Files.readAllBytes(f.toPath());
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
    }

    private void ntfy(HttpExchange ex) throws Exception {
        String[] parts = ex.getRequestURI().getPath().substring(1).split("/");
        String topic = parts[0];
        String method = ex.getRequestMethod();
        if ((method.equals("POST") || method.equals("PUT")) && parts.length == 1) {
            publish(ex, topic);
        } else if (method.equals("GET") && parts.length == 2 && parts[1].equals("json")) {
            subscribe(ex, topic);
        } else {
            ex.sendResponseHeaders(404, -1);
        }
    }

    private void publish(HttpExchange ex, String topic) throws Exception {
        JSONObject ev = new JSONObject();
        ev.put("id", UUID.randomUUID().toString().replace("-", "").substring(0, 12));
        ev.put("time", System.currentTimeMillis() / 1000L);
        ev.put("event", "message");
        ev.put("topic", topic);
        String title = ex.getRequestHeaders().getFirst("Title");
        // Header bytes are UTF-8, as ntfy reads them.
        if (title != null) ev.put("title", new String(title.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        ev.put("message", new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        synchronized (topics) {
            topics.computeIfAbsent(topic, k -> new ArrayList<>()).add(ev);
            topics.notifyAll();
        }
        byte[] body = (ev + "\n").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
    }

    private void subscribe(HttpExchange ex, String topic) throws Exception {
        long since = Long.MAX_VALUE;
        String query = ex.getRequestURI().getQuery();
        if (query != null) for (String kv : query.split("&")) {
            if (kv.startsWith("since=")) since = Long.parseLong(kv.substring(6));
        }
        ex.getResponseHeaders().set("Content-Type", "application/x-ndjson");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        String lines = "{\"event\":\"open\",\"topic\":" + JSONObject.quote(topic) + "}\n";
        int sent;
        synchronized (topics) {
            List<JSONObject> all = topics.computeIfAbsent(topic, k -> new ArrayList<>());
            // What was published before the stream opened counts only from since on.
            for (JSONObject ev : all) if (ev.getLong("time") >= since) lines += ev + "\n";
            sent = all.size();
        }
        while (true) {
            out.write(lines.getBytes(StandardCharsets.UTF_8));
            out.flush();
            // A keepalive line when nothing came shows whether the client is still there. It comes
            // every second (ntfy's keepalive-interval setting), as a client's disconnect waits for
            // its reader to get a line.
            lines = "{\"event\":\"keepalive\"}\n";
            synchronized (topics) {
                List<JSONObject> all = topics.get(topic);
                if (sent == all.size()) topics.wait(1000);
                if (sent < all.size()) lines = "";
                for (; sent < all.size(); sent++) lines += all.get(sent) + "\n";
            }
        }
    }
}
