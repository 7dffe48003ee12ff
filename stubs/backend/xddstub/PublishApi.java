// Stand-in backend, publishing notes: attachment uploads, publishing a note to a class, a school,
// the teachers or single students, deleting it, and the places around a position. Published notes
// go into Backend.notes in the shape JSONProtocol.parseNote reads.
package xddstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static xddstub.Backend.Fail;
import static xddstub.Backend.data;
import static xddstub.Backend.ok;
import static xddstub.Backend.str;
import static xddstub.Backend.strings;

/**
 * Registers upload, publish, delete and place routes on the Backend, and the uploads map links the
 * first two: publish() rejects any attachment whose url the s/upload handler did not record.
 * publish() checks the org when to is 1 and passes each about through b.existing before building
 * the note. It turns a voice attachment into the note's text url and length, and the other
 * attachments into images. It then checks the note type against that content, and for entry 13 or
 * 14 requires a future eventTime, plus at least two distinct options for 14, before adding the
 * note to Backend.notes. places() orders the schools that have a loc and the city list by squared
 * coordinate distance, nearest first.
 */
public class PublishApi {

    static final int VOICE = 97, IMAGE = 105, VIDEO = 118;

    final Backend b;
    /** upload url -> its size in bytes. */
    final Map<String, Integer> uploads = new HashMap<String, Integer>();

    PublishApi(Backend b) {
        this.b = b;
        b.on("POST", "s/upload", r -> {
            byte[] file = r.files.get("file");
            int type = Integer.parseInt(r.need("type"));
            if (file == null || file.length == 0 || (type != VOICE && type != IMAGE && type != VIDEO)) {
                throw new Fail(400, 3, "no file");
            }
            JsonObject o = new JsonObject();
            o.addProperty("type", type);
            o.addProperty("url", b.url() + "files/" + b.newId());
            o.addProperty("size", file.length);
            if (type == VOICE) {
                o.addProperty("len", Integer.parseInt(r.need("len")));
            } else {
                o.addProperty("picWidth", Integer.parseInt(r.need("width")));
                o.addProperty("picHeight", Integer.parseInt(r.need("height")));
            }
            uploads.put(str(o, "url"), file.length);
            return data(o);
        });
        b.on("POST", "s/note", r -> data(NotesApi.view(b, publish(r), r.userId)));
        b.on("DELETE", "s/note/([^/]+)", r -> {
            JsonObject n = NotesApi.note(b, r.g(1));
            JsonObject me = b.me(r);
            if (!str(n, "senderId").equals(r.userId) && !NotesApi.manages(b, me, str(n, "xrep"))) {
                throw new Fail(403, 403, "not yours");
            }
            b.notes.remove(n);
            return ok();
        });
        b.on("GET", "s/poi", r -> data(places(Double.parseDouble(r.need("lat")), Double.parseDouble(r.need("long")))));
    }

