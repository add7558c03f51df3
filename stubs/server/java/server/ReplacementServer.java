// Replacement for the app's server, which can't be had: it does the server's work on this machine.
// One HTTPS server on port 443 of the loopback address answers for every host name the app calls
// (the build's key store, -Dsintom.server.keystore, holds a certificate naming them all; the JVM's
// hosts file points them here). It routes on the path alone (docs/server-api.md §2) and lets Store
// answer. Tests call start() and use store() for what was posted and to change the data.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReplacementServer {

    // Names the thread that keeps a server running. A copy of this class from another class loader
    // (e.g. another Robolectric sandbox) finds it by name and interrupts it to take the port over.
    private static final String THREAD_NAME = "sintom-replacement-server";
    private static ReplacementServer running;

    private final Store store;
    private final HttpsServer https;
    private final ExecutorService pool;
    private final Thread keeper;

    /** Starts the server once (later calls return the running one); the store starts as the data file. */
    public static synchronized ReplacementServer start() {
        if (running != null && running.keeper.isAlive()) {
            return running;
        }
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (THREAD_NAME.equals(t.getName())) {
                t.interrupt();
                try {
                    t.join(5000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        try {
            running = new ReplacementServer();
        } catch (Exception e) {
            throw new IllegalStateException("replacement server did not start", e);
        }
        return running;
    }

    /** Stops the running server, if any. */
    public static synchronized void stop() {
        if (running != null) {
            running.keeper.interrupt();
            try {
                running.keeper.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            running = null;
        }
    }

    public Store store() {
        return store;
    }

    private ReplacementServer() throws Exception {
        store = new Store(new File(System.getProperty("sintom.server.data", "stubs/server/data.json")));
        String keyStorePath = System.getProperty("sintom.server.keystore");
        if (keyStorePath == null) {
            throw new IllegalStateException("system property sintom.server.keystore is not set");
        }
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        // Bound where the hosts file points the app's host names (a loopback address).
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("staging.service.example"), 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "sintom-replacement-server-request");
            t.setDaemon(true);
            return t;
        });
        https.setExecutor(pool);
        https.start();

        keeper = new Thread(() -> {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                https.stop(0);
                pool.shutdownNow();
            }
        }, THREAD_NAME);
        keeper.setDaemon(true);
        keeper.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Store.Reply reply;
        try {
            reply = store.handle(read(exchange));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                reply = Store.Reply.json(2, "");
            } catch (Exception e2) {
                reply = new Store.Reply(500, "text/plain", new byte[0]);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /** Reads path, Token header and body: form field data -> wrapper -> payload, multipart, or form fields. */
    private static Store.Request read(HttpExchange exchange) throws Exception {
        Store.Request r = new Store.Request();
        r.method = exchange.getRequestMethod();
        r.path = exchange.getRequestURI().getPath();
        r.token = exchange.getRequestHeaders().getFirst("Token");
        List<String> segments = new ArrayList<>();
        for (String s : r.path.split("/")) {
            if (!s.isEmpty()) {
                segments.add(s);
            }
        }
        int skip = !segments.isEmpty() && segments.get(0).equals("android") ? 1 : 0;
        r.endpoint = segments.size() > skip ? segments.get(skip) : "";
        if (r.endpoint.equals("trace.php")) {
            r.endpoint = "trace";
        }
        r.args = segments.size() > skip + 1 ? segments.subList(skip + 1, segments.size()) : new ArrayList<>();

        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (!r.method.equals("POST")) {
            r.payload = new JSONObject().put("path", r.path);
        } else if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
            readMultipart(r, body, contentType);
            r.payload = new JSONObject().put("file", r.fileName).put("size", r.fileBytes == null ? 0 : r.fileBytes.length);
        } else {
            JSONObject form = new JSONObject();
            for (String pair : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            // The app's JSON posts: data = {"compressed":false,"data":"<payload JSON text>"}.
            r.payload = form.has("data") ? new JSONObject(new JSONObject(form.getString("data")).getString("data")) : form;
        }
        return r;
    }

    /** The one part the app sends: its file name and bytes. */
    private static void readMultipart(Store.Request r, byte[] body, String contentType) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!m.find()) {
            return;
        }
        byte[] delimiter = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
        if (headerEnd < 0) {
            return;
        }
        String headers = new String(body, 0, headerEnd, StandardCharsets.UTF_8);
        Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
        int end = indexOf(body, delimiter, headerEnd + 4);
        if (name.find() && end >= 0) {
            r.fileName = new File(name.group(1)).getName();
            r.fileBytes = Arrays.copyOfRange(body, headerEnd + 4, end);
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
