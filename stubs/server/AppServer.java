// Stand-in for the app's server: an HTTPS server on localhost (JDK HttpsServer) that answers the
// app's "app/..." calls, the upload at "bupload/<UserID>", download URLs ("files/...") and
// archive pages ("pages/..."). The work itself is done by Store.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AppServer {
    /** Key store path: this system property, else stubs/localhost.p12 under the working dir. */
    public static final String KEYSTORE_PROPERTY = "server.keystore";
    private static final char[] PASSWORD = "changeit".toCharArray();

    public final Store store;
    public final int port;
    public final Path dataDir;
    private final HttpsServer http;
    private final ExecutorService pool;

    private AppServer(HttpsServer http, ExecutorService pool, Store store, Path dataDir) {
        this.http = http;
        this.pool = pool;
        this.store = store;
        this.dataDir = dataDir;
        this.port = http.getAddress().getPort();
    }

    /** Starts on 127.0.0.1:port (0 picks a free port); dataDir null makes a temp dir. */
    public static AppServer start(int port, Path dataDir) throws Exception {
        if (dataDir == null) {
            dataDir = Files.createTempDirectory("appserver");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty(KEYSTORE_PROPERTY, "stubs/localhost.p12"))) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE"); // the JDK's own TLS, whatever providers a test adds
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "appserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        Store store = new Store(dataDir, "https://localhost:" + http.getAddress().getPort() + "/");
        AppServer server = new AppServer(http, pool, store, dataDir);
        http.createContext("/", server::handle);
        http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Runs on port 8443 (or args[0]), with data under args[1] or a temp dir. */
    public static void main(String[] args) throws Exception {
        AppServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443,
                args.length > 1 ? Path.of(args[1]) : null);
        System.out.println("App server on https://localhost:" + s.port + "/ data " + s.dataDir);
    }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/app/")) {
                Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
                form.putAll(parseForm(ex.getRequestURI().getRawQuery()));
                app(ex, path.substring(5), form);
            } else if (path.startsWith("/bupload/")) {
                upload(ex, path.substring(9), body);
            } else if (path.startsWith("/files/")) {
                String[] parts = path.substring(7).split("/");
                Store.Entry f = store.fileByToken(parts[0]);
                send(ex, f == null ? 404 : 200, f == null ? new byte[0] : store.bytes(f, true),
                        "application/octet-stream");
            } else if (path.startsWith("/pages/")) {
                String[] parts = path.substring(7).split("/");
                byte[] page = parts.length == 2 ? store.archivePage(parts[0], Integer.parseInt(parts[1])) : null;
                send(ex, page == null ? 404 : 200, page == null ? new byte[0] : page, "image/*");
            } else {
                send(ex, 404, new byte[0], "text/plain");
            }
        } catch (Exception e) {
            try {
                send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
            } catch (Exception ignored) {
                // the connection is gone
            }
        } finally {
            ex.close();
        }
    }

    private void app(HttpExchange ex, String name, Map<String, String> p) throws Exception {
        boolean gzip = "1".equals(p.get("gzip"));
        switch (name) {
            case "login":
                json(ex, gzip, p.containsKey("user") ? store.login(p.get("user"), p.get("pass")) : store.resume(p.get("sess")));
                return;
            case "registration":
                json(ex, gzip, store.register(p.get("user"), p.get("pass")));
                return;
            case "products":
                json(ex, gzip, store.products());
                return;
            case "checkpurchase":
                json(ex, gzip, store.checkPurchase(p.get("sess"), p.get("productId"), p.get("purchaseToken")));
                return;
            default:
                break;
        }
        Store.Account a = store.account(p.get("sess"));
        if (a == null) {
            text(ex, "0");
            return;
        }
        switch (name) {
            case "getfreekey":
                json(ex, gzip, Json.obj("Key", store.freeKey()));
                break;
            case "getdir": {
                Map<String, Object> r = "all".equals(p.get("searchIDdir"))
                        ? store.search(a, p.get("SearchId"))
                        : store.listing(a, p.get("IDDir"), toInt(p.get("CurrDirPage")), "1".equals(p.get("getAllFiles")));
                if (r == null) text(ex, "0");
                else json(ex, gzip, r);
                break;
            }
            case "addDir": {
                Map<String, Object> d = store.addDir(a, p.get("CurrDir"), p.get("newDir"));
                if (d == null) text(ex, "0");
                else json(ex, gzip, d);
                break;
            }
            case "rename": {
                String id = p.containsKey("IDDir") ? p.get("IDDir") : p.get("IDFile");
                json(ex, gzip, Json.obj("Renamed", store.rename(a, id, p.get("newName")) ? 1 : 0));
                break;
            }
            case "delete":
                text(ex, store.delete(a, p.get("IDFiles"), p.get("IDDirs")) ? "1" : "0");
                break;
            case "copy":
                text(ex, store.copy(a, p.get("CurrDir"), p.get("IDFiles")) ? "1" : "0");
                break;
            case "move":
                text(ex, store.move(a, p.get("CurrDir"), p.get("IDFiles")) ? "1" : "0");
                break;
            case "qrcode":
                text(ex, store.qrcode(a, p.get("qrcode"), p.get("IDFiles"), p.get("IDDirs"),
                        "1".equals(p.get("delete")), "1".equals(p.get("addAccess"))));
                break;
            case "download": {
                Store.Entry f = store.readableFile(a, p.get("IDFile"));
                if (f == null) text(ex, "0");
                else if ("1".equals(p.get("url"))) text(ex, store.fileUrl(f));
                else send(ex, 200, store.bytes(f, true), "application/octet-stream");
                break;
            }
            case "archive": {
                Store.Entry f = store.readableFile(a, p.get("IDFile"));
                if (f == null) text(ex, "0");
                else json(ex, gzip, Json.obj("Pages", store.archivePages(f)));
                break;
            }
            default:
                send(ex, 404, new byte[0], "text/plain");
        }
    }

    /** multipart/form-data with fields upl_sess, CurrDir and the file part "file". */
    private void upload(HttpExchange ex, String userId, byte[] body) throws Exception {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type == null ? "" : type);
        if (!m.find()) {
            text(ex, "0");
            return;
        }
        Map<String, String> fields = new HashMap<>();
        String fileName = null;
        byte[] fileData = null;
        byte[] delim = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break; // closing delimiter
            }
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > next) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int dataStart = headEnd + 4;
            int dataEnd = next - 2; // the CRLF before the delimiter
            byte[] data = Arrays.copyOfRange(body, dataStart, Math.max(dataStart, dataEnd));
            Matcher n = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head);
            Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (n.find()) {
                if (fn.find()) {
                    fileName = fn.group(1);
                    fileData = data;
                } else {
                    fields.put(n.group(1), new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
        boolean ok = fileData != null && store.upload(userId, fields.get("upl_sess"), fields.get("CurrDir"), fileName, fileData);
        text(ex, ok ? "1" : "0");
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) {
            return m;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** JSON, or "gzip|" + base64(gzip(JSON)) when the request carried gzip=1. */
    private static void json(HttpExchange ex, boolean gzip, Object value) throws Exception {
        byte[] raw = Json.write(value).getBytes(StandardCharsets.UTF_8);
        if (gzip) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
                gz.write(raw);
            }
            raw = ("gzip|" + Base64.getEncoder().encodeToString(bos.toByteArray())).getBytes(StandardCharsets.US_ASCII);
        }
        send(ex, 200, raw, "application/json; charset=utf-8");
    }

    private static void text(HttpExchange ex, String s) throws Exception {
        send(ex, 200, s.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
    }

    private static void send(HttpExchange ex, int status, byte[] body, String type) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
