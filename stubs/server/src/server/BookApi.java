// Stand-in for the app's backend server, which can't be had: the books (lists per type, the details of
// types 0, 1 and 5, and each book's zip).
package server;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Books come from seed section "books" (BOOK_ID, TYPE 0/1/5, BOOK_NAME, BOOK_DESCRIPTION, BOOK_IMAGE,
 * DOWNLOAD_URL; type 0 also G_NAME, S_NAME, P_NAME and MENU [{MENU_TITLE}]). A book's zip holds every
 * file under data/files/books/BOOK_ID/ and is served at the path of its DOWNLOAD_URL.
 */
public final class BookApi {
    private BookApi() { }

    public static void register(StubServer s) {
        s.route("appBook/v2/readerList", r -> list(s.store, 0));
        s.route("appvoicebook/v2/voicebookList", r -> list(s.store, 1));
        s.route("apptextbook/v2/textbookList", r -> list(s.store, 5));
        s.route("appBook/v2/pointBookMenu", r -> detail(s.store, r, 0));
        s.route("appvoicebook/v2/voiceBookDetail", r -> detail(s.store, r, 1));
        s.route("apptextbook/v2/textBookDetail", r -> detail(s.store, r, 5));
        Map<Integer, byte[]> zips = new HashMap<>(); // built once per server, so Range resumes get the same bytes
        for (JsonObject b : s.store.list("books")) {
            int id = b.get("BOOK_ID").getAsInt();
            s.route(URI.create(b.get("DOWNLOAD_URL").getAsString()).getPath().substring(1),
                    r -> Response.bytes(zips.computeIfAbsent(id, k -> zip(s.store, k)), "application/zip"));
        }
    }

    /** {errorCode:0, BOOK_LIST:[{BOOK_ID, BOOK_NAME, BOOK_IMAGE}]} of one type. */
    static Response list(Store st, int type) {
        List<JsonObject> books = new ArrayList<>();
        for (JsonObject b : st.list("books")) {
            if (b.get("TYPE").getAsInt() != type) continue;
            JsonObject o = new JsonObject();
            for (String k : new String[]{"BOOK_ID", "BOOK_NAME", "BOOK_IMAGE"}) o.add(k, b.get(k));
            books.add(o);
        }
        return Response.ok("BOOK_LIST", books);
    }

    /** Param bookid; the book's fields, or error 1 when there is no such book of this type. */
    static Response detail(Store st, Request r, int type) {
        JsonObject b = st.find("books", "BOOK_ID", r.intParam("bookid", 0));
        if (b == null || b.get("TYPE").getAsInt() != type) return Response.error(1, "没有这本书");
        return Response.ok(b);
    }

    /** The zip of every file under data/files/books/id/ (names relative to that folder, times from the files). */
    public static byte[] zip(Store st, int id) {
        Path dir = st.filesDir.resolve("books/" + id);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> walk = Files.walk(dir)) {
            for (Path f : walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                ZipEntry e = new ZipEntry(dir.relativize(f).toString().replace('\\', '/'));
                e.setTime(Files.getLastModifiedTime(f).toMillis());
                zip.putNextEntry(e);
                zip.write(Files.readAllBytes(f));
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }
}
