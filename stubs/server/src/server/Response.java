// Stand-in for the app's backend server, which can't be had: what a handler answers.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * API answers are JSON whose keys are the app's entity field names (errorCode, errorInfo, user, ...),
 * sent as Base64 (standard, of the UTF-8 text). errorCode 0 is success; 10 the session is not signed
 * in; 8 (tokenAsync only) the token is unknown; 1, 2, 3, 9 refused with errorInfo.
 */
public final class Response {
    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    public final int status;
    public final String contentType;
    public final byte[] body;
    /** Extra response headers. */
    public final Map<String, String> headers = new LinkedHashMap<>();
    /** Raw file bodies honour "Range: bytes=N-" (206 with Content-Range). */
    final boolean raw;

    private Response(int status, String contentType, byte[] body, boolean raw) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
        this.raw = raw;
    }

    /** Base64 of Gson's JSON of o (a Map, a JsonObject or any object). */
    public static Response json(Object o) {
        String text = o instanceof JsonElement ? GSON.toJson((JsonElement) o) : GSON.toJson(o);
        byte[] b64 = Base64.getEncoder().encode(text.getBytes(StandardCharsets.UTF_8));
        return new Response(200, "text/plain;charset=UTF-8", b64, false);
    }

    /** {errorCode:0}. */
    public static Response ok() { return ok(new JsonObject()); }

    /** {errorCode:0} plus the fields of a Map, JsonObject or object. */
    public static Response ok(Object fields) {
        JsonObject o = new JsonObject();
        o.addProperty("errorCode", 0);
        JsonElement t = GSON.toJsonTree(fields);
        if (!t.isJsonObject()) throw new IllegalArgumentException("ok() needs fields, got " + t);
        t.getAsJsonObject().entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        return json(o);
    }

    /** {errorCode:0, key:value, more[0]:more[1], ...}. */
    public static Response ok(String key, Object value, Object... more) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(key, value);
        for (int i = 0; i + 1 < more.length; i += 2) m.put(String.valueOf(more[i]), more[i + 1]);
        return ok(m);
    }

    /** {errorCode:code, errorInfo:info}. */
    public static Response error(int code, String info) {
        JsonObject o = new JsonObject();
        o.addProperty("errorCode", code);
        o.addProperty("errorInfo", info);
        return json(o);
    }

    /**
     * Error 10 when the request's session is not signed in, else null. In a handler:
     * {@code Response e = Response.needUser(r); if (e != null) return e; int uid = r.userId();}
     */
    public static Response needUser(Request r) {
        return r.userId() == null ? error(10, "请先登录") : null;
    }

    /** Raw bytes, e.g. a file; honours Range requests. */
    public static Response bytes(byte[] data, String contentType) {
        return new Response(200, contentType, data, true);
    }

    /** A bare HTTP status with an empty body. */
    public static Response status(int code) {
        return new Response(code, "text/plain;charset=UTF-8", new byte[0], false);
    }

    /** Adds a response header; returns this. */
    public Response header(String name, String value) {
        headers.put(name, value);
        return this;
    }
}
