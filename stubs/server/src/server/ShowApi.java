// Stand-in for the app's backend server, which can't be had: the picture wall (秀一秀) endpoints.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Seed sections "showTypes" (ID, SHOW_TYPE_NAME), "shows" (ID, USER_ID, USER_NAME, USER_PHOTO,
 * SHOW_TYPE, SHOW_TYPE_NAME, SHOW_CONTENT, IMAGES, FAV_COUNT, FAV_USERS, COMMENT_COUNT, CREATE_TIME)
 * and "showComments" (ID, SHOW_ID, USER_ID, USER_NAME, USER_PHOTO, COMMENT_CONTENT, IMAGES,
 * CREATE_TIME). Deleting shows and comments is QuestionApi's userDeleteItems (types 3 and 4).
 */
public final class ShowApi {
    static final String IMAGE_BASE = "http://res.eduapp.example/questions/";
    static final String PHOTO_BASE = "http://res.eduapp.example/users/";
    private static final String P = "applicationuser/v3/";

    private ShowApi() { }

    public static void register(StubServer s) {
        Store st = s.store;
        s.route(P + "loadStudentShowConfig", r -> Response.ok("types", st.list("showTypes")));
        s.route(P + "loadNewerShowList", r -> list(st, r, Comparator.comparingInt(o -> o.get("ID").getAsInt())));
        s.route(P + "loadMostFavShowList", r -> list(st, r, Comparator.comparingInt(o -> o.get("FAV_COUNT").getAsInt())));
        s.route(P + "submitStudentShow", r -> submit(st, r));
        s.route(P + "loadStudentShowDetail", r -> detail(st, r));
        s.route(P + "loadStudentShowComments", r -> comments(st, r));
        s.route(P + "studentFav", r -> fav(st, r));
        s.route(P + "submitStudentShowComment", r -> comment(st, r));
    }

