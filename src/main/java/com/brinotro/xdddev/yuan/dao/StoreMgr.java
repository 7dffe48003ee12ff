/*
 * Maps entity classes onto SQLite tables by reflection and provides the generic query, insert,
 * update and delete helpers that the Dao classes call, along with the named note lists in the
 * store table. The public non-static, non-transient fields of each entity become columns. values()
 * turns an object into ContentValues and read() rebuilds it from a cursor, with lists stored as
 * JSON arrays, Calendars as milliseconds and booleans as 0 or 1. Every query, update and delete on
 * an AbstractUserSpecEntity subclass is narrowed by scope() to the current account, and insert and
 * update stamp that account on the row. All reads and writes go through XddApp.database.
 */
package com.brinotro.xdddev.yuan.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.entity.AbstractEntity;
import com.brinotro.xdddev.yuan.entity.AbstractUserSpecEntity;
import com.brinotro.xdddev.yuan.entity.Account;
import com.brinotro.xdddev.yuan.entity.ActivityEntity;
import com.brinotro.xdddev.yuan.entity.Chat;
import com.brinotro.xdddev.yuan.entity.ChatEntry;
import com.brinotro.xdddev.yuan.entity.ClassEntity;
import com.brinotro.xdddev.yuan.entity.Comment;
import com.brinotro.xdddev.yuan.entity.Credits;
import com.brinotro.xdddev.yuan.entity.Forum;
import com.brinotro.xdddev.yuan.entity.ForumExtra;
import com.brinotro.xdddev.yuan.entity.Note;
import com.brinotro.xdddev.yuan.entity.NoteDraftFile;
import com.brinotro.xdddev.yuan.entity.Photo;
import com.brinotro.xdddev.yuan.entity.Picture;
import com.brinotro.xdddev.yuan.entity.Profile;
import com.brinotro.xdddev.yuan.entity.School;
import com.brinotro.xdddev.yuan.entity.Student;
import com.brinotro.xdddev.yuan.entity.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * 本地数据库。每个实体一张表（表名为类名小写，列为实体的公开字段，identity 为行号；
 * 列表存成 JSON，时间存成毫秒），账号数据（AbstractUserSpecEntity）只读写当前账号的行。
 * 另有按名字保存的动态列表（store 表，如搜索结果）和键值表 dictionary。
 * 实例是一个动态列表，按顺序保存动态的 combinId。
 */
public class StoreMgr {

    /**
     * onCreate builds one table for each class listed here; a class left out of this array gets no
     * table.
     */
    private static final Class<?>[] ENTITIES = {Account.class, User.class, Profile.class,
            School.class, ClassEntity.class, Student.class, Note.class,
            Chat.class, ChatEntry.class, Forum.class, ForumExtra.class, Photo.class, Picture.class, Credits.class,
            NoteDraftFile.class, ActivityEntity.class, Comment.class};

    /**
     * The value of the store table's name column for this list, e.g. "home" or "user:" followed by
     * a user id.
     */
    private final String name;

    private StoreMgr(String name) {
        this.name = name;
    }

