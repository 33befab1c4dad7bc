/*
 * Stand-in for Tencent's MMKV: its native library cannot load on the JVM that runs this app under
 * Robolectric. Only the members the app calls; each instance is a real key-value store kept in
 * memory and written through to one file per ID under the directory given to initialize(), so
 * values survive a restart of the app. Like MMKV, it is also its own SharedPreferences and editor:
 * edits apply at once.
 */
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Keeps each MMKV ID as a Properties file of text values tagged by their type (such as "i:" or
 * "s:") and rewrites the whole file on every change, where MMKV maps a binary file into memory;
 * each instance is cached per ID until initialize() clears that cache.
 */
public class MMKV implements SharedPreferences, SharedPreferences.Editor {
    public static final int SINGLE_PROCESS_MODE = 1;
    public static final int MULTI_PROCESS_MODE = 2;

    private static final Map<String, MMKV> INSTANCES = new HashMap<>();
    private static File rootDir;

    private final File file;
    private final Properties values = new Properties();

    private MMKV(File file) {
        this.file = file;
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                values.load(in);
            } catch (IOException ignored) {
                // An unreadable file starts empty, as a fresh store would.
            }
        }
    }

    public static synchronized String initialize(Context context) {
        rootDir = new File(context.getFilesDir(), "mmkv");
        rootDir.mkdirs();
        INSTANCES.clear();
        return rootDir.getAbsolutePath();
    }

    public static MMKV mmkvWithID(String mmapID) {
        return mmkvWithID(mmapID, SINGLE_PROCESS_MODE);
    }

    public static synchronized MMKV mmkvWithID(String mmapID, int mode) {
        if (rootDir == null) throw new IllegalStateException("You should Call MMKV.initialize() first.");
        MMKV kv = INSTANCES.get(mmapID);
        if (kv == null) {
            kv = new MMKV(new File(rootDir, mmapID.replace('/', '_') + ".kv"));
            INSTANCES.put(mmapID, kv);
        }
        return kv;
    }

    public static MMKV defaultMMKV() {
        return mmkvWithID("mmkv.default");
    }

    public boolean encode(String key, String value) {
        if (value == null) { removeValueForKey(key); return true; }
        return put(key, "s:" + value);
    }

    public boolean encode(String key, int value) { return put(key, "i:" + value); }

    public boolean encode(String key, long value) { return put(key, "l:" + value); }

    public boolean encode(String key, boolean value) { return put(key, "b:" + value); }

    public boolean encode(String key, float value) { return put(key, "f:" + value); }

    public boolean encode(String key, double value) { return put(key, "d:" + value); }

    public String decodeString(String key) { return decodeString(key, null); }

    public synchronized String decodeString(String key, String defaultValue) {
        String raw = values.getProperty(key);
        return raw != null && raw.startsWith("s:") ? raw.substring(2) : defaultValue;
    }

    public int decodeInt(String key) { return decodeInt(key, 0); }

    public int decodeInt(String key, int defaultValue) {
        String raw = typed(key, "i:");
        return raw == null ? defaultValue : Integer.parseInt(raw);
    }

    public long decodeLong(String key) { return decodeLong(key, 0L); }

    public long decodeLong(String key, long defaultValue) {
        String raw = typed(key, "l:");
        if (raw == null) raw = typed(key, "i:");
        return raw == null ? defaultValue : Long.parseLong(raw);
    }

    public boolean decodeBool(String key) { return decodeBool(key, false); }

    public boolean decodeBool(String key, boolean defaultValue) {
        String raw = typed(key, "b:");
        return raw == null ? defaultValue : Boolean.parseBoolean(raw);
    }

    public float decodeFloat(String key, float defaultValue) {
        String raw = typed(key, "f:");
        return raw == null ? defaultValue : Float.parseFloat(raw);
    }

    public double decodeDouble(String key, double defaultValue) {
        String raw = typed(key, "d:");
        return raw == null ? defaultValue : Double.parseDouble(raw);
    }

    public synchronized boolean containsKey(String key) { return values.containsKey(key); }

    public synchronized void removeValueForKey(String key) {
        if (values.remove(key) != null) save();
    }

    public synchronized void clearAll() {
        values.clear();
        save();
    }

    // ---- SharedPreferences ----

    @Override
    public synchronized Map<String, ?> getAll() {
        // Builds a typed map from the stored tags, whereas MMKV's getAll throws
        // UnsupportedOperationException.
        Map<String, Object> all = new HashMap<>();
        for (String key : values.stringPropertyNames()) {
            String raw = values.getProperty(key);
            String v = raw.substring(2);
            switch (raw.charAt(0)) {
                case 'i': all.put(key, Integer.parseInt(v)); break;
                case 'l': all.put(key, Long.parseLong(v)); break;
                case 'b': all.put(key, Boolean.parseBoolean(v)); break;
                case 'f': all.put(key, Float.parseFloat(v)); break;
                case 'd': all.put(key, Double.parseDouble(v)); break;
                default: all.put(key, v);
            }
        }
        return all;
    }

    @Override
    public String getString(String key, String defValue) { return decodeString(key, defValue); }

    @Override
    public Set<String> getStringSet(String key, Set<String> defValues) {
        String raw = typed(key, "t:");
        if (raw == null) return defValues;
        Set<String> set = new HashSet<>();
        for (String item : raw.split("\n", -1)) if (!item.isEmpty()) set.add(item.replace("\\n", "\n"));
        return set;
    }

    @Override
    public int getInt(String key, int defValue) { return decodeInt(key, defValue); }

    @Override
    public long getLong(String key, long defValue) { return decodeLong(key, defValue); }

    @Override
    public float getFloat(String key, float defValue) { return decodeFloat(key, defValue); }

    @Override
    public boolean getBoolean(String key, boolean defValue) { return decodeBool(key, defValue); }

    @Override
    public boolean contains(String key) { return containsKey(key); }

    @Override
    public Editor edit() { return this; }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        throw new UnsupportedOperationException("Not support for MMKV");
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        throw new UnsupportedOperationException("Not support for MMKV");
    }

    // ---- SharedPreferences.Editor ----

    @Override
    public Editor putString(String key, String value) { encode(key, value); return this; }

    @Override
    public Editor putStringSet(String key, Set<String> values) {
        if (values == null) { removeValueForKey(key); return this; }
        StringBuilder joined = new StringBuilder();
        for (String item : values) joined.append(item.replace("\n", "\\n")).append('\n');
        put(key, "t:" + joined);
        return this;
    }

    @Override
    public Editor putInt(String key, int value) { encode(key, value); return this; }

    @Override
    public Editor putLong(String key, long value) { encode(key, value); return this; }

    @Override
    public Editor putFloat(String key, float value) { encode(key, value); return this; }

    @Override
    public Editor putBoolean(String key, boolean value) { encode(key, value); return this; }

    @Override
    public Editor remove(String key) { removeValueForKey(key); return this; }

    @Override
    public Editor clear() { clearAll(); return this; }

    @Override
    public boolean commit() { return true; }

    @Override
    public void apply() {}


    /**
     * A decode whose tag differs from the stored one returns the default here, where MMKV reads
     * the stored bytes as the requested type; for example, a key encoded as "s:5" gives
     * decodeInt's default, not 5.
     */
    private synchronized String typed(String key, String prefix) {
        String raw = values.getProperty(key);
        return raw != null && raw.startsWith(prefix) ? raw.substring(2) : null;
    }

    private synchronized boolean put(String key, String raw) {
        values.setProperty(key, raw);
        return save();
    }

    private boolean save() {
        try (OutputStream out = new FileOutputStream(file)) {
            values.store(out, null);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
