// Stand-in backend, me and settings area: profile update and notification settings, binding a
// mobile with an SMS code, the code for a forgotten password (kept in Backend.vcodes like the
// registration code, readable by Backend.lastVcode), credits scoreboards and records computed
// from the notes users posted, and the about / credit-rule pages under /web/.
package xddstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static xddstub.Backend.Fail;
import static xddstub.Backend.data;
import static xddstub.Backend.ok;
import static xddstub.Backend.str;

public class MeApi {

    /** Points a user earns for each note posted. */
    static final int NOTE_POINTS = 2;
    static final long DAY = 24 * 3600 * 1000L;

    final Backend b;

    MeApi(Backend b) {
        this.b = b;
        b.on("POST", "s/me/profile", r -> {
            JsonObject me = b.me(r);
            String name = r.p("name");
            if (name == null || name.trim().isEmpty()) {
                throw new Fail(400, 3, "姓名不能为空");
            }
            me.addProperty("name", name.trim());
            for (String k : new String[]{"gender", "lunar"}) {
                me.addProperty(k, r.p(k) == null ? 0 : Integer.parseInt(r.p(k)));
            }
            me.addProperty("birthDay", r.p("birthDay") == null ? 0 : Long.parseLong(r.p("birthDay")));
            for (String k : new String[]{"desc", "url", "area"}) {
                if (r.p(k) != null) {
                    me.addProperty(k, r.p(k));
                }
            }
            return ok();
        });
        b.on("POST", "s/me/profile/notify", r -> {
            JsonObject me = b.me(r);
            for (String k : new String[]{"notificationComment", "notificationEmotion", "notificationChat",
                    "notificationYuan"}) {
                if (r.p(k) != null) {
                    me.addProperty(k, Integer.parseInt(r.p(k)));
                }
            }
            return ok();
        });

        // a mobile to bind gets a code if no other account uses it; the code binds it
        b.on("POST", "s/security/me/mobile/vcode", r -> {
            String mobile = Backend.checkMobile(r.p("mobile"));
            JsonObject other = b.byLogin(mobile);
            if (other != null && other != b.me(r)) {
                throw new Fail(400, 2, "该手机号已被其他账号绑定");
            }
            b.issueVcode(mobile);
            return ok();
        });
        b.on("POST", "s/security/me/mobile", r -> {
            String mobile = Backend.checkMobile(r.p("mobile"));
            b.useVcode(mobile, r.p("vcode"));
            b.me(r).addProperty("mobile", mobile);
            return ok();
        });
        // forgotten password: the code goes only to a registered mobile
        b.on("POST", "mobile/reset/vcode", r -> {
            String mobile = Backend.checkMobile(r.p("mobile"));
            if (b.byLogin(mobile) == null) {
                throw new Fail(400, 22, "该手机号未注册");
            }
            b.issueVcode(mobile);
            return ok();
        });

        b.on("GET", "s/credits/teachers", r -> {
            JsonObject me = b.me(r);
            allowed(me, "teacherCreditsViewers", null);
            List<String> ids = new ArrayList<String>();
            for (JsonElement u : b.classesApi.staffOf(str(me, "schoolId"))) {
                ids.add(str(u.getAsJsonObject(), "id"));
            }
            return data(board(ids, type(r)));
        });
        b.on("GET", "s/credits/classes", r -> {
            JsonObject me = b.me(r);
            allowed(me, "classCreditsViewers", null);
            List<String> ids = new ArrayList<String>();
            for (JsonObject c : b.classes.values()) {
                if (str(me, "schoolId").equals(str(c, "schoolId"))) {
                    ids.add(str(c, "userId"));
                }
            }
            return data(board(ids, type(r)));
        });
        b.on("GET", "s/credits/class/([^/]+)/parents", r -> {
            JsonObject c = b.classesApi.classOfUser(r.g(1));
            allowed(b.me(r), "parentsCreditsViewers", r.g(1));
            return data(board(parentsOf(c), type(r)));
        });
        b.on("GET", "s/credits/user/([^/]+)", r -> {
            JsonObject me = b.me(r), u = b.existing(r.g(1));
            // one's own records, or those of someone (or a class) in the viewer's school, for its staff
            if (u != me && !(str(me, "schoolId").equals(str(u, "schoolId")) && me.has("who")
                    && me.get("who").getAsInt() < Backend.WHO_KID)) {
                throw new Fail(403, 403, "无权查看积分记录");
            }
            List<JsonObject> records = records(r.g(1), type(r));
            int page = Integer.parseInt(r.need("page")), size = Integer.parseInt(r.need("pageSize"));
            JsonArray a = new JsonArray();
            for (int i = page * size; i < Math.min(records.size(), (page + 1) * size); i++) {
                a.add(records.get(i));
            }
            return data(a);
        });

        b.server.createContext("/web/", ex -> {
            String page = ex.getRequestURI().getPath().substring("/web/".length());
            String html = page.equals("about") ? "<html><head><title>关于</title></head><body>"
                    + "<h1>幼儿园</h1><p>家园共育的好帮手。</p></body></html>"
                    : page.equals("credits/rule") ? "<html><head><title>积分规则</title></head><body>"
                    + "<p>每发布一条动态得 " + NOTE_POINTS + " 分。</p></body></html>" : null;
            byte[] bytes = html == null ? new byte[0] : html.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(html == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            OutputStream out = ex.getResponseBody();
            out.write(bytes);
            out.close();
        });
    }

    /** Test access: a stored field of a user, or null. */
    public static String field(Backend b, String userId, String key) {
        synchronized (b) {
            return str(b.users.get(userId), key);
        }
    }

    /** The viewer's role must be among the school's viewers of the board, or (for a class) in charge of it. */
    void allowed(JsonObject me, String board, String classUserId) {
        JsonObject s = b.schools.get(str(me, "schoolId"));
        int who = me.has("who") ? me.get("who").getAsInt() : -1;
        boolean byRole = s != null && s.has(board) && who >= 0 && (s.get(board).getAsInt() & 1 << who) != 0;
        if (!byRole && (classUserId == null || !ClassesApi.chargeOf(me).contains(classUserId))) {
            throw new Fail(403, 403, "无权查看积分榜");
        }
    }

    /** Start of the period of a credits type: 1 today, 3 week, 4 month, 5 term, 2 total. */
    static long since(int type) {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        long days = type == 3 ? 6 : type == 4 ? 29 : type == 5 ? 181 : 0;
        return type == 2 ? 0 : today.getTimeInMillis() - days * DAY;
    }

    static int type(Backend.Req r) {
        return Integer.parseInt(r.need("type"));
    }

    /** A user's records in the period, newest first; a class's are those of its pupils' parents. */
    List<JsonObject> records(String userId, int type) {
        JsonObject c = b.classesApi.byUser(userId);
        List<String> ids = c != null ? parentsOf(c) : Collections.singletonList(userId);
        long from = since(type);
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (int i = b.notes.size() - 1; i >= 0; i--) {
            JsonObject n = b.notes.get(i);
            long at = n.get("createAt").getAsLong();
            if (ids.contains(str(n, "senderId")) && at >= from) {
                JsonObject o = new JsonObject();
                o.addProperty("score", NOTE_POINTS);
                o.addProperty("reason", "发布动态");
                o.addProperty("time", at);
                list.add(o);
            }
        }
        return list;
    }

    /** Rows {userId, score, rank}, highest score first. */
    JsonArray board(List<String> userIds, int type) {
        Map<String, Integer> scores = new LinkedHashMap<String, Integer>();
        for (String id : userIds) {
            int sum = 0;
            for (JsonObject rec : records(id, type)) {
                sum += rec.get("score").getAsInt();
            }
            scores.put(id, sum);
        }
        List<Map.Entry<String, Integer>> sorted = new ArrayList<Map.Entry<String, Integer>>(scores.entrySet());
        Collections.sort(sorted, (x, y) -> y.getValue() - x.getValue());
        JsonArray a = new JsonArray();
        for (int i = 0; i < sorted.size(); i++) {
            JsonObject o = new JsonObject();
            o.addProperty("userId", sorted.get(i).getKey());
            o.addProperty("score", sorted.get(i).getValue());
            o.addProperty("rank", i + 1);
            a.add(o);
        }
        return a;
    }

    List<String> parentsOf(JsonObject c) {
        List<String> ids = new ArrayList<String>();
        for (JsonElement e : b.studentsOf(c)) {
            JsonObject st = e.getAsJsonObject();
            ids.add(str(st, "dadUserId"));
            ids.add(str(st, "momUserId"));
        }
        return ids;
    }
}
