// Stand-in backend, showing notes: likes, comments, visits, favourites, top, shield, repost,
// meeting and survey replies and results, visitors and likers, the timelines. Each note's state
// (likedUsers, visits, comments, favoritedBy, replies, onTop, shielded, eventCanceled)
// is kept in its object in Backend.notes; view() renders a note for one reader.
package xddstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static xddstub.Backend.Fail;
import static xddstub.Backend.data;
import static xddstub.Backend.str;

/**
 * Registers the note routes on the shared Backend in its constructor, and each handler edits the
 * stored JsonObject in place. Each handler finds its note through note(), which throws a 404 Fail
 * when no id matches. arr() and obj() add an empty array or object under a missing key, so even a
 * read such as view() can add fields to a stored note. view() returns a deep copy with comments,
 * favoritedBy and replies removed, and adds counts, the reader's liked flag and the last two
 * comments. For entry 13 or 14 it also adds answer tallies, where a reply value of 1 counts as
 * accepted and 2 as rejected. Top and shield changes first pass manager(), and page() lists notes
 * on top ahead of the rest only when before is 0.
 */
public class NotesApi {

    static final int TOP_LIMIT = 3;
    static final String[] HIDDEN = {"comments", "favoritedBy", "replies"};

    final Backend b;

    NotesApi(Backend b) {
        this.b = b;
        b.on("POST", "s/note/([^/]+)/(like|unlike)", r -> {
            JsonObject n = note(b, r.g(1));
            JsonArray likers = arr(n, "likedUsers");
            likers.remove(new JsonPrimitive(r.userId));
            if (r.g(2).equals("like")) {
                likers.add(r.userId);
            }
            return data(view(b, n, r.userId));
        });
        b.on("GET", "s/note/([^/]+)/comments", r -> {
            JsonObject n = note(b, r.g(1));
            long before = Long.parseLong(r.need("before"));
            int count = Integer.parseInt(r.need("count"));
            if (before == 0 && !r.userId.equals(str(n, "senderId")) && !arr(n, "visits").contains(new JsonPrimitive(r.userId))) {
                arr(n, "visits").add(r.userId);
            }
            List<JsonElement> older = new ArrayList<JsonElement>();
            for (JsonElement c : arr(n, "comments")) {
                if (before == 0 || c.getAsJsonObject().get("createAt").getAsLong() < before) {
                    older.add(c);
                }
            }
            JsonArray page = new JsonArray();
            for (JsonElement c : older.subList(Math.max(0, older.size() - count), older.size())) {
                page.add(c);
            }
            JsonObject o = new JsonObject();
            o.add("note", view(b, n, r.userId));
            o.add("comments", page);
            o.addProperty("hasMore", older.size() > count);
            return data(o);
        });
        b.on("POST", "s/note/([^/]+)/comments", r -> {
            JsonObject n = note(b, r.g(1));
            if (n.has("isCommentEnabled") && !n.get("isCommentEnabled").getAsBoolean()) {
                throw new Fail(403, 403, "comments are off");
            }
            String reply = r.p("replyUserId") == null ? null : str(b.existing(r.p("replyUserId")), "id");
            JsonObject c = addComment(b, str(n, "id"), r.userId, r.need("text"));
            c.addProperty("replyUserId", reply);
            JsonObject o = new JsonObject();
            o.add("note", view(b, n, r.userId));
            JsonArray one = new JsonArray();
            one.add(c);
            o.add("comments", one);
            return data(o);
        });
        b.on("POST", "s/note/([^/]+)/favorite", r -> {
            JsonObject n = note(b, r.g(1));
            JsonArray fans = arr(n, "favoritedBy");
            fans.remove(new JsonPrimitive(r.userId));
            if (Boolean.parseBoolean(r.need("favorite"))) {
                fans.add(r.userId);
            }
            return data(view(b, n, r.userId));
        });
        b.on("GET", "s/me/favorites", r -> {
            List<JsonObject> mine = new ArrayList<JsonObject>();
            for (JsonObject n : b.notes) {
                if (arr(n, "favoritedBy").contains(new JsonPrimitive(r.userId))) {
                    mine.add(n);
                }
            }
            return data(page(mine, Long.parseLong(r.need("before")), 20, r.userId));
        });
        b.on("GET", "s/user/([^/]+)/notes", r -> {
            String id = b.existing(r.g(1)).get("id").getAsString();
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (JsonObject n : b.notes) {
                if (id.equals(str(n, "senderId")) || id.equals(str(n, "xrep"))) {
                    list.add(n);
                }
            }
            return data(page(list, Long.parseLong(r.need("before")), Integer.parseInt(r.need("count")), r.userId));
        });
        b.on("POST", "s/note/([^/]+)/top", r -> {
            JsonObject n = note(b, r.g(1));
            manager(b.me(r), n);
            boolean top = Boolean.parseBoolean(r.need("top"));
            if (top && !bool(n, "onTop")) {
                int topped = 0;
                for (JsonObject o : b.notes) {
                    topped += bool(o, "onTop") && String.valueOf(str(o, "xrep")).equals(str(n, "xrep")) ? 1 : 0;
                }
                if (topped >= TOP_LIMIT) {
                    throw new Fail(400, 20028, "too many notes on top");
                }
            }
            n.addProperty("onTop", top);
            return data(view(b, n, r.userId));
        });
        b.on("POST", "s/note/([^/]+)/shield", r -> {
            JsonObject n = note(b, r.g(1));
            manager(b.me(r), n);
            boolean shield = Boolean.parseBoolean(r.need("shield"));
            if (r.userId.equals(str(n, "senderId")) || shield == bool(n, "shielded")) {
                throw new Fail(400, 4, "cannot change");
            }
            n.addProperty("shielded", shield);
            return data(view(b, n, r.userId));
        });
        b.on("POST", "s/note/([^/]+)/cancel", r -> {
            JsonObject n = note(b, r.g(1));
            if (!r.userId.equals(str(n, "senderId"))) {
                manager(b.me(r), n);
            }
            int entry = n.get("entry").getAsInt();
            if (entry != 13 && entry != 14 || bool(n, "eventCanceled")) {
                throw new Fail(400, 4, "not an open meeting or survey");
            }
            n.addProperty("eventCanceled", true);
            return data(view(b, n, r.userId));
        });
        b.on("POST", "s/note/([^/]+)/repost", r -> {
            JsonObject n = note(b, r.g(1));
            JsonObject me = b.me(r);
            if (bool(n, "isSecret") || !me.has("who") || me.get("who").getAsInt() > ClassesApi.WHO_DOCTOR) {
                throw new Fail(403, 403, "cannot repost");
            }
            JsonObject p = new JsonObject();
            for (String k : new String[]{"to", "xrep", "noteType", "entry", "text", "len", "atName", "loc", "images", "abouts"}) {
                if (n.has(k)) {
                    p.add(k, n.get(k).deepCopy());
                }
            }
            p.addProperty("id", b.newId());
            p.addProperty("createAt", b.now());
            p.addProperty("senderId", r.userId);
            p.addProperty("isCommentEnabled", true);
            p.addProperty("refNoteId", str(n, "id"));
            p.addProperty("refSenderId", str(n, "senderId"));
            p.addProperty("repostText", r.p("text"));
            b.notes.add(p);
            return data(view(b, p, r.userId));
        });
        b.on("POST", "s/note/([^/]+)/reply", r -> {
            JsonObject n = note(b, r.g(1));
            int entry = n.get("entry").getAsInt(), value = Integer.parseInt(r.need("value"));
            String kid = kidOf(r.userId);
            if (kid == null || !invitees(b, n).contains(kid)) {
                throw new Fail(403, 403, "not invited");
            }
            if (entry != 13 && entry != 14 || bool(n, "eventCanceled") || n.get("eventTime").getAsLong() < System.currentTimeMillis()
                    || value < (entry == 13 ? 1 : 0) || value >= (entry == 13 ? 3 : n.getAsJsonArray("options").size())) {
                throw new Fail(400, 4, "cannot reply");
            }
            obj(n, "replies").addProperty(kid, value);
            return data(view(b, n, r.userId));
        });
        b.on("GET", "s/note/([^/]+)/replies", r -> {
            JsonObject n = note(b, r.g(1));
            JsonObject o = new JsonObject();
            o.add("note", view(b, n, r.userId));
            o.add("invitees", Backend.strings(new ArrayList<String>(invitees(b, n))));
            o.add("replies", obj(n, "replies").deepCopy());
            return data(o);
        });
        b.on("GET", "s/note/([^/]+)/(visitors|likers)", r -> {
            JsonArray all = arr(note(b, r.g(1)), r.g(2).equals("likers") ? "likedUsers" : "visits");
            int page = Integer.parseInt(r.need("page"));
            JsonArray users = new JsonArray();
            for (int i = page * 100; i < Math.min(all.size(), page * 100 + 100); i++) {
                users.add(all.get(i));
            }
            JsonObject o = new JsonObject();
            o.add("users", users);
            o.addProperty("hasMore", all.size() > page * 100 + 100);
            return data(o);
        });
    }

