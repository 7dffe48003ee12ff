// Stand-in backend, classes and school area: class lists, creating and renaming classes, class
// managers and staff classes, transfers, class parents and their activity, staff lists, join
// requests. Computed from Backend's stored users, schools, classes, students and notes.
package xddstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static xddstub.Backend.Fail;
import static xddstub.Backend.data;
import static xddstub.Backend.ok;
import static xddstub.Backend.str;
import static xddstub.Backend.strings;

/**
 * Imitates the server's class and staff routes by registering handlers on the Backend in the
 * constructor, and each handler reads and changes Backend's shared maps of schools, classes,
 * users, students and notes, plus this class's own join-request map. A created class gets its own
 * organisation user, and that user's id is the link used elsewhere: staff "chargeOf" lists hold
 * it, and a moved kid's "clsUserId" is set to it. Both transfer routes and an accepted join
 * request go through moveStudent, which rewrites the student's class and the school of the kid and
 * both parents. The static helpers lock on the Backend to add branch schools and pending join
 * requests, which the accept and reject routes later settle.
 */
public class ClassesApi {

    static final String CLASS_SUFFIX = "班";
    static final int WHO_ADMIN = 2, WHO_DOCTOR = 4;
    static final long DAY = 24 * 3600 * 1000L;

    final Backend b;
    /** join request id -> {id, reason, createAt, state, kid, user, cls}. */
    final Map<String, JsonObject> joinRequests = new LinkedHashMap<String, JsonObject>();

