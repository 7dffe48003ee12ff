// Stand-in backend, images area: uploaded covers and icons (kept in memory with their bytes and
// listed back as each user's photo history), the current cover/icon, the system covers the
// "initial" data names, and the image files themselves under /files/.
package xddstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

class ImagesApi {

    /** Colours of the system covers (plain 640x360 pictures). */
    static final Color[] COVERS = {new Color(0x4f86c6), new Color(0x7cb342), new Color(0xef8a3c)};

    final Backend b;
    /** file name -> bytes; photo id -> photo. */
    final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    final Map<String, JsonObject> photos = new HashMap<String, JsonObject>();

    ImagesApi(Backend b) {
        this.b = b;
        for (int i = 0; i < COVERS.length; i++) {
            files.put("cover-" + i + ".png", png(COVERS[i]));
        }
        b.serveFiles("/files/", files);
        // upload: type 0 cover, 1 icon; the file becomes the owner's current cover/icon
        b.on("POST", "s/photos", r -> {
            String action = "0".equals(r.need("type")) ? "cover" : "icon";
            byte[] bytes = r.files.get("file");
            if (bytes == null || bytes.length == 0) {
                throw new Backend.Fail(400, 3, "missing file");
            }
            String id = b.newId();
            files.put(id + ".jpg", bytes);
            return Backend.data(setCurrent(newPhoto(id, b.url() + "files/" + id + ".jpg", target(r), action)));
        });
        b.on("GET", "s/photos", r -> page(Backend.str(target(r), "id") + "-" + r.need("action"), r));
        b.on("GET", "s/albums/([^/]+)/photos", r -> page(r.g(1), r));
        b.on("POST", "s/photos/([^/]+)/current", r -> Backend.data(setCurrent(mine(r))));
        b.on("DELETE", "s/photos/([^/]+)", r -> {
            photos.remove(Backend.str(mine(r), "id"));
            return Backend.ok();
        });
        // a system cover (or any stored picture's url) as the cover; it joins the cover history
        b.on("POST", "s/me/cover", r -> {
            String url = r.need("cover");
            if (!files.containsKey(url.substring(url.lastIndexOf('/') + 1))) {
                throw new Backend.Fail(404, 404, "no such picture");
            }
            return Backend.data(setCurrent(newPhoto(b.newId(), url, target(r), "cover")));
        });
    }

    /** The system covers for the "initial" data. */
    static JsonArray covers(Backend b) {
        JsonArray a = new JsonArray();
        for (int i = 0; i < COVERS.length; i++) {
            JsonObject c = new JsonObject();
            c.addProperty("url", b.url() + "files/cover-" + i + ".png");
            a.add(c);
        }
        return a;
    }

    /** The signed-in user, or "xrep": a user the signed-in one is in charge of. */
    JsonObject target(Backend.Req r) {
        String xrep = r.p("xrep");
        JsonObject me = b.me(r);
        if (xrep == null || xrep.isEmpty() || xrep.equals(r.userId)) {
            return me;
        }
        if (!ClassesApi.chargeOf(me).contains(xrep)) {
            throw new Backend.Fail(403, 403, "not in charge of " + xrep);
        }
        return b.existing(xrep);
    }

    /** The photo of the path, if it belongs to a user the signed-in one may change. */
    JsonObject mine(Backend.Req r) {
        JsonObject p = photos.get(r.g(1));
        if (p == null) {
            throw new Backend.Fail(404, 404, "no such photo");
        }
        r.add("xrep", Backend.str(p, "owner"));
        target(r);
        return p;
    }

    /** A new photo in the owner's history of covers or icons. */
    JsonObject newPhoto(String id, String url, JsonObject owner, String action) {
        JsonObject p = new JsonObject();
        p.addProperty("id", id);
        p.addProperty("url", url);
        p.addProperty("owner", Backend.str(owner, "id"));
        p.addProperty("action", action);
        p.addProperty("album", Backend.str(owner, "id") + "-" + action);
        p.addProperty("createAt", b.now());
        photos.put(id, p);
        return p;
    }

    JsonObject setCurrent(JsonObject p) {
        p.addProperty("lastModified", b.now());
        JsonObject u = b.existing(Backend.str(p, "owner"));
        u.addProperty(Backend.str(p, "action"), Backend.str(p, "url"));
        return u;
    }

    /** Photos of an album, newest first: newer than since, older than until, at most count. */
    JsonObject page(String album, Backend.Req r) {
        long since = r.p("since") == null ? Long.MIN_VALUE : Long.parseLong(r.p("since"));
        long until = r.p("until") == null ? Long.MAX_VALUE : Long.parseLong(r.p("until"));
        int count = r.p("count") == null ? 32 : Integer.parseInt(r.p("count"));
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject p : photos.values()) {
            long t = p.get("lastModified").getAsLong();
            if (album.equals(Backend.str(p, "album")) && t > since && t < until) {
                list.add(p);
            }
        }
        Collections.sort(list, (x, y) -> Long.compare(y.get("lastModified").getAsLong(),
                x.get("lastModified").getAsLong()));
        JsonArray a = new JsonArray();
        for (JsonObject p : list.subList(0, Math.min(count, list.size()))) {
            a.add(p);
        }
        return Backend.data(a);
    }

    static byte[] png(Color c) {
        BufferedImage img = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, 640, 360);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