    /** Params page (from 0), rows, show_type (optional); the order given (newest: by ID), largest first. */
    static Response list(Store st, Request r, Comparator<JsonObject> order) {
        String type = r.param("show_type");
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject o : st.list("shows"))
            if (type == null || o.get("SHOW_TYPE").getAsString().equals(type)) all.add(o);
        all.sort(order.reversed().thenComparing(Comparator.comparingInt((JsonObject o) -> o.get("ID").getAsInt()).reversed()));
        int rows = r.intParam("rows", 10), from = r.intParam("page", 0) * rows;
        JsonArray page = new JsonArray();
        for (int i = from; i < Math.min(all.size(), from + rows); i++) page.add(view(all.get(i), r.userId()));
        return Response.ok("showList", page, "imageBase", IMAGE_BASE, "userphotoBase", PHOTO_BASE);
    }

    /** Params channelid, show_text, images, type, cTime, sign = md5(channelid|cTime). */
    static Response submit(Store st, Request r) {
        Response e = Response.needUser(r);
        if (e != null) return e;
        String channel = r.param("channelid"), cTime = r.param("cTime");
        if (channel == null || cTime == null || !StubServer.md5(channel + "|" + cTime).equalsIgnoreCase(r.param("sign")))
            return Response.error(9, "签名错误");
        JsonObject type = st.find("showTypes", "ID", r.param("type"));
        if (type == null) return Response.error(1, "分类不存在");
        JsonObject show = authored(st, r.userId());
        show.addProperty("ID", st.nextId("show"));
        show.add("SHOW_TYPE", type.get("ID"));
        show.add("SHOW_TYPE_NAME", type.get("SHOW_TYPE_NAME"));
        show.addProperty("SHOW_CONTENT", r.param("show_text") == null ? "" : r.param("show_text"));
        show.addProperty("IMAGES", r.param("images") == null ? "" : r.param("images"));
        show.addProperty("FAV_COUNT", 0);
        show.add("FAV_USERS", new JsonArray());
        show.addProperty("COMMENT_COUNT", 0);
        st.list("shows").add(0, show);
        return Response.ok("model", view(show, r.userId()));
    }

    /** Param showid; error 1 when there is no such show. */
    static Response detail(Store st, Request r) {
        JsonObject show = st.find("shows", "ID", r.param("showid"));
        if (show == null) return Response.error(1, "该秀一秀已删除");
        return Response.ok("model", view(show, r.userId()), "imageBase", IMAGE_BASE, "userphotoBase", PHOTO_BASE);
    }

    /** Params showid, page (from 0), rows; newest first. */
    static Response comments(Store st, Request r) {
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject c : st.list("showComments"))
            if (c.get("SHOW_ID").getAsString().equals(r.param("showid"))) all.add(c);
        all.sort(Comparator.comparingInt((JsonObject c) -> c.get("ID").getAsInt()).reversed());
        int rows = r.intParam("rows", 8), from = r.intParam("page", 0) * rows;
        JsonArray page = new JsonArray();
        for (int i = from; i < Math.min(all.size(), from + rows); i++) page.add(commentView(all.get(i), r.userId()));
        return Response.ok("commentList", page);
    }

    /** Params showid, cTime, sign = md5(cTime|showid); once per user. */
    static Response fav(Store st, Request r) {
        Response e = Response.needUser(r);
        if (e != null) return e;
        String showId = r.param("showid"), cTime = r.param("cTime");
        if (cTime == null || !StubServer.md5(cTime + "|" + showId).equalsIgnoreCase(r.param("sign")))
            return Response.error(9, "签名错误");
        JsonObject show = st.find("shows", "ID", showId);
        if (show == null) return Response.error(1, "该秀一秀已删除");
        JsonArray favs = show.getAsJsonArray("FAV_USERS");
        for (JsonElement u : favs) if (u.getAsInt() == r.userId()) return Response.error(3, "您已经点过赞了");
        favs.add(r.userId());
        show.addProperty("FAV_COUNT", show.get("FAV_COUNT").getAsInt() + 1);
        return Response.ok();
    }

    /** Params channelid, showid, comment_text, images, atUserid (optional), cTime, sign = md5(channelid|cTime|showid). */
    static Response comment(Store st, Request r) {
        Response e = Response.needUser(r);
        if (e != null) return e;
        String channel = r.param("channelid"), cTime = r.param("cTime"), showId = r.param("showid");
        if (channel == null || cTime == null || !StubServer.md5(channel + "|" + cTime + "|" + showId).equalsIgnoreCase(r.param("sign")))
            return Response.error(9, "签名错误");
        JsonObject show = st.find("shows", "ID", showId);
        if (show == null) return Response.error(1, "该秀一秀已删除");
        String text = r.param("comment_text") == null ? "" : r.param("comment_text");
        String images = r.param("images") == null ? "" : r.param("images");
        if (text.isEmpty() && images.isEmpty()) return Response.error(9, "评论不能为空");
        JsonObject c = authored(st, r.userId());
        c.addProperty("ID", st.nextId("showComment"));
        c.add("SHOW_ID", show.get("ID"));
        c.addProperty("COMMENT_CONTENT", text);
        c.addProperty("IMAGES", images);
        st.list("showComments").add(c);
        show.addProperty("COMMENT_COUNT", show.get("COMMENT_COUNT").getAsInt() + 1);
        return Response.ok("model", commentView(c, r.userId()));
    }

    /** A new item's author fields and creation time. */
    private static JsonObject authored(Store st, int uid) {
        JsonObject u = UserApi.user(st, uid), o = new JsonObject();
        o.addProperty("USER_ID", uid);
        o.add("USER_NAME", u.get("NICK_NAME"));
        o.add("USER_PHOTO", u.get("USER_PHOTO"));
        o.addProperty("CREATE_TIME", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        return o;
    }

    /** The show as the app sees it: IS_MYSELF and CAN_FAV (1 once this user liked it) for this user. */
    private static JsonObject view(JsonObject show, Integer uid) {
        JsonObject v = show.deepCopy();
        JsonArray favs = (JsonArray) v.remove("FAV_USERS");
        v.addProperty("IS_MYSELF", uid != null && v.get("USER_ID").getAsInt() == uid ? 1 : 0);
        boolean liked = false;
        for (JsonElement u : favs) liked |= uid != null && u.getAsInt() == uid;
        v.addProperty("CAN_FAV", liked ? 1 : 0);
        return v;
    }

    private static JsonObject commentView(JsonObject c, Integer uid) {
        JsonObject v = c.deepCopy();
        v.addProperty("IS_MYSELF", uid != null && v.get("USER_ID").getAsInt() == uid ? 1 : 0);
        return v;
    }
}
