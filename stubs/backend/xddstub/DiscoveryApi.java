// Stand-in backend, discovery area: the carousel ads and their visits, the articles (list and
// pages under /wenzhang/), the daily check-in, and the small-app service under "smallApp/" (the
// app's NewsUrl.HOME_dev): sign-in by SMS code, nearby kindergartens with favourites and recently
// viewed ones, toys and books with comments and communications, teacher jobs. Errors of these
// endpoints carry {"error": code}, the codes the app's ExceptionUtils knows.
package xddstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DiscoveryApi {

    static final String APP = "smallApp/2/";

    final Backend b;
    final Map<String, JsonObject> ads = new LinkedHashMap<String, JsonObject>();
    final Map<String, JsonObject> articles = new LinkedHashMap<String, JsonObject>();
    /** user id -> check-in times "yyyy-MM-dd HH:mm:ss", oldest first. */
    final Map<String, List<String>> checkins = new HashMap<String, List<String>>();
    /** small-app users: mobile -> user, token -> user id. */
    final Map<String, JsonObject> appUsers = new HashMap<String, JsonObject>();
    final Map<String, String> appTokens = new HashMap<String, String>();
    final Map<String, JsonObject> kinders = new LinkedHashMap<String, JsonObject>();
    /** user id -> favourite / recently viewed kindergarten ids (most recent last). */
    final Map<String, Set<String>> favourites = new HashMap<String, Set<String>>();
    final Map<String, Set<String>> recent = new HashMap<String, Set<String>>();
    final Map<String, JsonObject> toys = new LinkedHashMap<String, JsonObject>();
    /** Comments ("pinglun") and communications ("goutong") on toys, oldest first. */
    final List<JsonObject> toyNotes = new ArrayList<JsonObject>();
    final List<JsonObject> jobs = new ArrayList<JsonObject>();

    DiscoveryApi(Backend b) {
        this.b = b;
        b.on("GET", "ads/slidescreenads", r -> {
            JsonObject o = code200();
            o.add("ads", values(ads.values()));
            return o;
        });
        b.on("POST", "ads/([^/]+)/visit", r -> {
            JsonObject ad = found(ads, r.g(1));
            ad.addProperty("visits", ad.get("visits").getAsInt() + 1);
            return code200();
        });
        b.on("GET", "s/wenzhangs", r -> {
            List<JsonObject> all = new ArrayList<JsonObject>(articles.values());
            Collections.reverse(all);
            int offset = Integer.parseInt(r.need("offset")), limit = Integer.parseInt(r.need("limit"));
            JsonObject o = new JsonObject();
            o.addProperty("totalCount", all.size());
            o.add("items", values(all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size()))));
            return o;
        });
        b.server.createContext("/wenzhang/", this::articlePage);
        b.on("GET", "s/me/checkin", r -> checkinState(r.userId));
        b.on("POST", "s/me/checkin", r -> {
            if (!checkinState(r.userId).get("canCheckIn").getAsBoolean()) {
                // okhttputils hands only 404 and 5xx answers to the app's onError, where it shows the code
                throw refuse(404, "TooFrequent");
            }
            listOf(checkins, r.userId).add(time(new Date()));
            return Backend.ok();
        });
        smallApp();
    }

    private void smallApp() {
        b.on("POST", APP + "lbs/userGetValidCode", r -> {
            String mobile = mobile(r);
            b.issueVcode(mobile);
            return code200();
        });
        b.on("POST", APP + "lbs/userLogin", r -> {
            String mobile = mobile(r), code = r.p("code");
            String[] v = b.vcodes.get(mobile);
            if (code == null || code.isEmpty()) {
                throw refuse(400, "MissingVerifyCode");
            }
            if (v == null || !v[0].equals(code)) {
                throw refuse(400, "InvalidVerifyCode");
            }
            if (System.currentTimeMillis() - Long.parseLong(v[1]) > Backend.VCODE_LIFETIME) {
                throw refuse(400, "VerifyCodeExpired");
            }
            b.vcodes.remove(mobile);
            JsonObject u = appUsers.get(mobile);
            JsonObject o = code200();
            o.addProperty("flag", u == null ? "1" : "0"); // 1: a user new to the small app
            if (u == null) {
                u = new JsonObject();
                u.addProperty("userID", b.newId());
                u.addProperty("name", "用户" + mobile.substring(7));
                appUsers.put(mobile, u);
            }
            String token = b.newId() + Long.toHexString(b.random.nextLong());
            appTokens.put(token, Backend.str(u, "userID"));
            o.addProperty("userID", Backend.str(u, "userID"));
            o.addProperty("token", token);
            return o;
        });

        // nearby kindergartens: nearest first, marked "favourite" for the signed-in user
        b.on("GET", APP + "lbs/schools", r -> {
            final double lng = Double.parseDouble(r.need("lng")), lat = Double.parseDouble(r.need("lat"));
            String user = r.p("token") == null ? null : appTokens.get(r.p("token"));
            List<JsonObject> all = new ArrayList<JsonObject>(kinders.values());
            Collections.sort(all, (x, y) -> Double.compare(metres(x, lng, lat), metres(y, lng, lat)));
            JsonArray a = new JsonArray();
            for (JsonObject k : all) {
                JsonObject s = kinder(k, user);
                s.addProperty("distance", Math.round(metres(k, lng, lat)));
                a.add(s);
            }
            JsonObject o = code200();
            o.add("schools", a);
            return o;
        });
        b.on("GET", APP + "s/lbs/school/([^/]+)", r -> {
            JsonObject o = code200();
            o.add("school", kinder(found(kinders, r.g(1)), appUser(r)));
            return o;
        });
        b.on("POST", APP + "s/lbs/schools/favourite", r -> {
            found(kinders, r.need("schoolID"));
            setOf(favourites, appUser(r)).add(r.need("schoolID"));
            return code200();
        });
        b.on("GET", APP + "s/lbs/schools/favourite", r -> kinderList(favourites, appUser(r)));
        b.on("POST", APP + "s/lbs/schools/recent", r -> {
            found(kinders, r.need("schoolID"));
            Set<String> ids = setOf(recent, appUser(r));
            ids.remove(r.p("schoolID"));
            ids.add(r.p("schoolID"));
            return code200();
        });
        b.on("GET", APP + "s/lbs/schools/recent", r -> kinderList(recent, appUser(r)));

        // toys and books
        b.on("GET", APP + "s/twj/items", r -> {
            appUser(r);
            List<JsonObject> all = new ArrayList<JsonObject>(toys.values());
            Collections.reverse(all);
            JsonObject o = code200();
            o.add("items", values(all));
            return o;
        });
        b.on("GET", APP + "s/twj/item/([^/]+)", r -> {
            String user = appUser(r);
            JsonObject toy = found(toys, r.g(1));
            String kind = "goutong".equals(r.p("type")) ? "goutong" : "pinglun";
            JsonArray notes = new JsonArray();
            for (JsonObject n : toyNotes) {
                // comments are public; a communication with the seller only shows to the one who wrote it
                if (toy.get("_id").equals(n.get("toyID")) && kind.equals(Backend.str(n, "kind"))
                        && (kind.equals("pinglun") || user.equals(Backend.str(n, "userID")))) {
                    notes.add(n);
                }
            }
            JsonObject o = code200();
            o.add("item", toy);
            o.add("comments", notes);
            return o;
        });
        b.on("POST", APP + "s/twj/item/([^/]+)/comment", r -> {
            String user = appUser(r);
            JsonObject toy = found(toys, r.g(1));
            JsonObject n = new JsonObject();
            n.add("toyID", toy.get("_id"));
            n.addProperty("kind", "goutong".equals(r.p("type")) ? "goutong" : "pinglun");
            n.addProperty("userID", user);
            for (JsonObject u : appUsers.values()) {
                if (user.equals(Backend.str(u, "userID"))) {
                    n.add("name", u.get("name"));
                }
            }
            n.addProperty("text", r.need("text"));
            n.addProperty("publishTime", time(new Date()));
            toyNotes.add(n);
            return code200();
        });
        // the toys the user commented on or communicated about, latest first, with the time of the last one
        b.on("GET", APP + "s/twj/my/(pinglun|goutong)", r -> {
            String user = appUser(r);
            Map<String, JsonObject> mine = new LinkedHashMap<String, JsonObject>();
            for (int i = toyNotes.size() - 1; i >= 0; i--) {
                JsonObject n = toyNotes.get(i), toy = toys.get(Backend.str(n, "toyID"));
                if (user.equals(Backend.str(n, "userID")) && r.g(1).equals(Backend.str(n, "kind"))
                        && !mine.containsKey(Backend.str(toy, "_id"))) {
                    JsonObject e = new JsonObject();
                    e.add("ID", toy.get("_id"));
                    e.add("mainPage", toy.getAsJsonArray("twjImage").get(0));
                    for (String k : new String[]{"twjTitle", "salePrice", "origPrice"}) {
                        e.add(k, toy.get(k));
                    }
                    e.add("publishTime", n.get("publishTime"));
                    mine.put(Backend.str(toy, "_id"), e);
                }
            }
            JsonObject o = code200();
            o.add("items", values(mine.values()));
            return o;
        });

        // teacher recruitment
        b.on("GET", APP + "s/recruit/jobs", r -> {
            appUser(r);
            List<JsonObject> all = new ArrayList<JsonObject>(jobs);
            Collections.reverse(all);
            JsonObject o = code200();
            o.add("jobs", values(all));
            return o;
        });
    }

    // ---------------------------------------------------------------- helpers

    static Backend.Fail refuse(int status, String error) {
        Backend.Fail f = new Backend.Fail(status, status, error);
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        f.body = o;
        return f;
    }

    static JsonObject code200() {
        JsonObject o = new JsonObject();
        o.addProperty("code", 200);
        return o;
    }

    static JsonArray values(Iterable<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list) {
            a.add(o);
        }
        return a;
    }

    static JsonObject found(Map<String, JsonObject> map, String id) {
        JsonObject o = id == null ? null : map.get(id);
        if (o == null) {
            throw refuse(404, "NoAccessRight");
        }
        return o;
    }

    static <T> List<T> listOf(Map<String, List<T>> map, String key) {
        if (!map.containsKey(key)) {
            map.put(key, new ArrayList<T>());
        }
        return map.get(key);
    }

    static Set<String> setOf(Map<String, Set<String>> map, String key) {
        if (!map.containsKey(key)) {
            map.put(key, new LinkedHashSet<String>());
        }
        return map.get(key);
    }

    static String time(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
    }

    static String mobile(Backend.Req r) {
        String mobile = r.p("mobile");
        if (mobile == null || mobile.isEmpty()) {
            throw refuse(400, "MissingMobile");
        }
        if (!mobile.matches("^1\\d{10}$")) {
            throw refuse(400, "InvalidMobile");
        }
        return mobile;
    }

    /** The small-app user of the request's token. */
    String appUser(Backend.Req r) {
        String token = r.p("token");
        if (token == null || token.isEmpty()) {
            throw refuse(401, "MissingAccessToken");
        }
        if (!appTokens.containsKey(token)) {
            throw refuse(401, "InvalidAccessToken");
        }
        return appTokens.get(token);
    }

    JsonObject checkinState(String userId) {
        List<String> times = listOf(checkins, userId);
        String today = time(new Date()).substring(0, 10);
        String last = times.isEmpty() ? null : times.get(times.size() - 1);
        // consecutive days up to today, or up to yesterday before today's check-in
        long day = 24 * 3600 * 1000L, t = System.currentTimeMillis();
        if (dayOf(times, t) == null) {
            t -= day;
        }
        int days = 0;
        for (; dayOf(times, t) != null; t -= day) {
            days++;
        }
        JsonObject o = new JsonObject();
        o.addProperty("canCheckIn", last == null || !last.startsWith(today));
        o.addProperty("lastCheckInDate", last == null ? null : last.substring(0, 10));
        o.addProperty("lastCheckInTime", last == null ? null : last.substring(11));
        o.addProperty("currentPoints", times.size());
        o.addProperty("consecutiveCheckInDays", days);
        return o;
    }

    /** The check-in time on the day of t, or null. */
    static String dayOf(List<String> times, long t) {
        String day = time(new Date(t)).substring(0, 10);
        for (String s : times) {
            if (s.startsWith(day)) {
                return s;
            }
        }
        return null;
    }

    static double metres(JsonObject k, double lng, double lat) {
        double dx = (k.get("lng").getAsDouble() - lng) * Math.cos(Math.toRadians(lat)), dy = k.get("lat").getAsDouble() - lat;
        return Math.sqrt(dx * dx + dy * dy) * 111320;
    }

    JsonObject kinder(JsonObject k, String user) {
        JsonObject s = k.deepCopy();
        s.addProperty("favourite", user != null && setOf(favourites, user).contains(Backend.str(k, "_id")));
        int count = 0;
        for (Set<String> f : favourites.values()) {
            count += f.contains(Backend.str(k, "_id")) ? 1 : 0;
        }
        s.addProperty("favouriteCount", count);
        return s;
    }

    JsonObject kinderList(Map<String, Set<String>> map, String user) {
        List<String> ids = new ArrayList<String>(setOf(map, user));
        Collections.reverse(ids);
        JsonArray a = new JsonArray();
        for (String id : ids) {
            a.add(kinder(kinders.get(id), user));
        }
        JsonObject o = code200();
        o.add("schools", a);
        return o;
    }

    /** GET /wenzhang/<id>?mode=app|web: the article as a web page; the app's reading counts a visit. */
    private void articlePage(HttpExchange ex) throws IOException {
        String id = ex.getRequestURI().getPath().substring("/wenzhang/".length());
        String html;
        int status = 200;
        synchronized (b) {
            JsonObject a = articles.get(id);
            if (a == null) {
                status = 404;
                html = "<html><body>文章不存在</body></html>";
            } else {
                if (String.valueOf(ex.getRequestURI().getQuery()).contains("mode=app")) {
                    a.addProperty("visit", a.get("visit").getAsInt() + 1);
                }
                html = "<html><head><meta charset=\"utf-8\"><title>" + Backend.str(a, "title") + "</title></head><body><h1>"
                        + Backend.str(a, "title") + "</h1><p>" + Backend.str(a, "author") + " " + Backend.str(a, "createAt")
                        + "</p><p>" + Backend.str(a, "text") + "</p></body></html>";
            }
        }
        byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    // ---------------------------------------------------------------- test access (what the site's editors and users add)

    /** Adds a carousel ad opening the URL target when targetType is "url"; returns its id. */
    public String addAd(String imageUrl, String targetType, String target) {
        synchronized (b) {
            JsonObject ad = new JsonObject();
            ad.addProperty("id", b.newId());
            ad.addProperty("imageUrl", imageUrl);
            ad.addProperty("type", "image");
            ad.addProperty("targetType", targetType);
            ad.addProperty("target", target);
            ad.addProperty("visits", 0);
            ads.put(Backend.str(ad, "id"), ad);
            return Backend.str(ad, "id");
        }
    }

    public void removeAd(String id) {
        synchronized (b) {
            ads.remove(id);
        }
    }

    public int adVisits(String id) {
        synchronized (b) {
            return ads.get(id).get("visits").getAsInt();
        }
    }

    /** Publishes an article now; returns its id. */
    public String addArticle(String title, String author, String text) {
        synchronized (b) {
            JsonObject a = new JsonObject();
            a.addProperty("id", b.newId());
            a.addProperty("title", title);
            a.addProperty("author", author);
            a.addProperty("text", text);
            a.addProperty("createAt", time(new Date()).substring(0, 10));
            a.addProperty("visit", 0);
            articles.put(Backend.str(a, "id"), a);
            return Backend.str(a, "id");
        }
    }

    public String addKindergarten(String name, String address, double lng, double lat, String... images) {
        synchronized (b) {
            JsonObject k = new JsonObject();
            k.addProperty("_id", b.newId());
            k.addProperty("name", name);
            k.addProperty("address", address);
            k.addProperty("lng", lng);
            k.addProperty("lat", lat);
            k.add("images", Backend.strings(java.util.Arrays.asList(images)));
            kinders.put(Backend.str(k, "_id"), k);
            return Backend.str(k, "_id");
        }
    }

    /** A toy or book ("toy"/"book") offered by a seller; returns its id. */
    public String addToy(String seller, String address, String type, String title, String salePrice,
                         String origPrice, String... images) {
        synchronized (b) {
            JsonObject t = new JsonObject();
            t.addProperty("_id", b.newId());
            t.addProperty("type", type);
            t.addProperty("twjTitle", title);
            t.add("twjImage", Backend.strings(java.util.Arrays.asList(images)));
            t.addProperty("salePrice", salePrice);
            t.addProperty("origPrice", origPrice);
            t.addProperty("name", seller);
            t.addProperty("address", address);
            toys.put(Backend.str(t, "_id"), t);
            return Backend.str(t, "_id");
        }
    }

    public void addJob(String school, String title, String salary, String address) {
        synchronized (b) {
            JsonObject j = new JsonObject();
            j.addProperty("_id", b.newId());
            j.addProperty("school", school);
            j.addProperty("title", title);
            j.addProperty("salary", salary);
            j.addProperty("address", address);
            j.addProperty("createAt", time(new Date()).substring(0, 10));
            jobs.add(j);
        }
    }
}
