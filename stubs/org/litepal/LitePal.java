// Stand-in for LitePal's org.litepal.LitePal (the Android ORM library, not on Maven Central): a small ORM
// over android.database.sqlite with only the members the app calls. One table a model class (its simple
// name), one column a String/long/int field, "id" INTEGER PRIMARY KEY AUTOINCREMENT; the table is made on
// the first touch of its class. Values always go to SQLite as bind parameters.
package org.litepal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.crud.LitePalSupport;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LitePal {
    static final String DB_NAME = "litepal.db";

    private static Context context;
    private static SQLiteDatabase db;
    private static final Set<Class<?>> tables = new HashSet<>();

    public static synchronized void initialize(Context ctx) {
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        if (app != context) {
            context = app;
            db = null;
            tables.clear();
        }
    }

    public static FluentQuery where(String... conditions) {
        return new FluentQuery(conditions);
    }

    public static int deleteAll(Class<?> modelClass, String... conditions) {
        String clause = conditions.length > 0 ? conditions[0] : null;
        return database(modelClass).delete(modelClass.getSimpleName(), clause, bindArgs(conditions));
    }

    public static int delete(Class<?> modelClass, long id) {
        return database(modelClass).delete(modelClass.getSimpleName(), "id = ?", new String[]{String.valueOf(id)});
    }

    static <T> List<T> query(Class<T> modelClass, String[] conditions) {
        String clause = conditions.length > 0 ? conditions[0] : null;
        List<T> list = new ArrayList<>();
        Cursor cursor = database(modelClass).query(modelClass.getSimpleName(), null, clause, bindArgs(conditions),
                null, null, "id");
        try {
            while (cursor.moveToNext()) {
                T model = modelClass.newInstance();
                for (Field field : fields(modelClass, true)) {
                    int index = cursor.getColumnIndex(field.getName());
                    if (index < 0 || cursor.isNull(index)) continue;
                    if (field.getType() == String.class) field.set(model, cursor.getString(index));
                    else if (field.getType() == long.class) field.setLong(model, cursor.getLong(index));
                    else field.setInt(model, cursor.getInt(index));
                }
                list.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
        return list;
    }

    /** Inserts the model as a new row and sets its id field; false when SQLite refuses the row. */
    public static boolean insert(LitePalSupport model) {
        try {
            ContentValues values = new ContentValues();
            for (Field field : fields(model.getClass(), false)) {
                Object value = field.get(model);
                if (value == null) values.putNull(field.getName());
                else if (value instanceof String) values.put(field.getName(), (String) value);
                else values.put(field.getName(), ((Number) value).longValue());
            }
            long id = database(model.getClass()).insert(model.getClass().getSimpleName(), null, values);
            if (id == -1) return false;
            for (Field field : fields(model.getClass(), true)) {
                if (!field.getName().equalsIgnoreCase("id")) continue;
                if (field.getType() == long.class) field.setLong(model, id);
                else if (field.getType() == int.class) field.setInt(model, (int) id);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static String[] bindArgs(String[] conditions) {
        return conditions.length > 1 ? Arrays.copyOfRange(conditions, 1, conditions.length) : null;
    }

    /** The model's column fields: String, long and int fields that are neither static nor transient. */
    private static List<Field> fields(Class<?> modelClass, boolean withId) {
        List<Field> list = new ArrayList<>();
        for (Class<?> c = modelClass; c != null && c != LitePalSupport.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                Class<?> type = field.getType();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod)) continue;
                if (type != String.class && type != long.class && type != int.class) continue;
                if (!withId && field.getName().equalsIgnoreCase("id")) continue;
                field.setAccessible(true);
                list.add(field);
            }
        }
        return list;
    }

    private static synchronized SQLiteDatabase database(Class<?> modelClass) {
        Context app = currentApplication();
        if (app != null) initialize(app);
        if (context == null) throw new IllegalStateException("LitePal.initialize(Context) was not called");
        if (db == null) {
            db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
        }
        if (tables.add(modelClass)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + modelClass.getSimpleName()
                    + "\" (\"id\" INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : fields(modelClass, false)) {
                sql.append(", \"").append(field.getName()).append(field.getType() == String.class ? "\" TEXT" : "\" INTEGER");
            }
            db.execSQL(sql.append(")").toString());
        }
        return db;
    }

    /** The process's Application as Android keeps it: first use without initialize(), or a new process. */
    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