    ClassesApi(Backend b) {
        this.b = b;
        b.on("GET", "s/y/school/([^/]+)/classes", r -> data(classesOf(r.g(1), false)));
        b.on("GET", "s/y/school/([^/]+)/classes/archived", r -> data(classesOf(r.g(1), true)));
        b.on("GET", "s/y/classes", r -> {
            JsonArray a = new JsonArray();
            List<String> mine = chargeOf(b.me(r));
            for (JsonObject c : b.classes.values()) {
                if (mine.contains(str(c, "userId"))) {
                    a.add(c);
                }
            }
            return data(a);
        });
        b.on("POST", "s/y/class", r -> {
            // the app takes the name typed before its "班" label
            String name = r.need("name").trim() + CLASS_SUFFIX;
            String sid = r.p("schoolId") != null ? r.p("schoolId") : str(b.me(r), "schoolId");
            JsonObject s = school(sid);
            if (byName(sid, name) != null) {
                throw new Fail(400, 5, name);
            }
            JsonObject c = new JsonObject();
            c.addProperty("id", b.newId());
            c.addProperty("name", name);
            c.addProperty("schoolId", sid);
            JsonObject org = b.newUser(name, Backend.TYPE_ORG, sid);
            org.addProperty("orgType", 3);
            org.addProperty("topOrgUserId", str(s, "userId"));
            c.addProperty("userId", str(org, "id"));
            b.classes.put(str(c, "id"), c);
            return data(c);
        });
        b.on("POST", "s/y/class/([^/]+)/rename", r -> {
            JsonObject c = b.clazz(r.g(1));
            String name = r.need("name").trim();
            JsonObject other = byName(str(c, "schoolId"), name);
            if (other != null && other != c) {
                throw new Fail(400, 5, name);
            }
            c.addProperty("name", name);
            b.existing(str(c, "userId")).addProperty("name", name);
            return data(c);
        });
        b.on("POST", "s/y/staff/([^/]+)/classes", r -> {
            JsonObject u = b.existing(r.g(1));
            int who = u.has("who") ? u.get("who").getAsInt() : -1;
            if (!str(u, "schoolId").equals(str(b.me(r), "schoolId")) || (who != 1 && who != 3)) {
                throw new Fail(403, 403, "classes are assigned to teachers of this school only");
            }
            List<String> classUsers = new ArrayList<String>();
            for (String id : r.list("classIds")) {
                JsonObject c = b.classes.get(id);
                if (c == null || !str(c, "schoolId").equals(str(u, "schoolId"))) {
                    throw new Fail(400, 4, "no such class in the school: " + id);
                }
                classUsers.add(str(c, "userId"));
            }
            u.add("chargeOf", strings(classUsers));
            return ok();
        });
        b.on("POST", "s/y/class/managers", r -> {
            JsonObject c = classOfUser(r.need("classUserId"));
            String cu = str(c, "userId");
            List<String> managers = r.list("userIds");
            for (JsonObject u : b.users.values()) {
                if (!str(c, "schoolId").equals(str(u, "schoolId")) || !u.has("who") || u.get("who").getAsInt() > WHO_DOCTOR
                        || u.get("who").getAsInt() == 3) { // staff only; form masters keep their class
                    continue;
                }
                List<String> charge = chargeOf(u);
                charge.remove(cu);
                if (managers.contains(str(u, "id"))) {
                    charge.add(cu);
                }
                u.add("chargeOf", strings(charge));
            }
            return ok();
        });
        b.on("POST", "s/y/class/transfer", r -> {
            JsonObject st = student(r.need("userId"), r.need("oldClassId"));
            JsonObject to = b.clazz(r.need("newClassId"));
            if (!str(to, "schoolId").equals(str(b.clazz(str(st, "classId")), "schoolId"))) {
                throw new Fail(400, 4, "class of another school");
            }
            moveStudent(st, to);
            return ok();
        });
        b.on("POST", "s/y/transfer/student", r -> {
            JsonObject st = student(r.need("userId"), r.need("oldClassId"));
            JsonObject to = b.clazz(r.need("newClassId"));
            if (!str(to, "schoolId").equals(str(school(r.need("schoolId")), "id"))) {
                throw new Fail(400, 4, "class of another school");
            }
            moveStudent(st, to);
            return ok();
        });
        b.on("POST", "s/y/transfer/staff", r -> {
            JsonObject u = b.existing(r.need("userId"));
            JsonObject s = school(r.need("schoolId"));
            int who = Integer.parseInt(r.need("who"));
            if (!u.has("who") || u.get("who").getAsInt() > WHO_DOCTOR || who < 0 || who > WHO_DOCTOR) {
                throw new Fail(400, 4, "not a staff role");
            }
            u.addProperty("schoolId", str(s, "id"));
            u.addProperty("who", who);
            u.add("chargeOf", strings(who == Backend.WHO_MASTER || who == WHO_ADMIN
                    ? java.util.Collections.singletonList(str(s, "userId")) : new ArrayList<String>()));
            return ok();
        });
        b.on("GET", "s/y/class/([^/]+)/parents", r -> {
            JsonObject c = b.clazz(r.g(1));
            JsonArray a = new JsonArray();
            for (JsonElement e : b.studentsOf(c)) {
                for (String k : new String[]{"dadUserId", "momUserId"}) {
                    JsonObject p = b.users.get(str(e.getAsJsonObject(), k));
                    if (p != null) {
                        p = p.deepCopy();
                        p.addProperty("clsUserId", str(c, "userId"));
                        a.add(p);
                    }
                }
            }
            return data(a);
        });
        b.on("GET", "s/y/class/([^/]+)/active", r -> data(active(b.clazz(r.g(1)))));
        b.on("GET", "s/y/staff", r -> data(staffOf(str(b.me(r), "schoolId"))));
        b.on("GET", "s/y/school/([^/]+)/staff", r -> data(staffOf(str(school(r.g(1)), "id"))));

        b.on("GET", "s/y/joinrequests", r -> {
            JsonArray a = new JsonArray();
            String sid = str(b.me(r), "schoolId");
            for (JsonObject q : joinRequests.values()) {
                JsonObject c = b.classes.get(str(q.getAsJsonObject("cls"), "id"));
                if (c != null && sid.equals(str(c, "schoolId"))) {
                    a.add(q);
                }
            }
            JsonObject o = new JsonObject();
            o.add("requests", a);
            return o;
        });
        b.on("POST", "s/y/joinrequests/([^/]+)/(accept|reject)", r -> {
            JsonObject q = joinRequests.get(r.g(1));
            if (q == null) {
                throw new Fail(404, 404, "no such request");
            }
            if ("accept".equals(r.g(2))) {
                JsonObject st = b.students.get(str(q.getAsJsonObject("kid"), "id"));
                if (st != null) {
                    moveStudent(st, b.clazz(str(q.getAsJsonObject("cls"), "id")));
                }
            }
            q.addProperty("state", "accept".equals(r.g(2)) ? "accepted" : "rejected");
            q.addProperty("reason", r.p("reason"));
            return ok();
        });
    }

    JsonObject school(String id) {
        JsonObject s = b.schools.get(id);
        if (s == null) {
            throw new Fail(404, 404, "no such school");
        }
        return s;
    }

    /** The school's classes in use, or those archived (marked "archived": true). */
    JsonArray classesOf(String schoolId, boolean archived) {
        JsonArray a = new JsonArray();
        for (JsonObject c : b.classes.values()) {
            if (schoolId.equals(str(c, "schoolId")) && archived == (c.has("archived") && c.get("archived").getAsBoolean())) {
                a.add(c);
            }
        }
        return a;
    }

    JsonObject byName(String schoolId, String name) {
        for (JsonElement c : classesOf(schoolId, false)) {
            if (name.equals(str(c.getAsJsonObject(), "name"))) {
                return c.getAsJsonObject();
            }
        }
        return null;
    }

    JsonObject byUser(String classUserId) {
        for (JsonObject c : b.classes.values()) {
            if (classUserId.equals(str(c, "userId"))) {
                return c;
            }
        }
        return null;
    }

    /** The class of the class user id; 404 if none. */
    JsonObject classOfUser(String classUserId) {
        JsonObject c = byUser(classUserId);
        if (c == null) {
            throw new Fail(404, 404, "no such class");
        }
        return c;
    }