    /** A page of notes, newest first: the first (before = 0) starts with those on top and count more,
     *  a later one has count notes not on top older than before. */
    JsonObject page(List<JsonObject> list, long before, int count, String me) {
        List<JsonObject> sorted = new ArrayList<JsonObject>();
        JsonArray a = new JsonArray();
        for (JsonObject n : list) {
            if (bool(n, "onTop") && before == 0) {
                a.add(view(b, n, me));
            } else if (!bool(n, "onTop") && (before == 0 || n.get("createAt").getAsLong() < before)) {
                sorted.add(n);
            }
        }
        Collections.sort(sorted, (x, y) -> Long.compare(y.get("createAt").getAsLong(), x.get("createAt").getAsLong()));
        for (JsonObject n : sorted.subList(0, Math.min(count, sorted.size()))) {
            a.add(view(b, n, me));
        }
        JsonObject o = new JsonObject();
        o.add("notes", a);
        o.addProperty("hasMore", sorted.size() > count);
        return o;
    }

    /** Master or admin of the note's school, or in charge of its class; else 403. */
    void manager(JsonObject me, JsonObject n) {
        if (!manages(b, me, str(n, "xrep"))) {
            throw new Fail(403, 403, "not a manager of this note");
        }
    }

    /** Master or admin of the org's school, or in charge of the org. */
    static boolean manages(Backend b, JsonObject me, String orgUserId) {
        JsonObject org = orgUserId == null ? null : b.users.get(orgUserId);
        return ChatApi.managing(me) && org != null && str(me, "schoolId").equals(str(org, "schoolId"))
                || ClassesApi.chargeOf(me).contains(orgUserId);
    }

