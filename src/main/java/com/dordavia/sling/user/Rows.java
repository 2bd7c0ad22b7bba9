package com.dordavia.sling.user;

import android.content.ContentValues;
import android.database.Cursor;

import com.dordavia.sling.database.MasterDatabase;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Models as table rows: the JSON names of the Gson-mapped models are their table's columns, so a
 * row is read into a model, and a model written as a row, through gson. Flags are 1 and 0 in the
 * tables.
 */
public final class Rows {

    private static final TypeAdapter<Boolean> FLAG = new TypeAdapter<Boolean>() {
        @Override
        public void write(JsonWriter out, Boolean value) throws IOException {
            out.value(value != null && value ? 1 : 0);
        }

        @Override
        public Boolean read(JsonReader in) throws IOException {
            return in.peek() == JsonToken.BOOLEAN ? in.nextBoolean() : in.nextInt() != 0;
        }
    };

    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(boolean.class, FLAG)
            .registerTypeAdapter(Boolean.class, FLAG)
            .create();

    /** Read without a lock: a writer in a transaction may ask while another thread waits for the connection. */
    private static final Map<String, Set<String>> columns = new ConcurrentHashMap<>();

    private Rows() {
    }

    /** The rows a query gives, as models; the query's values are bound to its ? placeholders. */
    public static <T> ArrayList<T> query(Class<T> type, String sql, Object... args) {
        String[] values = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = String.valueOf(args[i]);
        }
        ArrayList<T> models = new ArrayList<>();
        Cursor cursor = MasterDatabase.getInstance().rawQuery(sql, values);
        try {
            while (cursor.moveToNext()) {
                JsonObject row = new JsonObject();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            row.addProperty(cursor.getColumnName(i), cursor.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row.addProperty(cursor.getColumnName(i), cursor.getDouble(i));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            row.addProperty(cursor.getColumnName(i), cursor.getString(i));
                            break;
                        default:
                            break;
                    }
                }
                models.add(GSON.fromJson(row, type));
            }
        } finally {
            cursor.close();
        }
        return models;
    }

    /** The first row a query gives, or null. */
    public static <T> T first(Class<T> type, String sql, Object... args) {
        ArrayList<T> models = query(type, sql, args);
        return models.isEmpty() ? null : models.get(0);
    }

    /** The number the query gives (e.g. a COUNT). */
    public static int count(String sql, Object... args) {
        String[] values = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = String.valueOf(args[i]);
        }
        Cursor cursor = MasterDatabase.getInstance().rawQuery(sql, values);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /** The model's fields that are columns of the table. */
    public static ContentValues values(String table, Object model) {
        JsonObject json = GSON.toJsonTree(model).getAsJsonObject();
        ContentValues values = new ContentValues();
        for (String column : columns(table)) {
            JsonElement element = json.get(column);
            if (element == null || !element.isJsonPrimitive()) {
                continue;
            }
            JsonPrimitive value = element.getAsJsonPrimitive();
            if (value.isString()) {
                values.put(column, value.getAsString());
            } else if (value.getAsNumber() instanceof Double || value.getAsNumber() instanceof Float) {
                values.put(column, value.getAsDouble());
            } else {
                values.put(column, value.getAsLong());
            }
        }
        return values;
    }

    /**
     * The table's rows of the parent (the parent's id in parentColumn) become the models, each
     * given that id: rows of the parent that no model stands for are removed.
     */
    public static void replaceAll(String table, String parentColumn, int parentId, List<?> models) {
        MasterDatabase database = MasterDatabase.getInstance();
        database.beginTransaction();
        try {
            database.delete(table, parentColumn + " = ?", new String[] {String.valueOf(parentId)});
            for (Object model : models) {
                ContentValues values = values(table, model);
                values.put(parentColumn, parentId);
                database.replace(table, null, values);
            }
        } finally {
            database.endTransaction();
        }
    }

    /** Writes the model as a row of the table, replacing the row with the same key. */
    public static void replace(String table, Object model) {
        MasterDatabase.getInstance().replace(table, null, values(table, model));
    }

    private static Set<String> columns(String table) {
        Set<String> names = columns.get(table);
        if (names == null) {
            names = new HashSet<>();
            Cursor cursor = MasterDatabase.getInstance().rawQuery("PRAGMA table_info(" + table + ")", null);
            try {
                while (cursor.moveToNext()) {
                    names.add(cursor.getString(cursor.getColumnIndex("name")));
                }
            } finally {
                cursor.close();
            }
            columns.put(table, names);
        }
        return names;
    }
}