    static List<String> chargeOf(JsonObject u) {
        List<String> list = new ArrayList<String>();
        if (u.has("chargeOf")) {
            for (JsonElement e : u.getAsJsonArray("chargeOf")) {
                list.add(e.getAsString());
            }
        }
        return list;
    }

    JsonArray staffOf(String schoolId) {
        JsonArray a = new JsonArray();
        for (JsonObject u : b.users.values()) {
            if (schoolId.equals(str(u, "schoolId")) && u.has("who") && u.get("who").getAsInt() <= WHO_DOCTOR) {
                a.add(u);
            }
        }
        return a;
    }

    JsonObject student(String kidUserId, String classId) {
        JsonObject st = b.students.get(kidUserId);
        if (st == null || !classId.equals(str(st, "classId"))) {
            throw new Fail(404, 404, "no such student in the class");
        }
        return st;
    }

    /** The student, the kid and the parents go to the class (and its school). */
    void moveStudent(JsonObject st, JsonObject to) {
        st.addProperty("classId", str(to, "id"));
        b.users.get(str(st, "userId")).addProperty("clsUserId", str(to, "userId"));
        for (String k : new String[]{"userId", "dadUserId", "momUserId"}) {
            b.users.get(str(st, k)).addProperty("schoolId", str(to, "schoolId"));
        }
    }

    /** Parents' activity in a class: kids whose parents signed in, posted, in the last day/week/month. */
    JsonObject active(JsonObject c) {
        long now = System.currentTimeMillis();
        int kids = 0, signedIn = 0, notes = 0, newNotes = 0;
        int[] uv = new int[3];
        long[] periods = {DAY, 7 * DAY, 30 * DAY};
        List<String> offline = new ArrayList<String>();
        for (JsonElement e : b.studentsOf(c)) {
            JsonObject st = e.getAsJsonObject();
            kids++;
            List<String> parents = new ArrayList<String>();
            parents.add(str(st, "dadUserId"));
            parents.add(str(st, "momUserId"));
            boolean in = b.signedInOnce.contains(parents.get(0)) || b.signedInOnce.contains(parents.get(1));
            if (in) {
                signedIn++;
            } else {
                offline.add(str(st, "userId"));
            }
            long last = 0;
            for (JsonObject n : b.notes) {
                if (parents.contains(str(n, "senderId"))) {
                    long at = n.get("createAt").getAsLong();
                    notes++;
                    newNotes += now - at < DAY ? 1 : 0;
                    last = Math.max(last, at);
                }
            }
            for (int i = 0; i < 3; i++) {
                uv[i] += last > 0 && now - last < periods[i] ? 1 : 0;
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("studentCount", kids);
        o.addProperty("noteCount", notes);
        o.addProperty("newNoteCount", newNotes);
        // comments are not kept by this backend's notes
        o.addProperty("parentComments", 0);
        o.addProperty("newParentComments", 0);
        o.addProperty("kidOfParentsSignedIn", signedIn);
        o.addProperty("kidOfParentUv", uv[0]);
        o.addProperty("kidOfParentWeekUv", uv[1]);
        o.addProperty("kidOfParentMonthUv", uv[2]);
        o.add("offlineKids", strings(offline));
        return o;
    }

    // ---------------------------------------------------------------- test access

    /** A branch school of parentSchoolId, as a head office sets it up; returns its id. */
    public static String addBranchSchool(Backend b, String parentSchoolId, String name) {
        synchronized (b) {
            JsonObject parent = b.schools.get(parentSchoolId);
            JsonObject s = b.newSchool(name, str(parent, "area"));
            s.addProperty("parentSchoolId", parentSchoolId);
            return str(s, "id");
        }
    }

    /** The parent of the kid asks, with the app's join form, that the kid joins the class; returns the request id. */
    public static String addJoinRequest(Backend b, String kidUserId, String parentUserId, String classId) {
        synchronized (b) {
            ClassesApi api = b.classesApi;
            JsonObject kid = b.existing(kidUserId), parent = b.existing(parentUserId), c = b.clazz(classId);
            JsonObject q = new JsonObject();
            q.addProperty("id", b.newId());
            q.addProperty("reason", "");
            q.addProperty("createAt", String.valueOf(System.currentTimeMillis()));
            q.addProperty("state", "pending");
            JsonObject k = new JsonObject();
            k.addProperty("id", kidUserId);
            k.addProperty("name", str(kid, "name"));
            k.addProperty("gender", str(kid, "gender"));
            q.add("kid", k);
            JsonObject u = new JsonObject();
            u.addProperty("id", parentUserId);
            u.addProperty("name", str(parent, "name"));
            u.addProperty("avatarUrl", str(parent, "icon"));
            q.add("user", u);
            JsonObject cls = new JsonObject();
            cls.addProperty("id", classId);
            cls.addProperty("name", str(c, "name"));
            q.add("cls", cls);
            api.joinRequests.put(str(q, "id"), q);
            return str(q, "id");
        }
    }
}