    /** The kid a user answers for: the kid itself or the kid whose parent the user is. */
    String kidOf(String userId) {
        for (JsonObject st : b.students.values()) {
            if (userId.equals(str(st, "userId")) || userId.equals(str(st, "dadUserId")) || userId.equals(str(st, "momUserId"))) {
                return str(st, "userId");
            }
        }
        return null;
    }

    /** The kids a meeting or survey asks: its abouts (kids or classes), else those of its class or school. */
    static Set<String> invitees(Backend b, JsonObject n) {
        List<String> targets = new ArrayList<String>();
        for (JsonElement e : arr(n, "abouts")) {
            targets.add(e.getAsString());
        }
        if (targets.isEmpty()) {
            targets.add(str(n, "xrep"));
        }
        Set<String> kids = new LinkedHashSet<String>();
        for (JsonObject st : b.students.values()) {
            JsonObject kid = b.users.get(str(st, "userId"));
            JsonObject school = b.schools.get(str(kid, "schoolId"));
            if (targets.contains(str(st, "userId")) || targets.contains(str(kid, "clsUserId"))
                    || school != null && targets.contains(str(school, "userId"))) {
                kids.add(str(st, "userId"));
            }
        }
        return kids;
    }

    static JsonObject note(Backend b, String id) {
        for (JsonObject n : b.notes) {
            if (id.equals(str(n, "id"))) {
                return n;
            }
        }
        throw new Fail(404, 404, "no such note");
    }

    static JsonArray arr(JsonObject n, String key) {
        if (!n.has(key)) {
            n.add(key, new JsonArray());
        }
        return n.getAsJsonArray(key);
    }

    static JsonObject obj(JsonObject n, String key) {
        if (!n.has(key)) {
            n.add(key, new JsonObject());
        }
        return n.getAsJsonObject(key);
    }

    static boolean bool(JsonObject n, String key) {
        return n.has(key) && n.get(key).getAsBoolean();
    }

    /** The note as one reader sees it: its state as counts and flags, the kept lists left out. */
    static JsonObject view(Backend b, JsonObject n, String me) {
        JsonObject v = n.deepCopy();
        for (String k : HIDDEN) {
            v.remove(k);
        }
        JsonArray likers = arr(n, "likedUsers");
        v.add("likedUsers", likers.deepCopy());
        v.addProperty("liked", likers.contains(new JsonPrimitive(me)));
        v.addProperty("emotionCount", likers.size());
        v.add("visits", arr(n, "visits").deepCopy());
        v.addProperty("visitCount", arr(n, "visits").size());
        JsonArray comments = arr(n, "comments");
        v.addProperty("commentCount", comments.size());
        JsonArray latest = new JsonArray();
        for (int i = Math.max(0, comments.size() - 2); i < comments.size(); i++) {
            latest.add(comments.get(i));
        }
        v.add("latestComments", latest);
        int entry = n.has("entry") ? n.get("entry").getAsInt() : 0;
        if (entry == 13 || entry == 14) {
            int accepted = 0, rejected = 0;
            JsonObject replies = obj(n, "replies");
            for (String kid : replies.keySet()) {
                accepted += replies.get(kid).getAsInt() == 1 ? 1 : 0;
                rejected += replies.get(kid).getAsInt() == 2 ? 1 : 0;
            }
            v.addProperty("eventTotal", invitees(b, n).size());
            v.addProperty("eventAnswered", replies.size());
            v.addProperty("eventAccepted", accepted);
            v.addProperty("eventRejected", rejected);
        }
        return v;
    }

    /** Adds a comment by the user to the note now; returns it. */
    public static JsonObject addComment(Backend b, String noteId, String userId, String text) {
        synchronized (b) {
            JsonArray comments = arr(note(b, noteId), "comments");
            long last = comments.size() == 0 ? 0 : comments.get(comments.size() - 1).getAsJsonObject().get("createAt").getAsLong();
            JsonObject c = new JsonObject();
            c.addProperty("id", b.newId());
            c.addProperty("noteId", noteId);
            c.addProperty("userId", userId);
            c.addProperty("text", text);
            c.addProperty("createAt", Math.max(System.currentTimeMillis(), last + 1));
            comments.add(c);
            return c;
        }
    }
}
