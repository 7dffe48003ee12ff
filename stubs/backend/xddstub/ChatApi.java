// Stand-in backend, chat and forum area: chats (one-to-one and group: members, name, messages),
// the school's chat-permission switches, and forums (members chosen by staff/classes, topics,
// unread counts). A member taken out of a chat gets 403 for it.
package xddstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ChatApi {

    static final int SINGLE = 0, GROUP = 1, CLASS = 2, STAFF = 3;

    final Backend b;
    /** chat id -> {id, type, name, ownerId, members[]}; messages in the order sent. */
    final Map<String, JsonObject> chats = new LinkedHashMap<String, JsonObject>();
    final List<JsonObject> entries = new ArrayList<JsonObject>();
    /** chat id -> user id -> time the user cleared the one-to-one record. */
    final Map<String, Map<String, Long>> cleared = new HashMap<String, Map<String, Long>>();
    /** chat id -> user id -> time the user last read its messages. */
    final Map<String, Map<String, Long>> chatRead = new HashMap<String, Map<String, Long>>();
    /** forum id -> {forumId, name, icon, desc, schoolId, members[]}; topics; forum id -> user id -> last read. */
    final Map<String, JsonObject> forums = new LinkedHashMap<String, JsonObject>();
    final List<JsonObject> topics = new ArrayList<JsonObject>();
    final Map<String, Map<String, Long>> lastRead = new HashMap<String, Map<String, Long>>();
    final Map<String, byte[]> icons = new HashMap<String, byte[]>();

    ChatApi(Backend b) {
        this.b = b;
        b.serveFiles("/forumicons/", icons);

        // the school's chat switches (1 on): parents may chat with the master, with teachers, class chats
        b.on("GET", "s/chat/settings", r -> {
            JsonObject s = b.schools.get(Backend.str(b.me(r), "schoolId"));
            JsonObject o = new JsonObject();
            for (String k : new String[]{"chatM", "chatT", "chatC"}) {
                o.addProperty(k, s.has(k) ? s.get(k).getAsInt()
                        : Backend.PROFILE_DEFAULTS.has(k) ? Backend.PROFILE_DEFAULTS.get(k).getAsInt() : 0);
            }
            return Backend.data(o);
        });
        b.on("POST", "s/chat/settings", r -> {
            JsonObject me = b.me(r);
            if (!managing(me)) {
                throw new Backend.Fail(403, 403, "only the master or an admin");
            }
            String sid = Backend.str(me, "schoolId");
            JsonObject s = b.schools.get(sid);
            for (String k : new String[]{"chatM", "chatT", "chatC"}) {
                s.addProperty(k, Integer.parseInt(r.need(k)));
            }
            // the profile's chatM/chatT follow the school's switches
            for (JsonObject u : b.users.values()) {
                if (sid.equals(Backend.str(u, "schoolId"))) {
                    u.addProperty("chatM", s.get("chatM").getAsInt());
                    u.addProperty("chatT", s.get("chatT").getAsInt());
                }
            }
            return Backend.ok();
        });

        // chats
        b.on("POST", "s/chat/single", r -> {
            String other = Backend.str(b.existing(r.need("userId")), "id");
            for (JsonObject c : chats.values()) {
                Set<String> m = members(c);
                if (c.get("type").getAsInt() == SINGLE && m.contains(r.userId) && m.contains(other)) {
                    return reply(c);
                }
            }
            Set<String> m = new LinkedHashSet<String>();
            m.add(r.userId);
            m.add(other);
            return reply(newChat(SINGLE, r.userId, m));
        });
        b.on("POST", "s/chat", r -> {
            Set<String> m = new LinkedHashSet<String>();
            m.add(r.userId);
            for (String id : r.list("ids")) {
                m.add(Backend.str(b.existing(id), "id"));
            }
            if (m.size() < 3) {
                throw new Backend.Fail(400, 3, "a group chat needs two others");
            }
            return reply(newChat(GROUP, r.userId, m));
        });
        // the caller's chats with the messages not read yet, and the members' records
        b.on("GET", "s/chats", r -> {
            systemChats(Backend.str(b.me(r), "schoolId"));
            JsonArray a = new JsonArray();
            Set<String> users = new LinkedHashSet<String>();
            for (JsonObject c : chats.values()) {
                if (members(c).contains(r.userId)) {
                    JsonObject o = c.deepCopy();
                    o.addProperty("unread", unread(c, r.userId));
                    a.add(o);
                    users.addAll(members(c));
                }
            }
            JsonObject o = new JsonObject();
            o.add("chats", a);
            o.add("users", Backend.known(b.users, users));
            return Backend.data(o);
        });
        b.on("GET", "s/chat/([^/]+)", r -> reply(mine(r)));
        b.on("GET", "s/chat/([^/]+)/members", r -> reply(mine(r)));
        b.on("POST", "s/chat/([^/]+)/members", r -> {
            JsonObject c = group(r);
            Set<String> m = members(c);
            for (String id : r.list("ids")) {
                m.add(Backend.str(b.existing(id), "id"));
            }
            c.add("members", Backend.strings(new ArrayList<String>(m)));
            return reply(c);
        });
        b.on("DELETE", "s/chat/([^/]+)/member/([^/]+)", r -> {
            JsonObject c = group(r);
            Set<String> m = members(c);
            if (!r.userId.equals(Backend.str(c, "ownerId")) || r.g(2).equals(r.userId)) {
                throw new Backend.Fail(403, 403, "only the owner removes others");
            }
            if (!m.remove(r.g(2))) {
                throw new Backend.Fail(404, 404, "not a member");
            }
            c.add("members", Backend.strings(new ArrayList<String>(m)));
            return reply(c);
        });
        b.on("POST", "s/chat/([^/]+)/name", r -> {
            group(r).addProperty("name", r.p("name") == null ? "" : r.p("name"));
            return Backend.ok();
        });
        // one-to-one: clears the record for the caller; group: the owner deletes it, others leave
        b.on("DELETE", "s/chat/([^/]+)", r -> {
            JsonObject c = mine(r);
            if (c.get("type").getAsInt() == SINGLE) {
                clearedOf(c).put(r.userId, b.now());
            } else if (r.userId.equals(Backend.str(c, "ownerId"))) {
                chats.remove(Backend.str(c, "id"));
            } else {
                Set<String> m = members(c);
                m.remove(r.userId);
                c.add("members", Backend.strings(new ArrayList<String>(m)));
            }
            return Backend.ok();
        });
        b.on("GET", "s/chat/([^/]+)/entries", r -> {
            JsonObject c = mine(r);
            Long from = clearedOf(c).get(r.userId);
            chatRead.computeIfAbsent(r.g(1), k -> new HashMap<String, Long>()).put(r.userId, b.now());
            JsonArray a = new JsonArray();
            for (JsonObject e : entries) {
                if (r.g(1).equals(Backend.str(e, "chatId"))
                        && (from == null || e.get("createAt").getAsLong() > from)) {
                    a.add(e);
                }
            }
            return Backend.data(a);
        });
        b.on("POST", "s/chat/([^/]+)/entries", r -> {
            JsonObject c = mine(r);
            JsonObject e = new JsonObject();
            e.addProperty("id", b.newId());
            e.addProperty("chatId", Backend.str(c, "id"));
            e.addProperty("senderId", r.userId);
            e.addProperty("text", r.need("text"));
            e.addProperty("createAt", b.now());
            entries.add(e);
            c.addProperty("updateAt", e.get("createAt").getAsLong());
            JsonObject o = new JsonObject();
            o.add("entry", e);
            return Backend.data(o);
        });

        // forums of the caller's school that the caller belongs to
        b.on("GET", "s/forums", r -> {
            JsonArray a = new JsonArray();
            for (JsonObject f : forums.values()) {
                if (members(f).contains(r.userId)) {
                    a.add(forum(f, r.userId));
                }
            }
            return Backend.data(a);
        });
        b.on("POST", "s/forum", r -> {
            JsonObject me = b.me(r);
            if (!managing(me)) {
                throw new Backend.Fail(403, 403, "only the master or an admin");
            }
            String sid = Backend.str(me, "schoolId");
            String name = r.need("name");
            checkName(sid, name, null);
            JsonObject f = new JsonObject();
            f.addProperty("forumId", b.newId());
            f.addProperty("schoolId", sid);
            f.addProperty("name", name);
            f.addProperty("desc", r.p("desc"));
            setIcon(f, r);
            Set<String> m = new LinkedHashSet<String>();
            m.add(r.userId);
            if (r.p("members") != null) {
                m.addAll(resolve(sid, r.p("members")));
            }
            f.add("members", Backend.strings(new ArrayList<String>(m)));
            forums.put(Backend.str(f, "forumId"), f);
            return Backend.data(forum(f, r.userId));
        });
        b.on("POST", "s/forum/([^/]+)", r -> {
            JsonObject f = managed(r);
            String name = r.need("name");
            checkName(Backend.str(f, "schoolId"), name, Backend.str(f, "forumId"));
            f.addProperty("name", name);
            f.addProperty("desc", r.p("desc"));
            setIcon(f, r);
            return Backend.data(forum(f, r.userId));
        });
        b.on("DELETE", "s/forum/([^/]+)", r -> {
            forums.remove(Backend.str(managed(r), "forumId"));
            return Backend.ok();
        });
        b.on("GET", "s/forum/([^/]+)/members", r -> members(forumOf(r), r.userId, 0));
        b.on("POST", "s/forum/([^/]+)/members", r -> {
            JsonObject f = managed(r);
            Set<String> m = members(f);
            int before = m.size();
            m.addAll(resolve(Backend.str(f, "schoolId"), r.need("members")));
            f.add("members", Backend.strings(new ArrayList<String>(m)));
            return members(f, r.userId, m.size() - before);
        });
        b.on("GET", "s/forum/([^/]+)/topics", r -> {
            JsonObject f = forumOf(r);
            JsonArray a = new JsonArray();
            for (JsonObject t : topics) {
                if (r.g(1).equals(Backend.str(t, "forumId"))) {
                    a.add(t);
                }
            }
            readOf(f).put(r.userId, b.now());
            return Backend.data(a);
        });
    }

    // ---------------------------------------------------------------- chats

    JsonObject newChat(int type, String owner, Set<String> members) {
        JsonObject c = new JsonObject();
        c.addProperty("id", b.newId());
        c.addProperty("type", type);
        c.addProperty("ownerId", owner);
        c.add("members", Backend.strings(new ArrayList<String>(members)));
        c.addProperty("updateAt", b.now());
        chats.put(Backend.str(c, "id"), c);
        return c;
    }

    /** Messages from others after the user last read (or cleared) the chat. */
    int unread(JsonObject c, String userId) {
        long read = chatRead.getOrDefault(Backend.str(c, "id"), new HashMap<String, Long>()).getOrDefault(userId, 0L);
        return fromOthers(c, userId, Math.max(clearedOf(c).getOrDefault(userId, 0L), read)).size();
    }

    /** The chat's messages that others sent after the time 'from'. */
    List<JsonObject> fromOthers(JsonObject c, String userId, long from) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject e : entries) {
            if (Backend.str(c, "id").equals(Backend.str(e, "chatId")) && !userId.equals(Backend.str(e, "senderId"))
                    && e.get("createAt").getAsLong() > from) {
                list.add(e);
            }
        }
        return list;
    }

    /**
     * The school's staff chat and, while its class switch is on, a chat per class (parents and
     * teachers in charge), kept to their current members; only with two members or more.
     */
    void systemChats(String schoolId) {
        JsonObject s = b.schools.get(schoolId);
        if (s == null) {
            return;
        }
        Set<String> staff = new LinkedHashSet<String>();
        for (JsonElement u : b.classesApi.staffOf(schoolId)) {
            staff.add(Backend.str(u.getAsJsonObject(), "id"));
        }
        systemChat("staff-" + schoolId, STAFF, Backend.str(s, "name"), staff);
        boolean classOn = s.has("chatC") && s.get("chatC").getAsInt() == 1;
        for (JsonObject c : b.classes.values()) {
            if (schoolId.equals(Backend.str(c, "schoolId"))) {
                systemChat("class-" + Backend.str(c, "id"), CLASS, Backend.str(c, "name"),
                        classOn ? classMembers(c) : new LinkedHashSet<String>());
            }
        }
    }

    void systemChat(String id, int type, String name, Set<String> members) {
        if (members.size() < 2) {
            chats.remove(id);
            return;
        }
        JsonObject c = chats.get(id);
        if (c == null) {
            c = new JsonObject();
            c.addProperty("id", id);
            c.addProperty("type", type);
            c.addProperty("updateAt", b.now());
            chats.put(id, c);
        }
        c.addProperty("name", name);
        c.add("members", Backend.strings(new ArrayList<String>(members)));
    }

    /** The chat of the path, 404 if none, 403 if the caller is not (or no longer) in it. */
    JsonObject mine(Backend.Req r) {
        JsonObject c = chats.get(r.g(1));
        if (c == null) {
            throw new Backend.Fail(404, 404, "no such chat");
        }
        if (!members(c).contains(r.userId)) {
            throw new Backend.Fail(403, 403, "not a member of this chat");
        }
        return c;
    }

    JsonObject group(Backend.Req r) {
        JsonObject c = mine(r);
        if (c.get("type").getAsInt() != GROUP) {
            throw new Backend.Fail(400, 3, "not a group chat");
        }
        return c;
    }

    /** {chat, users: the members' records}. */
    JsonObject reply(JsonObject c) {
        JsonObject o = new JsonObject();
        o.add("chat", c);
        o.add("users", Backend.known(b.users, members(c)));
        return Backend.data(o);
    }

    Map<String, Long> clearedOf(JsonObject c) {
        return cleared.computeIfAbsent(Backend.str(c, "id"), k -> new HashMap<String, Long>());
    }

    // ---------------------------------------------------------------- forums

    /** The forum of the path, 404 if none, 403 if the caller is not in it. */
    JsonObject forumOf(Backend.Req r) {
        JsonObject f = forums.get(r.g(1));
        if (f == null) {
            throw new Backend.Fail(404, 404, "no such forum");
        }
        if (!members(f).contains(r.userId)) {
            throw new Backend.Fail(403, 403, "not a member of this forum");
        }
        return f;
    }

    JsonObject managed(Backend.Req r) {
        JsonObject f = forumOf(r);
        if (!managing(b.me(r))) {
            throw new Backend.Fail(403, 403, "only the master or an admin");
        }
        return f;
    }

    /** The forum as the caller sees it: with its member count and the topics not read yet. */
    JsonObject forum(JsonObject f, String userId) {
        JsonObject o = f.deepCopy();
        o.remove("members");
        o.addProperty("memberCount", members(f).size());
        Long read = readOf(f).get(userId);
        int unread = 0;
        for (JsonObject t : topics) {
            if (Backend.str(f, "forumId").equals(Backend.str(t, "forumId")) && !userId.equals(Backend.str(t, "senderId"))
                    && (read == null || t.get("createAt").getAsLong() > read)) {
                unread++;
            }
        }
        o.addProperty("unread", unread);
        return o;
    }

    JsonObject members(JsonObject f, String userId, int added) {
        JsonObject o = new JsonObject();
        o.addProperty("count", added);
        o.add("forum", forum(f, userId));
        o.add("users", Backend.known(b.users, members(f)));
        return Backend.data(o);
    }

    Map<String, Long> readOf(JsonObject f) {
        return lastRead.computeIfAbsent(Backend.str(f, "forumId"), k -> new HashMap<String, Long>());
    }

    /** 400/29 when another forum of the school has the name. */
    void checkName(String schoolId, String name, String self) {
        for (JsonObject f : forums.values()) {
            if (schoolId.equals(Backend.str(f, "schoolId")) && name.equals(Backend.str(f, "name"))
                    && !Backend.str(f, "forumId").equals(self)) {
                throw new Backend.Fail(400, 29, "forum name used");
            }
        }
    }

    void setIcon(JsonObject f, Backend.Req r) {
        byte[] icon = r.files.get("icon");
        if (icon != null && icon.length > 0) {
            String name = b.newId() + ".jpg";
            icons.put(name, icon);
            f.addProperty("icon", b.url() + "forumicons/" + name);
        }
    }

    /**
     * The user ids a selection names: {"allStaff": [..], "allClass": [], "<class user id>": [..]};
     * an empty list is the whole group (staff of the school; parents and teachers of the class or
     * of every class).
     */
    Set<String> resolve(String schoolId, String json) {
        Set<String> ids = new LinkedHashSet<String>();
        JsonObject sel = JsonParser.parseString(json).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : sel.entrySet()) {
            JsonArray picked = e.getValue().getAsJsonArray();
            if (picked.size() > 0) {
                for (JsonElement id : picked) {
                    JsonObject u = b.users.get(id.getAsString());
                    if (u != null && schoolId.equals(Backend.str(u, "schoolId"))) {
                        ids.add(id.getAsString());
                    }
                }
            } else if ("allStaff".equals(e.getKey())) {
                for (JsonElement u : b.classesApi.staffOf(schoolId)) {
                    ids.add(Backend.str(u.getAsJsonObject(), "id"));
                }
            } else {
                for (JsonObject c : b.classes.values()) {
                    if (schoolId.equals(Backend.str(c, "schoolId"))
                            && ("allClass".equals(e.getKey()) || e.getKey().equals(Backend.str(c, "userId")))) {
                        ids.addAll(classMembers(c));
                    }
                }
            }
        }
        return ids;
    }

    /** Parents of the class's students and the teachers in charge of it. */
    Set<String> classMembers(JsonObject c) {
        Set<String> ids = new LinkedHashSet<String>();
        for (JsonElement st : b.studentsOf(c)) {
            ids.add(Backend.str(st.getAsJsonObject(), "dadUserId"));
            ids.add(Backend.str(st.getAsJsonObject(), "momUserId"));
        }
        for (JsonObject u : b.users.values()) {
            if (ClassesApi.chargeOf(u).contains(Backend.str(c, "userId"))) {
                ids.add(Backend.str(u, "id"));
            }
        }
        return ids;
    }

    // ---------------------------------------------------------------- common

    static boolean managing(JsonObject u) {
        return u.has("who") && (u.get("who").getAsInt() == Backend.WHO_MASTER || u.get("who").getAsInt() == ClassesApi.WHO_ADMIN);
    }

    static Set<String> members(JsonObject o) {
        Set<String> m = new LinkedHashSet<String>();
        for (JsonElement e : o.getAsJsonArray("members")) {
            m.add(e.getAsString());
        }
        return m;
    }
}
