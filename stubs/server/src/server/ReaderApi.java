// Stand-in for the app's backend server, which can't be had: the book structures the readers load.
package server;

import com.google.gson.JsonObject;

/**
 * Seed section "bookStructs", one per book id (BOOK_ID, HORIZONAL, PAGES of PAGE_ID, BOOK_ID,
 * ITEM_COUNT, PAGE_IMAGE, PAGE_VOICE). The page files live in data/files/books/&lt;id&gt;/, served
 * under BOOK_FOLDER_BASE; the same folder, with struct.json holding the structure, makes the book's
 * zip.
 */
public final class ReaderApi {
    private ReaderApi() { }

    public static void register(StubServer s) {
        s.route("appvoicebook/v2/loadVoiceBookStruct", r -> struct(s.store, r));
        s.route("appBook/v2/loadSchoolBookStruct", r -> struct(s.store, r));
    }

    /** Param bookid; error 10 for an untied session, 1 for an unknown book. */
    static Response struct(Store st, Request r) {
        Response e = Response.needUser(r);
        if (e != null) return e;
        int id = r.intParam("bookid", 0);
        JsonObject book = st.find("bookStructs", "BOOK_ID", id);
        if (book == null) return Response.error(1, "书本不存在");
        JsonObject o = book.deepCopy();
        o.addProperty("BOOK_FOLDER_BASE", "http://res.eduapp.example/books/" + id + "/");
        return Response.ok(o);
    }
}