    JsonObject publish(Backend.Req r) {
        JsonObject me = b.me(r);
        int noteType = Integer.parseInt(r.need("noteType")), entry = Integer.parseInt(r.need("entry"));
        int to = Integer.parseInt(r.need("to"));
        String xrep = r.p("xrep");
        if (to == 1) {
            // to a class or the school: the org account of the sender's school
            JsonObject org = b.existing(r.need("xrep"));
            if (org.get("type").getAsInt() != Backend.TYPE_ORG || !str(org, "schoolId").equals(str(me, "schoolId"))) {
                throw new Fail(403, 403, "not an org of your school");
            }
        }
        for (String about : r.list("abouts")) {
            b.existing(about);
        }
        JsonObject n = new JsonObject();
        n.addProperty("id", b.newId());
        n.addProperty("createAt", System.currentTimeMillis());
        n.addProperty("senderId", r.userId);
        n.addProperty("xrep", xrep);
        n.addProperty("to", to);
        n.addProperty("noteType", noteType);
        n.addProperty("entry", entry);
        n.addProperty("text", r.p("text"));
        n.addProperty("len", 0);
        n.add("abouts", strings(r.list("abouts")));
        n.add("with", new JsonArray());
        n.addProperty("isSecret", Boolean.parseBoolean(r.p("isSecret")));
        n.addProperty("isCommentEnabled", !"false".equals(r.p("isCommentEnabled")));
        n.addProperty("smsNotiType", r.p("smsNotiType") == null ? -1 : Integer.parseInt(r.p("smsNotiType")));
        if (r.p("atName") != null) {
            n.addProperty("atName", r.p("atName"));
            JsonObject loc = new JsonObject();
            loc.addProperty("long", Double.parseDouble(r.need("long")));
            loc.addProperty("lat", Double.parseDouble(r.need("lat")));
            n.add("loc", loc);
        }
        // attachments: the upload results; images and the video become "images", a voice the text
        JsonArray attachments = r.p("attachments") == null ? new JsonArray()
                : JsonParser.parseString(r.p("attachments")).getAsJsonArray();
        JsonArray images = new JsonArray();
        for (JsonElement e : attachments) {
            JsonObject a = e.getAsJsonObject();
            if (!uploads.containsKey(str(a, "url"))) {
                throw new Fail(400, 3, "not uploaded: " + str(a, "url"));
            }
            if (a.get("type").getAsInt() == VOICE) {
                n.addProperty("text", str(a, "url"));
                n.addProperty("len", a.get("len").getAsInt());
            } else {
                JsonObject i = new JsonObject();
                i.addProperty("url", str(a, "url"));
                i.addProperty("picWidth", a.get("picWidth").getAsInt());
                i.addProperty("picHeight", a.get("picHeight").getAsInt());
                images.add(i);
            }
        }
        n.add("attachments", attachments);
        n.add("images", images);
        String text = str(n, "text");
        if (noteType == 1 && (text == null || text.trim().isEmpty()) || noteType == 2 && images.size() == 0
                || noteType == 10 && images.size() != 1 || noteType == 17 && n.get("len").getAsInt() <= 0) {
            throw new Fail(400, 3, "empty note");
        }
        if (entry == 13 || entry == 14) {
            long eventTime = Long.parseLong(r.need("eventTime"));
            List<String> options = r.list("options");
            if (eventTime <= System.currentTimeMillis()
                    || entry == 14 && (options.size() < 2 || new HashSet<String>(options).size() != options.size())) {
                throw new Fail(400, 3, "bad meeting or survey");
            }
            n.addProperty("eventTime", eventTime);
            n.add("options", strings(options));
        }
        b.notes.add(n);
        return n;
    }

    /** The schools with a known position and the city centres, nearest first. */
    JsonArray places(double lat, double lng) {
        List<JsonObject> all = new ArrayList<JsonObject>();
        for (JsonObject s : b.schools.values()) {
            JsonObject loc = s.getAsJsonObject("loc");
            if (loc != null) {
                all.add(place(str(s, "name"), loc.get("lat").getAsDouble(), loc.get("long").getAsDouble(), lat, lng));
            }
        }
        for (String[] c : Backend.CITIES) {
            all.add(place(c[1], Double.parseDouble(c[3]), Double.parseDouble(c[4]), lat, lng));
        }
        all.sort((x, y) -> Double.compare(x.get("d").getAsDouble(), y.get("d").getAsDouble()));
        JsonArray a = new JsonArray();
        for (JsonObject p : all) {
            p.remove("d");
            a.add(p);
        }
        return a;
    }

    static JsonObject place(String name, double lat, double lng, double fromLat, double fromLng) {
        JsonObject p = new JsonObject();
        p.addProperty("name", name);
        p.addProperty("lat", lat);
        p.addProperty("long", lng);
        p.addProperty("d", (lat - fromLat) * (lat - fromLat) + (lng - fromLng) * (lng - fromLng));
        return p;
    }
}
