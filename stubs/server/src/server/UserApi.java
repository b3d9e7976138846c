// Stand-in for the app's backend server, which can't be had: sign-in endpoints (login, tokenAsync).
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.UUID;

/** Users come from seed section "users" (USER_ID, ACCOUNT, PASSWORD, NICK_NAME, USER_PHOTO, IM_ACCOUNT, IM_ACCOUNT_PWD, SHARED_CODE). */
public final class UserApi {
    private UserApi() { }

    public static void register(StubServer s) {
        s.route("applicationuser/v2/login", r -> login(s.store, r));
        s.route("applicationuser/v2/tokenAsync", r -> tokenAsync(s.store, r));
    }

    /** Params account, password. */
    static Response login(Store st, Request r) {
        String account = r.param("account"), password = r.param("password");
        if (account == null || account.isBlank() || password == null || password.isEmpty())
            return Response.error(9, "请输入账号和密码");
        JsonObject u = st.find("users", "ACCOUNT", account.trim());
        if (u == null || !password.equals(u.get("PASSWORD").getAsString()))
            return Response.error(1, "账号或密码错误");
        return signIn(st, r, u.get("USER_ID").getAsInt());
    }

    /** Params token, cTime, sign = md5(token + "|" + cTime); the old token is dropped for a new one. */
    static Response tokenAsync(Store st, Request r) {
        String token = r.param("token") == null ? "" : r.param("token");
        String cTime = r.param("cTime"), sign = r.param("sign");
        if (cTime == null || sign == null || !sign.equalsIgnoreCase(StubServer.md5(token + "|" + cTime)))
            return Response.error(9, "签名错误");
        Integer uid = st.tokens.remove(token);
        if (uid == null || user(st, uid) == null) return Response.error(8, "登录已失效");
        return signIn(st, r, uid);
    }

    /** New token for the user, the request's session tied to the user, answer {errorCode:0, user}. */
    private static Response signIn(Store st, Request r, int uid) {
        String token = UUID.randomUUID().toString().replace("-", "");
        st.tokens.put(token, uid);
        String sid = r.sessionId();
        if (sid != null) st.sessions.put(sid, uid);
        JsonObject u = user(st, uid);
        u.addProperty("TOKEN", token);
        return Response.ok("user", u);
    }

    /**
     * The public user object (USER_ID, SHARED_CODE, IM_ACCOUNT, IM_ACCOUNT_PWD, USER_PHOTO, NICK_NAME,
     * ACCOUNT; no password), a fresh copy, or null when no such user.
     */
    public static JsonObject user(Store st, int uid) {
        JsonObject seed = st.find("users", "USER_ID", uid);
        if (seed == null) return null;
        JsonObject u = new JsonObject();
        u.addProperty("USER_ID", uid);
        for (String k : new String[]{"SHARED_CODE", "IM_ACCOUNT", "IM_ACCOUNT_PWD", "USER_PHOTO", "NICK_NAME", "ACCOUNT"}) {
            JsonElement v = seed.get(k);
            if (v != null) u.add(k, v.deepCopy());
        }
        return u;
    }
}
