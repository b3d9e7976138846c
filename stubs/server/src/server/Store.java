// Stand-in for the app's backend server, which can't be had: its in-memory state, seeded from
// stubs/server/data/seed.json and the files under stubs/server/data/files/ at each start.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

/** Handlers run one at a time (the server locks the store around each), so plain collections do. */
public final class Store {
    /** The data folder (system property stub.data, else stubs/server/data above the working directory). */
    public final Path dataDir;
    public final Path filesDir;
    /** seed.json as parsed; its array sections are copied into {@link #sections}. */
    public final JsonObject seed;
    /** Each seed section ("users", "books", "questions", "showTypes", "shows", ...) as a mutable list. */
    public final Map<String, List<JsonObject>> sections = new LinkedHashMap<>();
    /** Session id (JSESSIONID) -> user id. */
    public final Map<String, Integer> sessions = new ConcurrentHashMap<>();
    /** Login token -> user id. */
    public final Map<String, Integer> tokens = new ConcurrentHashMap<>();
    /** Uploaded files by path (no leading slash), served back by GET. */
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final Map<String, Integer> ids = new HashMap<>();

    private Store(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        this.filesDir = dataDir.resolve("files");
        seed = JsonParser.parseString(Files.readString(dataDir.resolve("seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
            if (!e.getValue().isJsonArray()) continue;
            List<JsonObject> l = list(e.getKey());
            for (JsonElement x : e.getValue().getAsJsonArray()) if (x.isJsonObject()) l.add(x.getAsJsonObject().deepCopy());
        }
    }

    static Store load() {
        try {
            return new Store(findDataDir());
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the stub server's seed", e);
        }
    }

    static Path findDataDir() {
        String p = System.getProperty("stub.data");
        if (p != null) return Paths.get(p).toAbsolutePath();
        for (Path d = Paths.get(System.getProperty("user.dir")).toAbsolutePath(); d != null; d = d.getParent()) {
            Path c = d.resolve("stubs/server/data");
            if (Files.isDirectory(c)) return c;
        }
        throw new IllegalStateException("no stubs/server/data above " + System.getProperty("user.dir") + " (or set -Dstub.data)");
    }

    /** The named section, created empty when missing (handlers may keep new sections, e.g. "answers"). */
    public List<JsonObject> list(String section) {
        return sections.computeIfAbsent(section, k -> new ArrayList<>());
    }

    /** First object in the section whose key's value equals value (compared as strings), or null. */
    public JsonObject find(String section, String key, Object value) {
        for (JsonObject o : list(section)) {
            JsonElement v = o.get(key);
            if (v != null && v.isJsonPrimitive() && v.getAsString().equals(String.valueOf(value))) return o;
        }
        return null;
    }

    /** A new id of this kind: 1001, 1002, ... (keep seed ids below 1000). */
    public int nextId(String kind) {
        return 1000 + ids.merge(kind, 1, Integer::sum);
    }

    /** Uploaded bytes at this path, else the seed file data/files/path, else null. */
    public byte[] file(String path) {
        byte[] up = uploads.get(path);
        if (up != null) return up;
        Path f = filesDir.resolve(path).normalize();
        if (!f.startsWith(filesDir.normalize()) || !Files.isRegularFile(f)) return null;
        try { return Files.readAllBytes(f); } catch (IOException e) { return null; }
    }
}
