// Stand-in backend, students and daily checks area: a class's daily check-in, check-out and health
// check (kept per class and day), the history of those records, medals issued to students (each
// issue is posted as a note about the students carrying the medal), and the web page's QR code
// for importing the school's contacts.
package xddstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static xddstub.Backend.Fail;
import static xddstub.Backend.data;
import static xddstub.Backend.ok;
import static xddstub.Backend.str;
import static xddstub.Backend.strings;

public class StudentsApi {

    static final int WHO_ADMIN = 2, WHO_DOCTOR = 4;

    final Backend b;
    /** class id -> day (yyyy-MM-dd) -> {date, checkIn[], checkOut[], healthCheck[{userId, status, detail}]}. */
    final Map<String, TreeMap<String, JsonObject>> days = new TreeMap<String, TreeMap<String, JsonObject>>();

    StudentsApi(Backend b) {
        this.b = b;
        b.on("GET", "s/y/class/([^/]+)/(checkin|checkout)", r -> {
            JsonObject day = today(b.clazz(r.g(1)));
            return data(day.getAsJsonArray(r.g(2).equals("checkin") ? "checkIn" : "checkOut"));
        });
        b.on("POST", "s/y/class/([^/]+)/(checkin|checkout)", r -> {
            JsonObject c = inCharge(r);
            JsonArray list = today(c).getAsJsonArray(r.g(2).equals("checkin") ? "checkIn" : "checkOut");
            for (String id : r.list("userId")) {
                studentOf(c, id);
            }
            for (String id : r.list("userId")) {
                if (!list.contains(new JsonPrimitive(id))) {
                    list.add(id);
                }
            }
            return ok();
        });
        b.on("GET", "s/y/class/([^/]+)/healthcheck", r -> data(today(b.clazz(r.g(1))).getAsJsonArray("healthCheck")));
        b.on("POST", "s/y/class/([^/]+)/healthcheck", r -> {
            JsonObject c = inCharge(r);
            List<String> ids = r.list("userId"), status = r.list("status"), details = r.list("detail");
            if (ids.isEmpty() || status.size() != ids.size() || details.size() != ids.size()) {
                throw new Fail(400, 3, "one status and one detail for each student");
            }
            JsonArray checks = new JsonArray();
            for (int i = 0; i < ids.size(); i++) {
                studentOf(c, ids.get(i));
                int s = Integer.parseInt(status.get(i));
                if (s < 0 || s > 2 || details.get(i).length() > 500) {
                    throw new Fail(400, 4, "status 0..2, detail at most 500 characters");
                }
                JsonObject hc = new JsonObject();
                hc.addProperty("userId", ids.get(i));
                hc.addProperty("status", s);
                hc.addProperty("detail", details.get(i));
                checks.add(hc);
            }
            today(c).add("healthCheck", checks);
            return ok();
        });
        b.on("GET", "s/y/class/([^/]+)/dailycheck/history", r -> {
            JsonArray a = new JsonArray();
            for (JsonObject day : daysOf(b.clazz(r.g(1))).descendingMap().values()) {
                a.add(day);
            }
            return data(a);
        });

        // medals: all of them; issuing one to students of a class the sender is in charge of
        b.on("GET", "s/medals", r -> {
            JsonArray a = new JsonArray();
            for (JsonObject m : b.medals.values()) {
                a.add(m);
            }
            return data(a);
        });
        b.on("POST", "s/medals/([^/]+)/issue", r -> {
            JsonObject m = b.medals.get(r.g(1));
            if (m == null) {
                throw new Fail(404, 404, "no such medal");
            }
            List<String> kids = r.list("userId");
            if (kids.isEmpty()) {
                throw new Fail(400, 3, "no student");
            }
            for (String id : kids) {
                JsonObject st = b.students.get(id);
                if (st == null) {
                    throw new Fail(400, 4, "not a student: " + id);
                }
                checkCharge(b.me(r), b.clazz(str(st, "classId")));
            }
            JsonObject n = new JsonObject();
            n.addProperty("id", b.newId());
            n.addProperty("createAt", System.currentTimeMillis());
            n.addProperty("senderId", r.userId);
            n.addProperty("noteType", 1);
            n.addProperty("text", str(m, "name"));
            n.add("abouts", strings(kids));
            n.add("medals", strings(Arrays.asList(r.g(1))));
            b.notes.add(n);
            return data(n);
        });
    }

    JsonObject today(JsonObject c) {
        String date = LocalDate.now().toString();
        TreeMap<String, JsonObject> map = daysOf(c);
        JsonObject day = map.get(date);
        if (day == null) {
            day = new JsonObject();
            day.addProperty("date", date);
            day.add("checkIn", new JsonArray());
            day.add("checkOut", new JsonArray());
            day.add("healthCheck", new JsonArray());
            map.put(date, day);
        }
        return day;
    }

    TreeMap<String, JsonObject> daysOf(JsonObject c) {
        TreeMap<String, JsonObject> map = days.get(str(c, "id"));
        if (map == null) {
            days.put(str(c, "id"), map = new TreeMap<String, JsonObject>());
        }
        return map;
    }

    /** The class of the path, if the signed-in user is in charge of it; else 403. */
    JsonObject inCharge(Backend.Req r) {
        JsonObject c = b.clazz(r.g(1));
        checkCharge(b.me(r), c);
        return c;
    }

    /** Masters, admins and doctors of the class's school, and the staff in charge of the class. */
    static void checkCharge(JsonObject me, JsonObject c) {
        int who = me.has("who") ? me.get("who").getAsInt() : -1;
        boolean ok = str(c, "schoolId").equals(str(me, "schoolId")) && (who == Backend.WHO_MASTER || who == WHO_ADMIN
                || who == WHO_DOCTOR || ClassesApi.chargeOf(me).contains(str(c, "userId")));
        if (!ok) {
            throw new Fail(403, 403, "not in charge of the class");
        }
    }

    /** 400 unless the user is a student of the class. */
    JsonObject studentOf(JsonObject c, String userId) {
        JsonObject st = b.students.get(userId);
        if (st == null || !str(c, "id").equals(str(st, "classId"))) {
            throw new Fail(400, 4, "not a student of the class: " + userId);
        }
        return st;
    }

    // ---------------------------------------------------------------- test access

    /** A web page of the school asks to import the contacts: the text of the QR code it shows. */
    public String importContactsQr() {
        return b.url() + "qrcode?uuid=" + b.qrLogin() + "&domain=contacts";
    }

    /** Names of the medals issued to the student, in the order issued. */
    public List<String> medalsOf(String userId) {
        synchronized (b) {
            List<String> names = new ArrayList<String>();
            for (JsonObject n : b.notes) {
                if (n.has("abouts") && n.getAsJsonArray("abouts").contains(new JsonPrimitive(userId))) {
                    for (JsonElement id : n.getAsJsonArray("medals")) {
                        names.add(str(b.medals.get(id.getAsString()), "name"));
                    }
                }
            }
            return names;
        }
    }

    /** Today's record of the class as JSON text: checkIn, checkOut, healthCheck. */
    public String today(String classId) {
        synchronized (b) {
            return today(b.clazz(classId)).toString();
        }
    }
}
