// Stand-in for the app's backend server, which can't be had: a question's detail and its answers
// (load, answer, adopt). Deleting an answer is QuestionApi's userDeleteItems (type 2).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Seed section "answers" (ID, Q_ID, USER_ID, USER_NAME, USER_PHOTO, A_CONTENT, IMAGES_LARGE, A_STATUS
 * 1 adopted, AT_USER_ID, AT_USER_NAME, CREATE_TIME); the questions are section "questions"
 * (Q_STATUS 0 open, 2 adopted; REPLY_COUNT). IS_MYSELF is worked out for the session's user.
 */
public final class AnswerApi {
    static final String IMAGE_BASE = "http://res.eduapp.example/questions/";
    static final String PHOTO_BASE = "http://res.eduapp.example/users/";
    private static final String P = "applicationuser/v3/";

    private AnswerApi() { }

    public static void register(StubServer s) {
        Store st = s.store;
        s.route(P + "loadStudentQuestionDetail", r -> detail(st, r));
        s.route(P + "loadStudentQuestionAnswers", r -> answers(st, r));
        s.route(P + "submitStudentAnswer", r -> submit(st, r));
        s.route(P + "confirmStudentIdealAnswer", r -> adopt(st, r));
    }

    /** Param qid; error 2 when there is no such question. */
    static Response detail(Store st, Request r) {
        JsonObject q = st.find("questions", "ID", r.param("qid"));
        if (q == null) return Response.error(2, "问题不存在");
        return Response.ok("question", mine(q, r.userId()), "photoBase", PHOTO_BASE, "imageBase", IMAGE_BASE);
    }

    /** Params qid, page (from 0), rows; newest first. */
    static Response answers(Store st, Request r) {
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject a : st.list("answers"))
            if (a.get("Q_ID").getAsString().equals(r.param("qid"))) all.add(a);
        all.sort((a, b) -> b.get("ID").getAsInt() - a.get("ID").getAsInt());
        int rows = r.intParam("rows", 8), from = r.intParam("page", 0) * rows;
        JsonArray page = new JsonArray();
        for (int i = from; i < Math.min(all.size(), from + rows); i++) page.add(mine(all.get(i), r.userId()));
        return Response.ok("answers", page);
    }

    /** Params channelid, qid, content, images, atUserid (optional), cTime, sign = md5(channelid|cTime|qid). */
    static Response submit(Store st, Request r) {
        Response e = Response.needUser(r);
        if (e != null) return e;
        String channel = r.param("channelid"), cTime = r.param("cTime"), qid = r.param("qid");
        if (channel == null || cTime == null || !StubServer.md5(channel + "|" + cTime + "|" + qid).equalsIgnoreCase(r.param("sign")))
            return Response.error(9, "签名错误");
        JsonObject q = st.find("questions", "ID", qid);
        if (q == null) return Response.error(2, "问题不存在");
        if (q.get("Q_STATUS").getAsInt() != 0) return Response.error(1, "问题已结束, 不能再回答");
        String content = r.param("content") == null ? "" : r.param("content");
        String images = r.param("images") == null ? "" : r.param("images");
        if (content.isBlank() && images.isEmpty()) return Response.error(3, "回答不能为空");
        JsonObject u = UserApi.user(st, r.userId()), at = UserApi.user(st, r.intParam("atUserid", 0));
        JsonObject a = new JsonObject();
        a.addProperty("ID", st.nextId("answer"));
        a.add("Q_ID", q.get("ID"));
        a.addProperty("USER_ID", r.userId());
        a.add("USER_NAME", u.get("NICK_NAME"));
        a.add("USER_PHOTO", u.get("USER_PHOTO"));
        a.addProperty("A_CONTENT", content);
        a.addProperty("IMAGES_LARGE", images);
        a.addProperty("A_STATUS", 0);
        a.addProperty("AT_USER_ID", at == null ? 0 : at.get("USER_ID").getAsInt());
        a.addProperty("AT_USER_NAME", at == null ? "" : at.get("NICK_NAME").getAsString());
        a.addProperty("CREATE_TIME", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        st.list("answers").add(a);
        q.addProperty("REPLY_COUNT", q.get("REPLY_COUNT").getAsInt() + 1);
        return Response.ok(mine(a, r.userId()));
    }

    /** Params qid, aid, cTime, sign = md5(qid|aid|cTime); only the asker, while the question is open. */
    static Response adopt(Store st, Request r) {
        Response e = Response.needUser(r);
        if (e != null) return e;
        String qid = r.param("qid"), aid = r.param("aid"), cTime = r.param("cTime");
        if (cTime == null || !StubServer.md5(qid + "|" + aid + "|" + cTime).equalsIgnoreCase(r.param("sign")))
            return Response.error(9, "签名错误");
        JsonObject q = st.find("questions", "ID", qid), a = st.find("answers", "ID", aid);
        if (q == null || a == null || !a.get("Q_ID").getAsString().equals(qid)) return Response.error(2, "回答不存在");
        if (q.get("USER_ID").getAsInt() != r.userId()) return Response.error(1, "只有提问者可以采纳");
        if (q.get("Q_STATUS").getAsInt() != 0) return Response.error(1, "该问题已采纳过答案");
        a.addProperty("A_STATUS", 1);
        q.addProperty("Q_STATUS", 2);
        return Response.ok();
    }

    /** A copy with IS_MYSELF for this user. */
    private static JsonObject mine(JsonObject o, Integer uid) {
        JsonObject c = o.deepCopy();
        c.addProperty("IS_MYSELF", uid != null && o.get("USER_ID").getAsInt() == uid ? 1 : 0);
        return c;
    }
}