    public static SQLiteDatabase openDatabase(Context context) {
        // Version 1 with an empty onUpgrade means the schema comes only from onCreate, which runs
        // when the database file is first created.
        return new SQLiteOpenHelper(context, "xdd.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (Class<?> c : ENTITIES) {
                    // For example, Forum gives "CREATE TABLE forum (identity INTEGER PRIMARY KEY
                    // AUTOINCREMENT" followed by one quoted column for each public field.
                    StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table(c))
                            .append(" (identity INTEGER PRIMARY KEY AUTOINCREMENT");
                    for (Field f : columns(c)) {
                        // identity is already declared as the primary key, so a field with that
                        // name is not added a second time.
                        if (!f.getName().equals("identity")) {
                            sql.append(", \"").append(f.getName()).append("\" ").append(sqlType(f.getType()));
                        }
                    }
                    db.execSQL(sql.append(')').toString());
                }
                // Each store row links one list name and one account to one combinId; dictionary
                // holds one value for each type and name pair.
                db.execSQL("CREATE TABLE store (identity INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " accountIdentity TEXT, name TEXT, combinId TEXT)");
                db.execSQL("CREATE TABLE dictionary (type TEXT, name TEXT, value TEXT, PRIMARY KEY (type, name))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // 只有第一版
            }
        }.getWritableDatabase();
    }

    /** 搜索结果列表 */
    public static StoreMgr openSearchStore() {
        return new StoreMgr("search");
    }

    /** 首页的动态（含草稿） */
    public static StoreMgr openHomeStore() {
        return new StoreMgr("home");
    }

    /** 我发的动态 */
    public static StoreMgr openMyNotesStore() {
        return new StoreMgr("mine");
    }

    /** 私密的动态 */
    public static StoreMgr openPrivateNotesStore() {
        return new StoreMgr("private");
    }

    /** 某个用户（个人、班级、学校）主页的动态 */
    public static StoreMgr openUserNotesStore(String userId) {
        // Each user's page is its own list, e.g. user id u1 gives the name "user:u1".
        return new StoreMgr("user:" + userId);
    }

    /** 我收藏的动态 */
    public static StoreMgr openFavoriteStore() {
        return new StoreMgr("favorite");
    }

    /** 加入一条草稿（"id"、"combinId"） */
    public void insertDraft(Map<String, String> note) {
        // Only combinId is read from the map, and insert skips it if it is already in the list.
        List<String> one = new ArrayList<String>();
        one.add(note.get("combinId"));
        insert(one);
    }

    /** 列表里的动态，新的在前 */
    public List<String> getCombinIds() {
        List<String> list = new ArrayList<String>();
        // Rows are sorted by combinId as text in descending order, not by the order they were
        // inserted.
        Cursor c = XddApp.database.query("store", new String[]{"combinId"}, "accountIdentity=? AND name=?",
                new String[]{account(), name}, null, null, "combinId DESC");
        while (c.moveToNext()) {
            list.add(c.getString(0));
        }
        c.close();
        return list;
    }

    /**
     * Removes the entry from this list only, and only for the current account.
     */
    public void remove(String combinId) {
        XddApp.database.delete("store", "accountIdentity=? AND name=? AND combinId=?",
                new String[]{account(), name, combinId});
    }

    /** 从所有列表里去掉这条动态 */
    public static void removeFromAll(String combinId) {
        // Leaving out the name condition drops the combinId from every list of the current
        // account, e.g. from both home and favorite.
        XddApp.database.delete("store", "accountIdentity=? AND combinId=?", new String[]{account(), combinId});
    }

    /** 按顺序追加动态，已在列表里的跳过；写库失败返回 false */
    public boolean insert(List<String> combinIds) {
        // The account is read once, so every row in this batch gets the same account.
        String account = account();
        for (String combinId : combinIds) {
            // Checks this list for the same combinId first, so ids that are already stored, or
            // repeated within the batch, are skipped.
            Cursor c = XddApp.database.query("store", new String[]{"identity"},
                    "accountIdentity=? AND name=? AND combinId=?", new String[]{account, name, combinId},
                    null, null, null);
            boolean exists = c.moveToFirst();
            c.close();
            if (!exists) {
                ContentValues cv = new ContentValues();
                cv.put("accountIdentity", account);
                cv.put("name", name);
                cv.put("combinId", combinId);
                // Stops at the first failed insert; rows added before it stay in the table, since
                // no transaction wraps the loop.
                if (XddApp.database.insert("store", null, cv) == -1) {
                    return false;
                }
            }
        }
        return true;
    }

    // ---- 实体表的通用读写，供各 Dao 使用 ----

    static String account() {
        // Falls back to an empty string when there is no current account, so the value can still
        // be bound as a selection argument.
        String identity = AbstractUserSpecEntity.buildAccountIdentity();
        return identity == null ? "" : identity;
    }

    static String table(Class<?> c) {
        // For example, ForumExtra maps to the table forumextra.
        return c.getSimpleName().toLowerCase();
    }

    private static List<Field> columns(Class<?> c) {
        List<Field> list = new ArrayList<Field>();
        // getFields returns public fields, inherited ones included, so identity and
        // accountIdentity from the base classes become columns too.
        for (Field f : c.getFields()) {
            int m = f.getModifiers();
            if (!Modifier.isStatic(m) && !Modifier.isTransient(m)) {
                list.add(f);
            }
        }
        return list;
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class || t == List.class) {
            return "TEXT";
        }
        if (t == float.class || t == double.class || t == Float.class || t == Double.class) {
            return "REAL";
        }
        // Every other type, including boolean, int, long and Calendar (stored as milliseconds), is
        // declared INTEGER.
        return "INTEGER";
    }

    /** 账号数据只在当前账号范围内查 */
    private static String[] scope(Class<?> c, String[] where) {
        // Entities that are not account data pass through unchanged.
        if (!AbstractUserSpecEntity.class.isAssignableFrom(c)) {
            return where;
        }
        // Adds the account condition in front and puts its argument first, e.g. "id=?" with ["7"]
        // becomes "accountIdentity=? AND (id=?)" with [account, "7"].
        String[] scoped = new String[where.length + 1];
        // The parentheses keep an OR in the caller's clause from getting around the account
        // filter.
        scoped[0] = where[0] == null ? "accountIdentity=?" : "accountIdentity=? AND (" + where[0] + ")";
        scoped[1] = account();
        System.arraycopy(where, 1, scoped, 2, where.length - 1);
        return scoped;
    }

    static ContentValues values(Object e) {
        ContentValues cv = new ContentValues();
        try {
            for (Field f : columns(e.getClass())) {
                // 引号：字段名里有 SQL 关键字（to、with）
                String n = '"' + f.getName() + '"';
                Object v = f.get(e);
                // identity is left out, so SQLite assigns it on insert and update never rewrites
                // the key.
                if (f.getName().equals("identity")) {
                    continue;
                } else if (v == null) {
                    cv.putNull(n);
                } else if (v instanceof List) {
                    // A list becomes a JSON array string, which read() parses back using the
                    // field's element type.
                    cv.put(n, toJson((List<?>) v).toString());
                } else if (v instanceof Calendar) {
                    cv.put(n, ((Calendar) v).getTimeInMillis());
                } else if (v instanceof Boolean) {
                    // Booleans become 1 or 0, which matches the nonzero test in read().
                    cv.put(n, (Boolean) v ? 1 : 0);
                } else if (v instanceof Float || v instanceof Double) {
                    cv.put(n, ((Number) v).doubleValue());
                } else if (v instanceof Number) {
                    cv.put(n, ((Number) v).longValue());
                } else {
                    // Strings, and any type not handled above, are stored as their toString text.
                    cv.put(n, v.toString());
                }
            }
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
        return cv;
    }

    private static <T> T read(Cursor c, Class<T> type) throws Exception {
        // Entities need a public no-argument constructor; fields with no matching column, or whose
        // column holds NULL, keep their default values.
        T e = type.getConstructor().newInstance();
        for (Field f : columns(type)) {
            int i = c.getColumnIndex(f.getName());
            if (i < 0 || c.isNull(i)) {
                continue;
            }
            Class<?> t = f.getType();
            if (t == String.class) {
                f.set(e, c.getString(i));
            } else if (t == int.class) {
                f.setInt(e, c.getInt(i));
            } else if (t == long.class) {
                f.setLong(e, c.getLong(i));
            } else if (t == boolean.class) {
                f.setBoolean(e, c.getInt(i) != 0);
            } else if (t == float.class) {
                f.setFloat(e, c.getFloat(i));
            } else if (t == double.class || t == Double.class) {
                f.set(e, c.getDouble(i));
            } else if (t == Float.class) {
                f.set(e, c.getFloat(i));
            } else if (t == Calendar.class) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(c.getLong(i));
                f.set(e, cal);
            } else if (t == List.class) {
                JSONArray array = new JSONArray(c.getString(i));
                // The element class comes from the field's generic declaration, e.g. List<String>
                // gives String.
                Class<?> item = (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
                List<Object> list = new ArrayList<Object>();
                for (int k = 0; k < array.length(); k++) {
                    Object raw = array.get(k);
                    // JSON objects are rebuilt as the element class, String elements are read with
                    // getString, and any other value is kept as the JSON library returns it.
                    list.add(raw instanceof JSONObject ? fromJson((JSONObject) raw, item)
                            : item == String.class ? array.getString(k) : raw);
                }
                f.set(e, list);
            }
        }
        return e;
    }

    /** 列表元素为字符串，或只有公开字段的对象（如 ImageUtil.Image） */
    private static JSONArray toJson(List<?> list) throws IllegalAccessException {
        JSONArray array = new JSONArray();
        for (Object o : list) {
            if (o == null || o instanceof String || o instanceof Number || o instanceof Boolean) {
                array.put(o);
            } else {
                JSONObject obj = new JSONObject();
                // Each public instance field becomes a JSON key, and fromJson reads the same keys
                // back.
                for (Field f : columns(o.getClass())) {
                    try {
                        obj.put(f.getName(), f.get(o));
                    } catch (JSONException ex) {
                        throw new IllegalStateException(ex);
                    }
                }
                array.put(obj);
            }
        }
        return array;
    }

    private static Object fromJson(JSONObject obj, Class<?> type) throws Exception {
        Object o = type.getConstructor().newInstance();
        for (Field f : columns(type)) {
            // Keys that are missing or JSON null leave the field at its default value.
            if (obj.has(f.getName()) && !obj.isNull(f.getName())) {
                Object v = obj.get(f.getName());
                // JSON numbers can come back as Integer, Long or Double, so int fields are
                // narrowed through Number; fields of other types are set to the value as given.
                f.set(o, f.getType() == int.class ? ((Number) v).intValue() : v);
            }
        }
        return o;
    }

    /** where 为 null 时取全部，按存入顺序 */
    static <T> List<T> query(Class<T> type, String where, String... args) {
        // Ordering by identity returns rows in insertion order, because identity is AUTOINCREMENT.
        return queryOrdered(type, "identity", where, args);
    }

    /** orderBy 如 "createAt DESC LIMIT 2" */
    static <T> List<T> queryOrdered(Class<T> type, String orderBy, String where, String... args) {
        // where and args are packed into one array so that scope() can add the account condition
        // and its argument together.
        String[] w = scope(type, concat(where, args));
        List<T> list = new ArrayList<T>();
        // w[0] is the clause, where null means all rows, and tail(w) holds the arguments in order.
        Cursor c = XddApp.database.query(table(type), null, w[0], tail(w), null, null, orderBy);
        try {
            while (c.moveToNext()) {
                list.add(read(c, type));
            }
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * Runs the full query and returns the match with the lowest identity, or null if nothing
     * matches.
     */
    static <T> T first(Class<T> type, String where, String... args) {
        List<T> list = query(type, where, args);
        return list.isEmpty() ? null : list.get(0);
    }

    /** 存入一行，得到 identity；账号数据记在当前账号下 */
    static void insert(Object e) {
        // The account is stamped before values() runs, so the accountIdentity column gets written.
        if (e instanceof AbstractUserSpecEntity) {
            ((AbstractUserSpecEntity) e).accountIdentity = account();
        }
        // insert returns -1 on failure, and that value then becomes the entity's identity.
        long identity = XddApp.database.insert(table(e.getClass()), null, values(e));
        if (e instanceof AbstractEntity) {
            ((AbstractEntity) e).identity = identity;
        }
    }

    /** stored 为已存的同一条（没有时为 null）：没有时存入，有时沿用它的 identity 改写 */
    static void save(AbstractEntity e, AbstractEntity stored) {
        if (stored == null) {
            insert(e);
        } else {
            // Copying the identity makes update rewrite the stored row instead of inserting a
            // second one.
            e.identity = stored.identity;
            update(e);
        }
    }

    /** 按 identity 改写一行 */
    static void update(AbstractEntity e) {
        // Stamps the current account, so the rewritten row belongs to it.
        if (e instanceof AbstractUserSpecEntity) {
            ((AbstractUserSpecEntity) e).accountIdentity = account();
        }
        // The row is selected by identity alone; an entity that was never inserted keeps identity
        // 0, which AUTOINCREMENT never assigns, so no row matches.
        XddApp.database.update(table(e.getClass()), values(e), "identity=?",
                new String[]{String.valueOf(e.identity)});
    }

    /**
     * Writes only the columns in cv, to every row the account-scoped where clause matches.
     */
    static void update(Class<?> type, ContentValues cv, String where, String... args) {
        String[] w = scope(type, concat(where, args));
        XddApp.database.update(table(type), cv, w[0], tail(w));
    }

    /**
     * A null where deletes every row of the table, or every row of the current account for account
     * data.
     */
    static void delete(Class<?> type, String where, String... args) {
        String[] w = scope(type, concat(where, args));
        XddApp.database.delete(table(type), w[0], tail(w));
    }

    private static String[] concat(String where, String[] args) {
        // For example, "id=?" with ["5"] becomes ["id=?", "5"].
        String[] w = new String[args.length + 1];
        w[0] = where;
        System.arraycopy(args, 0, w, 1, args.length);
        return w;
    }

    private static String[] tail(String[] w) {
        // Drops the clause at index 0 and keeps only the selection arguments.
        String[] t = new String[w.length - 1];
        System.arraycopy(w, 1, t, 0, t.length);
        return t;
    }
}
