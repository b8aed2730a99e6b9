/*
 * Stand-in for Tencent MMKV (com.tencent:mmkv), whose key-value store needs a native library the
 * JVM can't load. It keeps the values in memory and writes them at each commit() to one file under
 * the app's files dir (files/mmkv/mmkv.default), so a new app start reads them back. Only the
 * members the app calls.
 */
package com.tencent.mmkv;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class MMKV {
    private static final MMKV DEFAULT = new MMKV();
    private static File rootDir;

    private final HashMap<String, Object> values = new HashMap<>();

    /** Points the store at the app's files dir and loads what an earlier start saved there. */
    public static String initialize(Context context) {
        rootDir = new File(context.getFilesDir(), "mmkv");
        DEFAULT.load();
        return rootDir.getAbsolutePath();
    }

    public static MMKV defaultMMKV() {
        if (rootDir == null) throw new IllegalStateException("You should Call MMKV.initialize() first.");
        return DEFAULT;
    }

    private File file() {
        return new File(rootDir, "mmkv.default");
    }

    @SuppressWarnings("unchecked")
    private synchronized void load() {
        values.clear();
        File file = file();
        if (!file.exists()) return;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            values.putAll((HashMap<String, Object>) in.readObject());
        } catch (IOException | ClassNotFoundException e) {
            values.clear();
        }
    }

    public synchronized boolean commit() {
        File file = file();
        file.getParentFile().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(values);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public synchronized boolean containsKey(String key) {
        return values.containsKey(key);
    }

    private synchronized MMKV put(String key, Serializable value) {
        values.put(key, value);
        return this;
    }

    @SuppressWarnings("unchecked")
    private synchronized <T> T get(String key, T def) {
        Object value = values.get(key);
        return value == null ? def : (T) value;
    }

    public MMKV putString(String key, String value) { return put(key, value); }

    public MMKV putInt(String key, int value) { return put(key, value); }

    public MMKV putLong(String key, long value) { return put(key, value); }

    public MMKV putFloat(String key, float value) { return put(key, value); }

    public MMKV putBoolean(String key, boolean value) { return put(key, value); }

    public MMKV putStringSet(String key, Set<String> value) { return put(key, value == null ? null : new HashSet<>(value)); }

    public String getString(String key, String def) { return get(key, def); }

    public int getInt(String key, int def) { return get(key, def); }

    public long getLong(String key, long def) { return get(key, def); }

    public float getFloat(String key, float def) { return get(key, def); }

    public boolean getBoolean(String key, boolean def) { return get(key, def); }

    public Set<String> getStringSet(String key, Set<String> def) {
        Set<String> value = get(key, null);
        return value == null ? def : new HashSet<>(value);
    }
}
