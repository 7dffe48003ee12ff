// Stand-in backend, pushes: what the signed-in user has not fetched yet, computed from the stored
// notes and chat messages: the service account's ("小秘书") new notes, and per chat the messages
// others sent to it (not those before the user cleared a one-to-one record).
package xddstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class PushApi {

    /** type: 1 the service account's new notes, 2 new messages of a chat. */
    static final int SERVICE_NOTES = 1, CHAT = 2;

    /** user id -> a fresh id taken at the user's last fetch: ids rise with every record stored, so the
     *  records stored since then have greater ids (before the first fetch: since the user was stored). */
    final Map<String, String> fetched = new HashMap<String, String>();

    PushApi(Backend b) {
        b.on("GET", "s/push", r -> {
            String since = fetched.getOrDefault(r.userId, r.userId);
            fetched.put(r.userId, b.newId());
            JsonArray a = new JsonArray();
            List<JsonObject> notes = new ArrayList<JsonObject>();
            for (JsonObject n : b.notes) {
                if (Backend.SECRETARY_ID.equals(Backend.str(n, "senderId")) && newer(n, since)) {
                    notes.add(n);
                }
            }
            add(a, SERVICE_NOTES, null, notes);
            for (JsonObject c : b.chatApi.chats.values()) {
                if (!ChatApi.members(c).contains(r.userId)) {
                    continue;
                }
                List<JsonObject> messages = new ArrayList<JsonObject>();
                for (JsonObject e : b.chatApi.fromOthers(c, r.userId, b.chatApi.clearedOf(c).getOrDefault(r.userId, 0L))) {
                    if (newer(e, since)) {
                        messages.add(e);
                    }
                }
                add(a, CHAT, Backend.str(c, "id"), messages);
            }
            return Backend.data(a);
        });
    }

    static boolean newer(JsonObject o, String since) {
        return Backend.str(o, "id").compareTo(since) > 0;
    }

    /** One push {type, chatId, count, text of the newest} for the new items, if any. */
    static void add(JsonArray a, int type, String chatId, List<JsonObject> items) {
        if (items.isEmpty()) {
            return;
        }
        JsonObject p = new JsonObject();
        p.addProperty("type", type);
        p.addProperty("chatId", chatId);
        p.addProperty("count", items.size());
        p.addProperty("text", Backend.str(items.get(items.size() - 1), "text"));
        a.add(p);
    }
}
