// Stand-in for the app's backend server, which can't be had: an HTTP proxy target on 127.0.0.1 that
// answers every host the app names, plain HTTP and HTTPS (CONNECT, then TLS with a keytool certificate).
package server;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class StubServer {
    /** Every host name the app's code names; the certificate covers them all. */
    public static final String[] HOSTS = {"www.app.example", "api.example", "www.api.example",
            "www.eduapp.example", "app.eduapp.example", "res.eduapp.example", "www.app-server.example",
            "www.bookapp.example", "www.learning.example", "localhost"};
    private static final char[] PASS = "stubpass".toCharArray();
    private static SSLSocketFactory tls; // made once per JVM

    /** In-memory state, loaded anew from data/seed.json at each start. */
    public final Store store;
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private ServerSocket listener;
    private volatile boolean running = true;

    private StubServer() {
        store = Store.load();
        // ---- Endpoint areas: one register line per handler class ----
        UserApi.register(this);
        ShowApi.register(this);
        AnswerApi.register(this);
        QuestionApi.register(this);
        ReaderApi.register(this);
        BookApi.register(this);
        // ---- end of endpoint areas ----
    }

    /** Starts listening on 127.0.0.1:port (0 = a free port). */
    public static StubServer start(int port) {
        StubServer s = new StubServer();
        try {
            sslFactory();
            s.listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        } catch (Exception e) {
            throw new IllegalStateException("stub server cannot start", e);
        }
        Thread t = new Thread(s::acceptLoop, "stub-accept");
        t.setDaemon(true);
        t.start();
        return s;
    }

    public int port() { return listener.getLocalPort(); }

    public void stop() {
        running = false;
        try { listener.close(); } catch (IOException ignored) { }
        for (Socket c : open) try { c.close(); } catch (IOException ignored) { }
    }

    /** Points this JVM's http and https proxy settings at this server (and proxies localhost too). */
    public void useAsProxy() {
        for (String p : new String[]{"http", "https"}) {
            System.setProperty(p + ".proxyHost", "127.0.0.1");
            System.setProperty(p + ".proxyPort", String.valueOf(port()));
        }
        System.setProperty("http.nonProxyHosts", "");
    }

    /** Registers a handler for a path without leading slash or query, e.g. "applicationuser/v2/login". */
    public void route(String path, Handler h) { routes.put(path, h); }

    /** Lower-case hex MD5 of the UTF-8 bytes, as the app's signs. */
    public static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                b.append(String.format("%02x", x & 0xff));
            return b.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    public static void main(String[] a) throws InterruptedException {
        StubServer s = start(a.length > 0 ? Integer.parseInt(a[0]) : 8080);
        System.out.println("Stub server listening on 127.0.0.1:" + s.port());
        Thread.currentThread().join();
    }

    // ---- connections ----

    private void acceptLoop() {
        while (running) {
            try {
                Socket c = listener.accept();
                Thread w = new Thread(() -> connection(c), "stub-conn");
                w.setDaemon(true);
                w.start();
            } catch (IOException e) {
                if (!running) return;
            }
        }
    }

    private void connection(Socket s) {
        open.add(s);
        try (s) {
            BufferedInputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            String first = readLine(in);
            if (first != null && first.startsWith("CONNECT ")) {
                readHeaders(in);
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                // The client sends nothing before the 200, so no TLS bytes sit in the buffer here.
                SSLSocket ssl = (SSLSocket) sslFactory().createSocket(s, null, s.getPort(), true);
                ssl.setUseClientMode(false);
                open.add(ssl);
                try (ssl) {
                    exchange(new BufferedInputStream(ssl.getInputStream()),
                            new BufferedOutputStream(ssl.getOutputStream()), null, true);
                } finally { open.remove(ssl); }
            } else {
                exchange(in, out, first, false);
            }
        } catch (Exception e) {
            // the connection ended
        } finally {
            open.remove(s);
        }
    }

    private void exchange(InputStream in, OutputStream out, String first, boolean tlsOn) throws IOException {
        while (running) {
            String line = first != null ? first : readLine(in);
            first = null;
            if (line == null) return;
            if (line.isEmpty()) continue;
            String[] rl = line.split(" ");
            if (rl.length < 2) return;
            Map<String, String> h = readHeaders(in);
            if ("100-continue".equalsIgnoreCase(h.get("Expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            Request r = new Request(this, rl[0].toUpperCase(), rl[1], h, readBody(in, h), tlsOn);
            String conn = h.getOrDefault("Connection", "");
            boolean close = conn.equalsIgnoreCase("close")
                    || (rl.length > 2 && rl[2].equals("HTTP/1.0") && !conn.equalsIgnoreCase("keep-alive"));
            write(out, r, dispatch(r), close);
            if (close) return;
        }
    }

    private Response dispatch(Request r) {
        Handler h = routes.get(r.path);
        try {
            synchronized (store) { // one request at a time touches the state
                Response resp = h != null ? h.handle(r) : files(r);
                if (resp == null) throw new IllegalStateException("handler gave no response");
                return resp;
            }
        } catch (Exception e) {
            System.err.println("stub server: " + r.method + " " + r.path + " failed");
            e.printStackTrace();
            return Response.status(500);
        }
    }

    /** Paths with no handler: seed files and uploads by GET, uploads by PUT or POST. */
    private Response files(Request r) {
        if (r.method.equals("GET") || r.method.equals("HEAD")) {
            byte[] d = store.file(r.path);
            if (d != null) return Response.bytes(d, contentType(r.path));
        } else if (r.method.equals("PUT") || r.method.equals("POST")) {
            byte[] d = r.method.equals("PUT") ? r.body : r.firstFile();
            String ct = r.header("Content-Type") == null ? "" : r.header("Content-Type").toLowerCase();
            if (d == null && r.method.equals("POST") && r.body.length > 0 && (ct.startsWith("image/")
                    || ct.startsWith("audio/") || ct.startsWith("video/") || ct.startsWith("application/octet-stream")))
                d = r.body;
            if (d != null) {
                store.uploads.put(r.path, d);
                return Response.ok();
            }
        }
        System.err.println("stub server: no route for " + r.method + " " + r.path);
        return Response.status(404);
    }

    static String contentType(String path) {
        String p = path.toLowerCase();
        String ext = p.substring(p.lastIndexOf('.') + 1);
        switch (ext) {
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "mp3": return "audio/mpeg";
            case "amr": return "audio/amr";
            case "wav": return "audio/wav";
            case "mp4": return "video/mp4";
            case "zip": return "application/zip";
            case "json": return "application/json;charset=UTF-8";
            case "txt": return "text/plain;charset=UTF-8";
            case "html": case "htm": return "text/html;charset=UTF-8";
            case "xml": return "text/xml;charset=UTF-8";
            default: return "application/octet-stream";
        }
    }

    private void write(OutputStream out, Request r, Response resp, boolean close) throws IOException {
        int status = resp.status;
        byte[] body = resp.body;
        StringBuilder extra = new StringBuilder();
        if (resp.raw && status == 200) {
            extra.append("Accept-Ranges: bytes\r\n");
            String range = r.header("Range");
            if (range != null && range.trim().startsWith("bytes=") && !range.contains(",")) {
                String[] se = range.trim().substring(6).split("-", -1);
                long len = body.length, from, to;
                try {
                    if (se[0].isBlank()) { from = Math.max(0, len - Long.parseLong(se[1].trim())); to = len - 1; }
                    else { from = Long.parseLong(se[0].trim()); to = se[1].isBlank() ? len - 1 : Math.min(len - 1, Long.parseLong(se[1].trim())); }
                    if (from >= len || from > to) {
                        status = 416;
                        extra.append("Content-Range: bytes */").append(len).append("\r\n");
                        body = new byte[0];
                    } else {
                        status = 206;
                        extra.append("Content-Range: bytes ").append(from).append('-').append(to).append('/').append(len).append("\r\n");
                        body = Arrays.copyOfRange(body, (int) from, (int) to + 1);
                    }
                } catch (NumberFormatException ignored) { }
            }
        }
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(reason(status)).append("\r\n");
        if (resp.contentType != null) head.append("Content-Type: ").append(resp.contentType).append("\r\n");
        head.append("Content-Length: ").append(body.length).append("\r\n").append(extra);
        resp.headers.forEach((k, v) -> head.append(k).append(": ").append(v).append("\r\n"));
        head.append("Connection: ").append(close ? "close" : "keep-alive").append("\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        if (!r.method.equals("HEAD")) out.write(body);
        out.flush();
    }

    private static String reason(int s) {
        switch (s) {
            case 200: return "OK";
            case 206: return "Partial Content";
            case 400: return "Bad Request";
            case 404: return "Not Found";
            case 416: return "Range Not Satisfiable";
            case 500: return "Internal Server Error";
            default: return "Status";
        }
    }

    // ---- HTTP reading ----

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (b.size() > 65536) throw new IOException("line too long");
            b.write(c);
        }
        if (c == -1 && b.size() == 0) return null;
        String s = b.toString(StandardCharsets.UTF_8);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> h = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int i = line.indexOf(':');
            if (i <= 0) continue;
            String k = line.substring(0, i).trim(), v = line.substring(i + 1).trim();
            h.merge(k, v, (a, b) -> a + (k.equalsIgnoreCase("Cookie") ? "; " : ", ") + b);
        }
        return h;
    }

    static byte[] readBody(InputStream in, Map<String, String> h) throws IOException {
        String te = h.get("Transfer-Encoding");
        if (te != null && te.toLowerCase().contains("chunked")) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            while (true) {
                String size = readLine(in);
                if (size == null) throw new EOFException();
                int semi = size.indexOf(';');
                int n = Integer.parseInt((semi >= 0 ? size.substring(0, semi) : size).trim(), 16);
                if (n == 0) {
                    String t;
                    while ((t = readLine(in)) != null && !t.isEmpty()) { } // trailers
                    return b.toByteArray();
                }
                byte[] chunk = in.readNBytes(n);
                if (chunk.length < n) throw new EOFException();
                b.write(chunk);
                readLine(in);
            }
        }
        String cl = h.get("Content-Length");
        if (cl == null) return new byte[0];
        int n = Integer.parseInt(cl.trim());
        byte[] d = in.readNBytes(n);
        if (d.length < n) throw new EOFException();
        return d;
    }

    // ---- TLS ----

    /** A keystore made once per JVM with keytool, its certificate naming every host in HOSTS. */
    static synchronized SSLSocketFactory sslFactory() throws Exception {
        if (tls != null) return tls;
        Path dir = Files.createTempDirectory("stubserver");
        Path ks = dir.resolve("stub.p12");
        StringBuilder san = new StringBuilder("SAN=");
        for (String h : HOSTS) san.append("dns:").append(h).append(',');
        san.append("ip:127.0.0.1");
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-alias", "stub", "-dname", "CN=stub", "-ext", san.toString(),
                "-keystore", ks.toString(), "-storetype", "PKCS12",
                "-storepass", new String(PASS), "-keypass", new String(PASS)).redirectErrorStream(true).start();
        String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + log);
        KeyStore k = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(ks)) { k.load(in, PASS); }
        Files.deleteIfExists(ks);
        Files.deleteIfExists(dir);
        // The first provider, as the client has it: under Robolectric that is Conscrypt, with which
        // the JDK's own TLS classes fail to start.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(k, PASS);
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(kmf.getKeyManagers(), null, null);
        return tls = c.getSocketFactory();
    }
}
