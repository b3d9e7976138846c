// Stand-in for the app's backend server, which can't be had: one HTTP request as the handlers see it.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parameters merge the query string and then the body (a body value wins over a query value of the
 * same name). The body is read by its content, not its Content-Type (the app sends form bodies
 * labelled application/json): a JSON object when it starts with '{', multipart when it starts with
 * "--boundary", else x-www-form-urlencoded text.
 */
public final class Request {
    public final StubServer server;
    /** Upper-case method, e.g. "GET". */
    public final String method;
    /** Path without leading slash and query, percent-decoded, e.g. "applicationuser/v2/login". */
    public final String path;
    /** Raw query string ("" when none). */
    public final String query;
    /** Host named by the URL or the Host header (without port); routing ignores it. */
    public final String host;
    /** Raw body bytes (empty when none). */
    public final byte[] body;
    /** True when the request came over TLS (after CONNECT). */
    public final boolean tls;
    private final Map<String, String> headers;
    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final Map<String, String> fileNames = new LinkedHashMap<>();

    Request(StubServer server, String method, String target, Map<String, String> headers, byte[] body, boolean tls) {
        this.server = server;
        this.method = method;
        this.headers = headers;
        this.body = body;
        this.tls = tls;
        String host = headers.get("Host"), rest = target;
        int scheme = target.indexOf("://");
        if (scheme > 0 && scheme < 8) {
            rest = target.substring(scheme + 3);
            int end = 0;
            while (end < rest.length() && rest.charAt(end) != '/' && rest.charAt(end) != '?') end++;
            host = rest.substring(0, end);
            rest = rest.substring(end);
        }
        if (host != null && host.contains(":")) host = host.substring(0, host.lastIndexOf(':'));
        this.host = host;
        int q = rest.indexOf('?');
        this.query = q >= 0 ? rest.substring(q + 1) : "";
        this.path = percentDecode(q >= 0 ? rest.substring(0, q) : rest).replaceFirst("^/+", "");
        parseForm(query);
        parseBody();
    }

    /** Header value by case-insensitive name, or null. */
    public String header(String name) { return headers.get(name); }

    public Map<String, String> headers() { return Collections.unmodifiableMap(headers); }

    /** Parameter from query or body, or null. */
    public String param(String name) { return params.get(name); }

    public Map<String, String> params() { return Collections.unmodifiableMap(params); }

    /** Integer parameter, or dflt when missing or not a number. */
    public int intParam(String name, int dflt) {
        String v = params.get(name);
        if (v == null) return dflt;
        try { return Integer.parseInt(v.trim()); } catch (NumberFormatException e) { return dflt; }
    }

    /** Bytes of the multipart file part with this field name, or null. */
    public byte[] file(String name) { return files.get(name); }

    /** Client-side file name of that file part, or null. */
    public String fileName(String name) { return fileNames.get(name); }

    /** Field names of the file parts, in body order. */
    public List<String> fileFields() { return new ArrayList<>(files.keySet()); }

    /** Bytes of the first file part, or null. */
    public byte[] firstFile() { return files.isEmpty() ? null : files.values().iterator().next(); }

    /** JSESSIONID from the Cookie header, or null. */
    public String sessionId() {
        String c = headers.get("Cookie");
        if (c == null) return null;
        for (String part : c.split(";")) {
            int i = part.indexOf('=');
            if (i > 0 && part.substring(0, i).trim().equals("JSESSIONID")) return part.substring(i + 1).trim();
        }
        return null;
    }

    /** The user tied to this request's session by login or tokenAsync, or null. */
    public Integer userId() {
        String s = sessionId();
        return s == null ? null : server.store.sessions.get(s);
    }

    // ---- parsing ----

    private void parseBody() {
        int i = 0;
        while (i < body.length && Character.isWhitespace(body[i])) i++;
        if (i == body.length) return;
        String ct = headers.getOrDefault("Content-Type", "").toLowerCase();
        if (body[i] == '{') {
            try {
                JsonObject o = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                    JsonElement v = e.getValue();
                    if (!v.isJsonNull()) params.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
                }
                return;
            } catch (RuntimeException ignored) { }
        }
        if (body[i] == '-' && i + 1 < body.length && body[i + 1] == '-') {
            int eol = i;
            while (eol < body.length && body[eol] != '\r' && body[eol] != '\n') eol++;
            parseMultipart(new String(body, i + 2, eol - i - 2, StandardCharsets.ISO_8859_1));
            return;
        }
        if (ct.startsWith("image/") || ct.startsWith("audio/") || ct.startsWith("video/")
                || ct.startsWith("application/octet-stream") || ct.startsWith("application/zip")) return;
        parseForm(new String(body, StandardCharsets.UTF_8).trim());
    }

    private void parseForm(String s) {
        if (s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            params.put(formDecode(i >= 0 ? pair.substring(0, i) : pair), i >= 0 ? formDecode(pair.substring(i + 1)) : "");
        }
    }

    private static final Pattern NAME = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");

    private void parseMultipart(String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') return;
            if (start < body.length && body[start] == '\r') start++;
            if (start < body.length && body[start] == '\n') start++;
            int next = indexOf(body, delim, start);
            if (next < 0) return;
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            else if (end >= 1 && body[end - 1] == '\n') end--;
            int sep = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start), skip = 4;
            if (sep < 0 || sep > end) { sep = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start); skip = 2; }
            if (sep >= 0 && sep <= end) {
                String h = new String(body, start, sep - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, Math.min(sep + skip, end), end);
                Matcher n = NAME.matcher(h), f = FILENAME.matcher(h);
                String name = n.find() ? n.group(1) : "file";
                if (f.find()) {
                    files.put(name, content);
                    fileNames.put(name, f.group(1));
                } else {
                    params.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String formDecode(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    /** Percent-decoding for paths ('+' stays '+'). */
    private static String percentDecode(String s) {
        if (s.indexOf('%') < 0) return s;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] in = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < in.length; i++) {
            int hi = in[i] == '%' && i + 2 < in.length ? Character.digit(in[i + 1], 16) : -1;
            int lo = hi >= 0 ? Character.digit(in[i + 2], 16) : -1;
            if (lo >= 0) {
                b.write(hi * 16 + lo);
                i += 2;
            } else {
                b.write(in[i]);
            }
        }
        return b.toString(StandardCharsets.UTF_8);
    }
}
