// Stand-in for the app's backend server, which can't be had: the question board (lists, publishing)
// and deleting one's own items (questions, answers, shows, show comments).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Seed section "questions" (ID, USER_ID, USER_NAME, USER_PHOTO, Q_TITLE, Q_CONTENT, Q_STATUS, Q_SCORE,
 * GRADE_NAME, SUBJECT_NAME, REPLY_COUNT, IMAGES_SMALL, IMAGES_LARGE, CREATE_TIME); their answers are
 * AnswerApi's "answers" (Q_ID, USER_ID), shows and their comments ShowApi's "shows" and "showComments".
 */
public final class QuestionApi {
    static final String IMAGE_BASE = "http://res.eduapp.example/questions/";
    static final String PHOTO_BASE = "http://res.eduapp.example/users/";
    /** userDeleteItems' itemtype 1..4 -> section. */
    private static final String[] ITEM_SECTIONS = {"questions", "answers", "shows", "showComments"};

    private QuestionApi() { }

    public static void register(StubServer s) {
        Store st = s.store;
        s.route("applicationuser/v3/loadStudentQuestionList", r -> page(st, r, st.list("questions")));
        s.route("applicationuser/v2/loadMyQuestionList", r -> mine(st, r, false));
        s.route("applicationuser/v2/loadMyAnsweredQuestionList", r -> mine(st, r, true));
        s.route("applicationuser/v3/submitStudentQuestion", r -> submit(st, r));
        s.route("applicationuser/v3/userDeleteItems", r -> delete(st, r));
    }

    /** The signed-in user's questions, or the questions the user answered. */
    static Response mine(Store st, Request r, boolean answered) {
        Response e = Response.needUser(r);
        if (e != null) return e;
        int uid = r.userId();
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject q : st.list("questions")) {
            if (answered ? answeredBy(st, q, uid) : q.get("USER_ID").getAsInt() == uid) list.add(q);
        }
        return page(st, r, list);
    }

    /** Params page (from 0), rows; newest (largest ID) first. */
    static Response page(Store st, Request r, List<JsonObject> questions) {
        List<JsonObject> all = new ArrayList<>(questions);
        all.sort(Comparator.comparingInt((JsonObject o) -> o.get("ID").getAsInt()).reversed());
        int rows = r.intParam("rows", 20), from = r.intParam("page", 0) * rows;
        JsonArray page = new JsonArray();
        for (int i = from; i < Math.min(all.size(), from + rows); i++) page.add(view(st, all.get(i), r.userId()));
        return Response.ok("qList", page, "qImageBase", IMAGE_BASE, "userPhotoBase", PHOTO_BASE);
    }

    /** A copy as the app sees it: IS_MYSELF 1 for the signed-in asker. */
    public static JsonObject view(Store st, JsonObject q, Integer uid) {
        JsonObject v = q.deepCopy();
        v.addProperty("IS_MYSELF", uid != null && q.get("USER_ID").getAsInt() == uid ? 1 : 0);
        return v;
    }

    static boolean answeredBy(Store st, JsonObject q, int uid) {
        for (JsonObject a : st.list("answers")) {
            if (a.get("Q_ID").getAsInt() == q.get("ID").getAsInt() && a.get("USER_ID").getAsInt() == uid) return true;
        }
        return false;
    }

    /** Params channelid, title, content (BinaryCodec text), cTime, sign = md5(channelid|cTime); answer {question}. */
    static Response submit(Store st, Request r) {
        Response e = Response.needUser(r);
        if (e != null) return e;
        String channel = r.param("channelid"), cTime = r.param("cTime"), title = r.param("title");
        if (channel == null || cTime == null || !StubServer.md5(channel + "|" + cTime).equalsIgnoreCase(r.param("sign")))
            return Response.error(9, "签名错误");
        if (title == null || title.trim().isEmpty()) return Response.error(9, "请输入问题标题");
        JsonObject user = UserApi.user(st, r.userId());
        JsonObject q = new JsonObject();
        q.addProperty("ID", st.nextId("question"));
        q.addProperty("USER_ID", r.userId());
        q.add("USER_NAME", user.get("NICK_NAME"));
        q.add("USER_PHOTO", user.get("USER_PHOTO"));
        q.addProperty("Q_TITLE", title.trim());
        q.addProperty("Q_CONTENT", r.param("content") == null ? "" : r.param("content"));
        q.addProperty("Q_STATUS", 0);
        q.addProperty("Q_SCORE", 0);
        q.addProperty("GRADE_NAME", "");
        q.addProperty("SUBJECT_NAME", "");
        q.addProperty("REPLY_COUNT", 0);
        q.addProperty("IMAGES_SMALL", "");
        q.addProperty("IMAGES_LARGE", "");
        q.addProperty("CREATE_TIME", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        st.list("questions").add(q);
        return Response.ok("question", view(st, q, r.userId()));
    }

    /**
     * Params itemtype (1 question, 2 answer, 3 show, 4 show comment), itemid, cTime,
     * sign = md5(itemtype|itemid|cTime). Only the item's author may delete it; a question takes its
     * answers along, a show its comments, and an answer or comment counts off its question or show.
     */
    static Response delete(Store st, Request r) {
        Response e = Response.needUser(r);
        if (e != null) return e;
        String type = r.param("itemtype"), id = r.param("itemid"), cTime = r.param("cTime");
        if (type == null || id == null || cTime == null
                || !StubServer.md5(type + "|" + id + "|" + cTime).equalsIgnoreCase(r.param("sign")))
            return Response.error(9, "签名错误");
        int t = r.intParam("itemtype", 0);
        if (t < 1 || t > 4) return Response.error(9, "参数错误");
        JsonObject item = st.find(ITEM_SECTIONS[t - 1], "ID", id);
        if (item == null) return Response.error(1, "内容不存在");
        if (item.get("USER_ID").getAsInt() != r.userId()) return Response.error(3, "只能删除自己发布的内容");
        st.list(ITEM_SECTIONS[t - 1]).remove(item);
        if (t == 1) st.list("answers").removeIf(a -> a.get("Q_ID").getAsString().equals(id));
        if (t == 2) countOff(st.find("questions", "ID", item.get("Q_ID").getAsString()), "REPLY_COUNT");
        if (t == 3) st.list("showComments").removeIf(c -> c.get("SHOW_ID").getAsString().equals(id));
        if (t == 4) countOff(st.find("shows", "ID", item.get("SHOW_ID").getAsString()), "COMMENT_COUNT");
        return Response.ok();
    }

    private static void countOff(JsonObject o, String key) {
        if (o != null) o.addProperty(key, o.get(key).getAsInt() - 1);
    }
}
