// Stands in for the app's own backend server (the host in XddApp.SYSTEM_HOST) in tests and local
// runs: a small HTTP server on 127.0.0.1 that keeps accounts, schools, classes and students in
// memory and answers each endpoint the app calls with the JSON its protocols parse, computed from
// what was stored. It also stands in for the SMS/mail sender (codes and mails are kept for reading)
// and for the reverse geocoder.
package xddstub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {

    /** who: 0 master, 1 teacher, 2 admin, 3 form master, 4 doctor (staff); 5 kid; 6 parent. */
    static final int WHO_MASTER = 0, WHO_KID = 5, WHO_PARENT = 6;
    /** type: 1 person, 2 public account (orgType 1 school, 3 class). */
    static final int TYPE_PERSON = 1, TYPE_ORG = 2;
    static final String SECRETARY_ID = "10000";
    /** Settings of a profile until the user changes them: notify by push (0 none, 1 mail, 2 push, 3 both),
     *  may chat with masters and teachers, SMS length in UTF-16 units. */
    static final JsonObject PROFILE_DEFAULTS = JsonParser.parseString("{notificationComment:2,"
            + "notificationEmotion:2,notificationChat:2,notificationYuan:2,chatM:1,chatT:1,smsUtf16Length:70}")
            .getAsJsonObject();
    static final long VCODE_LIFETIME = 10 * 60 * 1000L;

    /** Cities the server knows: province, city, area code, latitude, longitude of the centre. */
    static final String[][] CITIES = {
            {"北京市", "北京市", "110100", "39.90", "116.40"},
            {"上海市", "上海市", "310100", "31.23", "121.47"},
            {"广东省", "广州市", "440100", "23.13", "113.26"},
            {"广东省", "深圳市", "440300", "22.54", "114.06"},
            {"浙江省", "杭州市", "330100", "30.27", "120.15"},
    };

    static final String[] QUESTIONS = {
            "您母亲的姓名是？", "您父亲的姓名是？", "您的出生地是？", "您小学的校名是？",
            "您最喜欢的颜色是？", "您配偶的生日是？",
    };

    /** An error answer: HTTP status with the body {"code","msg"}. */
    static class Fail extends RuntimeException {
        final int status, code;
        /** The answer's body when it is not {"code","msg"}; null for that one. */
        JsonElement body;

        Fail(int status, int code, String msg) {
            super(msg);
            this.status = status;
            this.code = code;
        }
    }

    interface Handler {
        JsonElement handle(Req r) throws Exception;
    }

    static class Req {
        final Map<String, List<String>> params = new HashMap<String, List<String>>();
        final Map<String, byte[]> files = new HashMap<String, byte[]>();
        Matcher path;
        String userId;

        String p(String key) {
            List<String> v = params.get(key);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        /** A required parameter; missing or empty is "incomplete information" (400, code 3). */
        String need(String key) {
            String v = p(key);
            if (v == null || v.isEmpty()) {
                throw new Fail(400, 3, "missing " + key);
            }
            return v;
        }

        List<String> list(String key) {
            List<String> v = params.get(key);
            return v == null ? new ArrayList<String>() : v;
        }

        String g(int group) {
            return path.group(group);
        }

        void add(String key, String value) {
            List<String> v = params.get(key);
            if (v == null) {
                params.put(key, v = new ArrayList<String>());
            }
            v.add(value);
        }
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, String regex, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.handler = handler;
        }
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    final HttpServer server;
    final ExecutorService executor;
    final List<Route> routes = new ArrayList<Route>();
    final Random random = new Random();
    int seq = 0x5a000;
    int doudouSeq = 8000000;
    long lastTime;

    final Map<String, JsonObject> users = new LinkedHashMap<String, JsonObject>();
    final Map<String, String> passwords = new HashMap<String, String>();
    /** user id -> security questions as "question\nanswer". */
    final Map<String, List<String>> questions = new HashMap<String, List<String>>();
    final Map<String, String> tokens = new HashMap<String, String>();
    final Set<String> signedInOnce = new HashSet<String>();
    final Map<String, JsonObject> schools = new LinkedHashMap<String, JsonObject>();
    final Map<String, JsonObject> classes = new LinkedHashMap<String, JsonObject>();
    /** kid user id -> student. */
    final Map<String, JsonObject> students = new LinkedHashMap<String, JsonObject>();
    /** mobile -> {code, issue time}. */
    final Map<String, String[]> vcodes = new HashMap<String, String[]>();
    final Map<String, JsonObject> qrcodes = new HashMap<String, JsonObject>();
    /**
     * No mail is delivered. Each address keeps only the text of its latest mail, so a second mail
     * to the same address replaces the first, whereas a real mail sender would deliver both.
     */
    final Map<String, String> mails = new HashMap<String, String>();
    String splashAd;
    /** The discovery area's endpoints and their test hooks. */
    public DiscoveryApi discovery;
    ClassesApi classesApi;
    ChatApi chatApi;
    public StudentsApi studentsApi;
    /** Notes in the order they were posted; medal id -> medal. */
    final List<JsonObject> notes = new ArrayList<JsonObject>();
    final Map<String, JsonObject> medals = new LinkedHashMap<String, JsonObject>();

    private Backend() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "xdd-backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::exchange);
        routes();
        // the system secretary user ("小秘书") every account can talk to
        JsonObject secretary = new JsonObject();
        secretary.addProperty("id", SECRETARY_ID);
        secretary.addProperty("name", "小秘书");
        secretary.addProperty("type", TYPE_PERSON);
        users.put(SECRETARY_ID, secretary);
    }

    public static Backend start() {
        try {
            Backend b = new Backend();
            b.server.start();
            return b;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---------------------------------------------------------------- routes

    void on(String method, String regex, Handler h) {
        routes.add(new Route(method, regex, h));
    }

    /** Serves the bytes stored under a name at prefix + name; 404 for a name not stored. */
    void serveFiles(String prefix, Map<String, byte[]> files) {
        server.createContext(prefix, ex -> {
            byte[] bytes = files.get(ex.getRequestURI().getPath().substring(prefix.length()));
            ex.sendResponseHeaders(bytes == null ? 404 : 200, bytes == null ? -1 : bytes.length);
            if (bytes != null) {
                OutputStream out = ex.getResponseBody();
                out.write(bytes);
                out.close();
            }
            ex.close();
        });
    }

    void routes() {
        on("GET", "initial", r -> data(initial()));
        on("GET", "geocoder/v2/?", this::geocoder);
        on("GET", "ads/splashscreenads", r -> {
            if (splashAd == null) {
                throw new Fail(404, 404, "no ad");
            }
            JsonObject o = new JsonObject();
            o.addProperty("code", 200);
            JsonObject ad = new JsonObject();
            ad.addProperty("imageUrl", splashAd);
            o.add("ad", ad);
            return o;
        });

        // account
        on("POST", "signin", this::signIn);
        on("POST", "s/signout", r -> {
            tokens.values().remove(r.userId);
            return ok();
        });
        on("POST", "reset", r -> {
            String email = r.need("email");
            JsonObject u = byLogin(email);
            if (u == null) {
                throw new Fail(401, 23, "no account with this email");
            }
            String pwd = sixDigits();
            passwords.put(str(u, "id"), pwd);
            mails.put(email, "新密码: " + pwd);
            return ok();
        });
        on("POST", "register/school/vcode", r -> {
            String mobile = checkMobile(r.p("mobile"));
            if (byLogin(mobile) != null) {
                throw new Fail(400, 2, "mobile already used");
            }
            issueVcode(mobile);
            return ok();
        });
        on("POST", "register/school", this::registerSchool);
        on("GET", "near/schools", this::nearSchools);

        // profile and users
        on("GET", "s/me/profile", r -> {
            JsonObject p = me(r).deepCopy();
            for (Map.Entry<String, JsonElement> e : PROFILE_DEFAULTS.entrySet()) {
                if (!p.has(e.getKey())) {
                    p.add(e.getKey(), e.getValue());
                }
            }
            return data(p);
        });
        on("POST", "s/users", r -> data(known(users, r.list("ids"))));

        on("POST", "s/medals", r -> data(known(medals, r.list("ids"))));

        // note search: hints are the distinct words of note texts that contain the keyword
        on("POST", "s/search/note/hint", r -> {
            String key = r.p("keyword") == null ? "" : r.p("keyword");
            Set<String> words = new LinkedHashSet<String>();
            for (JsonObject n : notes) {
                String text = str(n, "text") == null ? "" : str(n, "text");
                for (String w : text.split("[\\s\\p{Punct}，。！？、；：]+")) {
                    if (!w.isEmpty() && w.contains(key)) {
                        words.add(w);
                    }
                }
            }
            JsonArray a = new JsonArray();
            for (String w : words) {
                JsonObject k = new JsonObject();
                k.addProperty("keyword", w);
                a.add(k);
            }
            return data(a);
        });
        on("POST", "s/search/note", r -> {
            String key = r.need("keyword");
            int page = Integer.parseInt(r.need("page")), size = Integer.parseInt(r.need("pageSize"));
            List<JsonObject> found = new ArrayList<JsonObject>();
            for (int i = notes.size() - 1; i >= 0; i--) {
                if (str(notes.get(i), "text") != null && str(notes.get(i), "text").contains(key)) {
                    found.add(notes.get(i));
                }
            }
            JsonArray a = new JsonArray();
            for (int i = page * size; i < Math.min(found.size(), (page + 1) * size); i++) {
                a.add(found.get(i));
            }
            JsonObject o = new JsonObject();
            o.addProperty("total", found.size());
            o.add("notes", a);
            return data(o);
        });

        // security
        on("GET", "security/questions", r -> data(strings(Arrays.asList(QUESTIONS))));
        on("GET", "security/user/questions", r -> {
            List<String> qs = new ArrayList<String>();
            for (String qa : questionsOf(login(r.need("loginName")))) {
                qs.add(qa.split("\n", 2)[0]);
            }
            return data(strings(qs));
        });
        on("POST", "s/security/me/questions", r -> {
            checkPassword(r.userId, r.p("password"));
            JsonArray a = new JsonArray();
            for (String qa : questionsOf(users.get(r.userId))) {
                String[] s = qa.split("\n", 2);
                JsonObject o = new JsonObject();
                o.addProperty("q", s[0]);
                o.addProperty("a", s.length > 1 ? s[1] : "");
                a.add(o);
            }
            return data(a);
        });
        on("POST", "s/security/me/questions/change", r -> {
            checkPassword(r.userId, r.p("password"));
            List<String> qa = r.list("qa");
            if (qa.size() < 3) {
                throw new Fail(400, 3, "three questions needed");
            }
            questions.put(r.userId, new ArrayList<String>(qa.subList(0, 3)));
            users.get(r.userId).addProperty("questionsEnabled", 1);
            return ok();
        });
        on("POST", "security/questions/verify", r -> {
            verifyAnswers(login(r.need("loginName")), r.list("qa"));
            return ok();
        });
        on("POST", "security/questions/password/reset", r -> {
            JsonObject u = login(r.need("loginName"));
            verifyAnswers(u, r.list("qa"));
            passwords.put(str(u, "id"), r.need("password"));
            return data(account(u));
        });
        on("POST", "mobile/reset/password", r -> {
            String mobile = checkMobile(r.p("mobile"));
            JsonObject u = login(mobile);
            useVcode(mobile, r.p("vcode"));
            passwords.put(str(u, "id"), r.need("password"));
            return data(account(u));
        });
        on("POST", "s/security/me/password/change", r -> {
            checkPassword(r.userId, r.p("oldPassword"));
            passwords.put(r.userId, r.need("password"));
            users.get(r.userId).remove("initialPasswd");
            return ok();
        });

        // web sign-in by QR code
        on("POST", "s/qrcode/scan", r -> {
            JsonObject q = qrcode(r.p("uuid"), 1);
            q.addProperty("state", 1);
            q.addProperty("userId", r.userId);
            q.addProperty("domain", r.p("domain"));
            return ok();
        });
        on("POST", "s/qrcode/confirm", r -> {
            JsonObject q = qrcode(r.p("uuid"), 1);
            q.addProperty("state", 2);
            q.addProperty("userId", r.userId);
            return ok();
        });
        on("POST", "s/qrcode/cancel", r -> {
            qrcode(r.p("uuid"), 1).addProperty("state", 3);
            return ok();
        });
        on("GET", "s/qrcode/pull", r -> {
            JsonObject o = new JsonObject();
            o.addProperty("state", String.valueOf(qrcode(r.p("uuid"), 3).get("state").getAsInt()));
            return data(o);
        });

        // school
        on("GET", "s/y/school", r -> data(schools.get(str(me(r), "schoolId"))));
        on("POST", "s/y/school", r -> {
            JsonObject s = schools.get(str(me(r), "schoolId"));
            for (String k : new String[]{"area", "desc", "addr", "tel", "mobile", "contact", "url"}) {
                if (r.p(k) != null) {
                    s.addProperty(k, r.p(k));
                }
            }
            if (r.p("loc[long]") != null && r.p("loc[lat]") != null) {
                JsonObject loc = new JsonObject();
                loc.addProperty("long", Double.parseDouble(r.p("loc[long]")));
                loc.addProperty("lat", Double.parseDouble(r.p("loc[lat]")));
                s.add("loc", loc);
            }
            return ok();
        });
        on("GET", "s/y/schools", r -> {
            JsonArray a = new JsonArray();
            for (String sid : schoolsOf(me(r))) {
                a.add(schools.get(sid));
            }
            return data(a);
        });
        on("POST", "s/y/switch/school/([^/]+)", r -> {
            for (JsonObject u : users.values()) {
                if (r.g(1).equals(str(u, "schoolId")) && str(u, "mobile") != null
                        && str(u, "mobile").equals(str(me(r), "mobile"))) {
                    return data(account(u));
                }
            }
            throw new Fail(404, 404, "no account in this school");
        });
        on("POST", "s/y/staff", r -> {
            JsonObject s = schools.get(str(me(r), "schoolId"));
            if ("1".equals(r.p("hq")) && str(s, "parentSchoolId") != null) {
                s = schools.get(str(s, "parentSchoolId"));
            }
            JsonObject u = newPerson(r.need("name"), Integer.parseInt(r.need("type")), str(s, "id"), null);
            u.addProperty("gender", Integer.parseInt(r.p("gender") == null ? "0" : r.p("gender")));
            u.addProperty("isFromHq", "1".equals(r.p("hq")));
            if (u.get("who").getAsInt() == WHO_MASTER || u.get("who").getAsInt() == ClassesApi.WHO_ADMIN) {
                u.add("chargeOf", strings(Arrays.asList(str(s, "userId"))));
            }
            return data(u);
        });
        on("POST", "s/y/staff/([^/]+)", r -> {
            existing(r.g(1)).addProperty("name", r.need("name"));
            return ok();
        });
        on("DELETE", "s/y/school/([^/]+)/staff/([^/]+)", r -> {
            JsonObject u = existing(r.g(2));
            if (!r.g(1).equals(str(u, "schoolId"))) {
                throw new Fail(404, 404, "not a staff of this school");
            }
            users.remove(r.g(2));
            tokens.values().remove(r.g(2));
            return ok();
        });
        on("POST", "s/y/school/([^/]+)/staff/send", r -> {
            StringBuilder sb = new StringBuilder();
            for (JsonElement u : classesApi.staffOf(r.g(1))) {
                sb.append(loginLine(u.getAsJsonObject()));
            }
            mails.put(r.need("email"), sb.toString());
            return ok();
        });
        on("POST", "s/y/user/([^/]+)/password/reset", r -> {
            JsonObject u = existing(r.g(1));
            String pwd = sixDigits();
            u.addProperty("initialPasswd", pwd);
            passwords.put(r.g(1), pwd);
            return ok();
        });

        // students of a class
        on("GET", "s/y/class/([^/]+)/student", r -> data(studentsOf(clazz(r.g(1)))));
        on("POST", "s/y/class/([^/]+)/student", r -> {
            newStudent(clazz(r.g(1)), r.need("name"), r.p("mobile"));
            return ok();
        });
        on("POST", "s/y/class/([^/]+)/student/import", r -> {
            JsonObject c = clazz(r.g(1));
            for (String name : r.list("name")) {
                newStudent(c, name, null);
            }
            return data(studentsOf(c));
        });
        on("POST", "s/y/class/([^/]+)/student/update", r -> {
            JsonObject st = students.get(r.need("userId"));
            if (st == null || !r.g(1).equals(str(st, "classId"))) {
                throw new Fail(404, 404, "no such student");
            }
            renameStudent(st, r.need("name"));
            return ok();
        });
        on("POST", "s/y/class/([^/]+)/student/send", r -> {
            StringBuilder sb = new StringBuilder();
            for (JsonElement st : studentsOf(clazz(r.g(1)))) {
                for (String k : new String[]{"dadUserId", "momUserId"}) {
                    sb.append(loginLine(users.get(str(st.getAsJsonObject(), k))));
                }
            }
            mails.put(r.need("email"), sb.toString());
            return ok();
        });
        on("DELETE", "s/y/student/([^/]+)", r -> {
            JsonObject st = students.remove(r.g(1));
            if (st == null) {
                throw new Fail(404, 404, "no such student");
            }
            for (String k : new String[]{"userId", "dadUserId", "momUserId"}) {
                users.remove(str(st, k));
                tokens.values().remove(str(st, k));
            }
            return ok();
        });

        // each area of the app serves its endpoints from a class of its own beside this one,
        // registered here with one line: new XxxApi(this);
        new ImagesApi(this);
        discovery = new DiscoveryApi(this);
        chatApi = new ChatApi(this);
        classesApi = new ClassesApi(this);
        studentsApi = new StudentsApi(this);
        new MeApi(this);
        new PublishApi(this);
        new NotesApi(this);
        new PushApi(this);
    }

    // ---------------------------------------------------------------- handlers

    JsonElement signIn(Req r) {
        String name = r.need("loginName");
        JsonObject u = byLogin(name);
        if (u == null) {
            // 21: e-mail not bound, 22: mobile not bound, 23: no such account (ID)
            throw new Fail(401, name.contains("@") ? 21 : name.matches("^1\\d{10}$") ? 22 : 23,
                    "no account " + name);
        }
        if (r.p("passwd") == null || !r.p("passwd").equals(passwords.get(str(u, "id")))) {
            throw new Fail(401, 24, "wrong password");
        }
        JsonObject d = account(u);
        d.addProperty("firstSignIn", signedInOnce.add(str(u, "id")));
        return data(d);
    }

    JsonElement registerSchool(Req r) {
        String mobile = r.need("mobile"), passwd = r.need("passwd"), vcode = r.need("vcode");
        String area = r.need("area"), name = r.need("name");
        checkMobile(mobile);
        if (byLogin(mobile) != null) {
            throw new Fail(400, 2, "mobile already used");
        }
        useVcode(mobile, vcode);
        JsonObject s = newSchool(name, area);
        JsonObject master = newPerson("园长", WHO_MASTER, str(s, "id"), mobile);
        master.remove("initialPasswd");
        master.add("chargeOf", strings(Arrays.asList(str(s, "userId")))); // the master is in charge of the school account
        passwords.put(str(master, "id"), passwd);
        s.addProperty("master", str(master, "id"));
        return account(master);
    }

    JsonElement nearSchools(Req r) {
        String area = r.p("area");
        double[] at = null;
        if (r.p("lng") != null && r.p("lat") != null) {
            at = new double[]{Double.parseDouble(r.p("lng")), Double.parseDouble(r.p("lat"))};
        }
        if (area == null && at == null) {
            throw new Fail(400, 3, "area or position needed");
        }
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject s : schools.values()) {
            if (area == null || area.equals(str(s, "area"))) {
                found.add(s);
            }
        }
        if (at != null) {
            final double[] p = at;
            Collections.sort(found, (a, b) -> Double.compare(distance(a, p), distance(b, p)));
            if (area == null && found.size() > 10) {
                found = found.subList(0, 10);
            }
        }
        JsonArray a = new JsonArray();
        for (JsonObject s : found) {
            JsonObject o = new JsonObject();
            o.addProperty("id", str(s, "id"));
            o.addProperty("name", str(s, "name"));
            o.addProperty("area", str(s, "area"));
            a.add(o);
        }
        return data(a);
    }

    JsonElement geocoder(Req r) {
        String[] loc = r.p("location") == null ? new String[0] : r.p("location").split(",");
        JsonObject o = new JsonObject();
        if (loc.length != 2) {
            o.addProperty("status", 2);
            return o;
        }
        // A real reverse geocoder names the place at the point. Here any position, however far
        // from them, resolves to whichever of the five CITIES is nearest by squared degrees, and
        // only province and city are filled. For example, "22.6,114.1" is read as latitude 22.6
        // and longitude 114.1, which gives 广东省 深圳市.
        String[] city = nearestCity(Double.parseDouble(loc[1]), Double.parseDouble(loc[0]));
        JsonObject comp = new JsonObject();
        comp.addProperty("province", city[0]);
        comp.addProperty("city", city[1]);
        JsonObject result = new JsonObject();
        result.add("addressComponent", comp);
        o.addProperty("status", 0);
        o.add("result", result);
        return o;
    }

    JsonObject initial() {
        Map<String, JsonArray> byProvince = new LinkedHashMap<String, JsonArray>();
        for (String[] c : CITIES) {
            if (!byProvince.containsKey(c[0])) {
                byProvince.put(c[0], new JsonArray());
            }
            JsonObject city = new JsonObject();
            city.addProperty("name", c[1]);
            city.addProperty("code", c[2]);
            byProvince.get(c[0]).add(city);
        }
        JsonArray provinces = new JsonArray();
        for (Map.Entry<String, JsonArray> e : byProvince.entrySet()) {
            JsonObject p = new JsonObject();
            p.addProperty("name", e.getKey());
            p.add("cities", e.getValue());
            provinces.add(p);
        }
        JsonObject o = new JsonObject();
        o.add("provinces", provinces);
        o.add("covers", ImagesApi.covers(this));
        return o;
    }

    // ---------------------------------------------------------------- model

    String sixDigits() {
        return String.format("%06d", random.nextInt(1000000));
    }

    /** Milliseconds, rising with every call, so that order and "newer than" hold. */
    long now() {
        return lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
    }

    String newId() {
        return String.format("%024x", ++seq);
    }

    String newToken(String userId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, userId);
        return token;
    }

    /** The user's sign-in: the token it holds, or a new one when it holds none. */
    JsonObject account(JsonObject u) {
        String id = str(u, "id"), token = null;
        for (Map.Entry<String, String> e : tokens.entrySet()) {
            if (e.getValue().equals(id)) {
                token = e.getKey();
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("userId", id);
        o.addProperty("token", token != null ? token : newToken(id));
        o.addProperty("school", str(u, "schoolId"));
        return o;
    }

    JsonObject newUser(String name, int type, String schoolId) {
        JsonObject u = new JsonObject();
        u.addProperty("id", newId());
        u.addProperty("name", name);
        u.addProperty("type", type);
        u.addProperty("gender", 0);
        u.addProperty("schoolId", schoolId);
        users.put(str(u, "id"), u);
        return u;
    }

    /** A person who can sign in with the doudou number and the initial password. */
    JsonObject newPerson(String name, int who, String schoolId, String mobile) {
        JsonObject u = newUser(name, TYPE_PERSON, schoolId);
        u.addProperty("who", who);
        u.addProperty("mobile", mobile);
        u.addProperty("doudouNo", String.valueOf(++doudouSeq));
        String pwd = sixDigits();
        u.addProperty("initialPasswd", pwd);
        passwords.put(str(u, "id"), pwd);
        return u;
    }

    JsonObject newSchool(String name, String area) {
        JsonObject s = new JsonObject();
        s.addProperty("id", newId());
        s.addProperty("name", name);
        s.addProperty("area", area);
        s.addProperty("url", ""); // no website yet
        JsonObject org = newUser(name, TYPE_ORG, str(s, "id"));
        org.addProperty("orgType", 1);
        s.addProperty("userId", str(org, "id"));
        for (String k : new String[]{"teacherCreditsViewers", "classCreditsViewers", "parentsCreditsViewers"}) {
            s.addProperty(k, 1 << WHO_MASTER | 1 << ClassesApi.WHO_ADMIN); // bits by who: master and admin may view the boards
        }
        schools.put(str(s, "id"), s);
        return s;
    }

    JsonObject newStudent(JsonObject c, String name, String mobile) {
        String sid = str(c, "schoolId");
        JsonObject kid = newPerson(name, WHO_KID, sid, null);
        kid.addProperty("clsUserId", str(c, "userId"));
        JsonObject dad = newPerson(name + "爸爸", WHO_PARENT, sid, mobile);
        dad.addProperty("gender", 2);
        JsonObject mom = newPerson(name + "妈妈", WHO_PARENT, sid, null);
        mom.addProperty("gender", 1);
        JsonObject st = new JsonObject();
        st.addProperty("userId", str(kid, "id"));
        st.addProperty("dadUserId", str(dad, "id"));
        st.addProperty("momUserId", str(mom, "id"));
        st.addProperty("name", name);
        st.addProperty("classId", str(c, "id"));
        for (JsonObject u : new JsonObject[]{kid, dad, mom}) {
            u.addProperty("dadUserId", str(dad, "id"));
            u.addProperty("momUserId", str(mom, "id"));
        }
        students.put(str(kid, "id"), st);
        return st;
    }

    void renameStudent(JsonObject st, String name) {
        st.addProperty("name", name);
        users.get(str(st, "userId")).addProperty("name", name);
        users.get(str(st, "dadUserId")).addProperty("name", name + "爸爸");
        users.get(str(st, "momUserId")).addProperty("name", name + "妈妈");
    }

    JsonArray studentsOf(JsonObject c) {
        JsonArray a = new JsonArray();
        for (JsonObject st : students.values()) {
            if (str(c, "id").equals(str(st, "classId"))) {
                a.add(st);
            }
        }
        return a;
    }

    /** Schools the user belongs to (by the user and others with the same mobile), with branches. */
    Set<String> schoolsOf(JsonObject me) {
        Set<String> ids = new LinkedHashSet<String>();
        for (JsonObject u : users.values()) {
            if (u == me || (str(me, "mobile") != null && str(me, "mobile").equals(str(u, "mobile")))) {
                ids.add(str(u, "schoolId"));
            }
        }
        for (JsonObject s : schools.values()) {
            if (ids.contains(str(s, "parentSchoolId"))) {
                ids.add(str(s, "id"));
            }
        }
        ids.retainAll(schools.keySet());
        return ids;
    }

    JsonObject byLogin(String name) {
        for (JsonObject u : users.values()) {
            if (name.equals(str(u, "mobile")) || name.equals(str(u, "email")) || name.equals(str(u, "doudouNo"))) {
                return u;
            }
        }
        return null;
    }

    JsonObject login(String name) {
        JsonObject u = byLogin(name);
        if (u == null) {
            throw new Fail(404, 23, "no account " + name);
        }
        return u;
    }

    JsonObject me(Req r) {
        return users.get(r.userId);
    }

    JsonObject existing(String id) {
        JsonObject u = users.get(id);
        if (u == null) {
            throw new Fail(404, 404, "no such user");
        }
        return u;
    }

    JsonObject clazz(String id) {
        JsonObject c = classes.get(id);
        if (c == null) {
            throw new Fail(404, 404, "no such class");
        }
        return c;
    }

    /** The uuid's entry; 404 if unknown, 400 if it is already past maxState. */
    JsonObject qrcode(String uuid, int maxState) {
        JsonObject q = uuid == null ? null : qrcodes.get(uuid);
        if (q == null) {
            throw new Fail(404, 404, "no such qrcode");
        }
        if (q.get("state").getAsInt() > maxState) {
            throw new Fail(400, 4, "qrcode in state " + q.get("state").getAsInt());
        }
        return q;
    }

    List<String> questionsOf(JsonObject u) {
        List<String> qa = questions.get(str(u, "id"));
        return qa == null ? new ArrayList<String>() : qa;
    }

    /** Each entry is "question\nanswer" or the answer alone, in the order the questions were set. */
    void verifyAnswers(JsonObject u, List<String> given) {
        List<String> qa = questionsOf(u);
        if (qa.isEmpty()) {
            throw new Fail(400, 4, "no security questions set");
        }
        for (int i = 0; i < qa.size(); i++) {
            String g = i < given.size() ? given.get(i) : "";
            String answer = qa.get(i).split("\n", 2).length > 1 ? qa.get(i).split("\n", 2)[1] : "";
            if (!g.equals(qa.get(i)) && !g.equals(answer)) {
                throw new Fail(403, 25, "wrong answer");
            }
        }
    }

    void checkPassword(String userId, String pwd) {
        if (pwd == null || !pwd.equals(passwords.get(userId))) {
            throw new Fail(403, 24, "wrong password");
        }
    }

    static String checkMobile(String mobile) {
        if (mobile == null || mobile.length() != 11) {
            throw new Fail(400, 11, "mobile must have 11 digits");
        }
        if (!mobile.matches("^1\\d{10}$")) {
            throw new Fail(400, 12, "not a mobile number");
        }
        return mobile;
    }

    /** "Sends" a new code by SMS: kept with its issue time for useVcode (and lastVcode). */
    void issueVcode(String mobile) {
        vcodes.put(mobile, new String[]{sixDigits(), String.valueOf(System.currentTimeMillis())});
    }

    void useVcode(String mobile, String code) {
        String[] v = vcodes.get(mobile);
        if (v == null || !v[0].equals(code)) {
            throw new Fail(400, 1, "wrong verification code");
        }
        if (System.currentTimeMillis() - Long.parseLong(v[1]) > VCODE_LIFETIME) {
            throw new Fail(400, 23, "verification code expired");
        }
        vcodes.remove(mobile);
    }

    static String loginLine(JsonObject u) {
        return str(u, "name") + " " + str(u, "doudouNo") + " " + str(u, "initialPasswd") + "\n";
    }

    /** Distance (squared degrees) from the school's position, or its area's centre, to p. */
    static double distance(JsonObject s, double[] p) {
        double lng = 1000, lat = 1000;
        if (s.has("loc")) {
            lng = s.getAsJsonObject("loc").get("long").getAsDouble();
            lat = s.getAsJsonObject("loc").get("lat").getAsDouble();
        } else {
            for (String[] c : CITIES) {
                if (c[2].equals(str(s, "area"))) {
                    lat = Double.parseDouble(c[3]);
                    lng = Double.parseDouble(c[4]);
                }
            }
        }
        return (lng - p[0]) * (lng - p[0]) + (lat - p[1]) * (lat - p[1]);
    }

    static String[] nearestCity(double lng, double lat) {
        String[] best = CITIES[0];
        double bestD = Double.MAX_VALUE;
        for (String[] c : CITIES) {
            double dl = Double.parseDouble(c[4]) - lng, dt = Double.parseDouble(c[3]) - lat;
            if (dl * dl + dt * dt < bestD) {
                bestD = dl * dl + dt * dt;
                best = c;
            }
        }
        return best;
    }

    // ---------------------------------------------------------------- JSON helpers

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static JsonObject data(JsonElement d) {
        JsonObject o = new JsonObject();
        o.add("data", d);
        return o;
    }

    static JsonObject ok() {
        return data(new JsonObject());
    }

    /** The stored objects of the ids, in their order; ids not stored are left out. */
    static JsonArray known(Map<String, JsonObject> map, Iterable<String> ids) {
        JsonArray a = new JsonArray();
        for (String id : ids) {
            if (map.containsKey(id)) {
                a.add(map.get(id));
            }
        }
        return a;
    }

    static JsonArray strings(List<String> list) {
        JsonArray a = new JsonArray();
        for (String s : list) {
            a.add(s);
        }
        return a;
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void exchange(HttpExchange ex) throws IOException {
        int status = 200;
        JsonElement body;
        try {
            body = dispatch(ex);
        } catch (Fail f) {
            status = f.status;
            body = f.body != null ? f.body : error(f.code, f.getMessage());
        } catch (Exception e) {
            status = 500;
            body = error(500, String.valueOf(e));
        }
        // Gson leaves out null members, so an unset field is absent rather than "null".
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static JsonObject error(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        return o;
    }

    private JsonElement dispatch(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
        Req r = new Req();
        parseUrlEncoded(r, ex.getRequestURI().getRawQuery());
        parseBody(r, ex.getRequestHeaders().getFirst("Content-Type"), readAll(ex.getRequestBody()));
        synchronized (this) {
            for (Route route : routes) {
                Matcher m = route.pattern.matcher(path);
                if (route.method.equals(ex.getRequestMethod()) && m.matches()) {
                    r.path = m;
                    if (path.startsWith("s/")) {
                        r.userId = authorize(ex.getRequestHeaders().getFirst("Authorization"));
                    }
                    return route.handler.handle(r);
                }
            }
        }
        throw new Fail(404, 404, "no endpoint " + ex.getRequestMethod() + " " + path);
    }

    /** "userid:token" (or "Basic " + its base64) of a signed-in user, else 401. */
    private String authorize(String auth) {
        if (auth != null && auth.startsWith("Basic ")) {
            auth = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        }
        int colon = auth == null ? -1 : auth.indexOf(':');
        if (colon < 0 || !auth.substring(0, colon).equals(tokens.get(auth.substring(colon + 1)))
                || !users.containsKey(auth.substring(0, colon))) {
            throw new Fail(401, 401, "unauthorized");
        }
        return auth.substring(0, colon);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseUrlEncoded(Req r, String s) throws IOException {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            r.add(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private static void parseBody(Req r, String type, byte[] body) throws IOException {
        if (body.length == 0) {
            return;
        }
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(r, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), body);
        } else {
            parseUrlEncoded(r, new String(body, StandardCharsets.UTF_8));
        }
    }

    /** Text parts become parameters; file parts are kept in r.files by field name. */
    private static void parseMultipart(Req r, String boundary, byte[] body) {
        // ISO-8859-1 maps bytes 1:1, so file contents survive the split.
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!name.find()) {
                continue;
            }
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (head.contains("filename=")) {
                r.files.put(name.group(1), bytes);
            } else {
                r.add(name.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    // ---------------------------------------------------------------- test access

    /** The verification code last "sent by SMS" to this mobile, or null. */
    public synchronized String lastVcode(String mobile) {
        String[] v = vcodes.get(mobile);
        return v == null ? null : v[0];
    }

    /** The text of the last mail "sent" to this address, or null. */
    public synchronized String lastMail(String address) {
        return mails.get(address);
    }

    /** Stores the splash-screen ad; null removes it. */
    public synchronized void setSplashAd(String imageUrl) {
        splashAd = imageUrl;
    }

    /** A web page asks to sign in by QR code: returns the uuid it shows. */
    public synchronized String qrLogin() {
        String uuid = UUID.randomUUID().toString();
        JsonObject q = new JsonObject();
        q.addProperty("state", 0);
        qrcodes.put(uuid, q);
        return uuid;
    }

    /** 0 waiting, 1 scanned, 2 confirmed, 3 cancelled; -1 unknown. */
    public synchronized int qrState(String uuid) {
        JsonObject q = qrcodes.get(uuid);
        return q == null ? -1 : q.get("state").getAsInt();
    }

    public synchronized String userIdOf(String loginName) {
        JsonObject u = byLogin(loginName);
        return u == null ? null : str(u, "id");
    }

    /** Adds a medal; returns its id. */
    public synchronized String addMedal(String name) {
        JsonObject m = new JsonObject();
        m.addProperty("id", newId());
        m.addProperty("name", name);
        medals.put(str(m, "id"), m);
        return str(m, "id");
    }

    /** Adds a text note posted now by the user, awarding the given medals; returns its id. */
    public synchronized String addNote(String senderId, String text, String... medalIds) {
        JsonObject n = new JsonObject();
        n.addProperty("id", newId());
        n.addProperty("createAt", System.currentTimeMillis());
        n.addProperty("senderId", senderId);
        n.addProperty("noteType", 1);
        n.addProperty("text", text);
        n.add("medals", strings(Arrays.asList(medalIds)));
        notes.add(n);
        return str(n, "id");
    }
}
