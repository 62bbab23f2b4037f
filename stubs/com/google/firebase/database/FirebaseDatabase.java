/*
 * Stand-in for the Firebase Realtime Database, which no registry here serves: an in-process tree
 * loaded at first use from database.json (in stubs/, on the classpath), where ".info/connected"
 * reads true. Values are strings, numbers (as Long or Double), booleans, maps and lists. A
 * listener is called on the main looper with the current value at its path, and again after each
 * write at, above or below that path.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class FirebaseDatabase {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static FirebaseDatabase instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<ValueEventListener, String> listeners = new LinkedHashMap<>();
    private final Random random = new SecureRandom();
    private Object root;

    private FirebaseDatabase() {
        try (InputStream in = FirebaseDatabase.class.getResourceAsStream("/database.json")) {
            root = copy(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("database.json could not be read", e);
        }
        set(".info/connected", true);
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null)
            instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, join("", path));
    }

    static String join(String path, String child) {
        StringBuilder joined = new StringBuilder(path);
        for (String segment : child.split("/")) {
            if (segment.isEmpty())
                continue;
            if (joined.length() > 0)
                joined.append('/');
            joined.append(segment);
        }
        return joined.toString();
    }

    /** The value at path below node, or null where there is none. */
    static Object find(Object node, String path) {
        for (String segment : join("", path).split("/")) {
            if (segment.isEmpty())
                continue;
            if (node instanceof Map)
                node = ((Map<?, ?>) node).get(segment);
            else if (node instanceof List && segment.matches("\\d+") && Integer.parseInt(segment) < ((List<?>) node).size())
                node = ((List<?>) node).get(Integer.parseInt(segment));
            else
                return null;
        }
        return node;
    }

    /** A copy of a value in the tree's own types: JSON and map values become maps, arrays lists. */
    private static Object copy(Object value) {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, copy(((JSONObject) value).opt(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++)
                list.add(copy(((JSONArray) value).opt(i)));
            return list;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
                map.put(entry.getKey().toString(), copy(entry.getValue()));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value)
                list.add(copy(item));
            return list;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte)
            return ((Number) value).longValue();
        if (value instanceof Float)
            return ((Number) value).doubleValue();
        // Other objects, such as beans, are stored as they are; Firebase would serialize their
        // properties.
        return value == JSONObject.NULL ? null : value;
    }

    /** node with value put at segments[index..]; the nodes on the way are copied, not changed. */
    @SuppressWarnings("unchecked")
    private static Object with(Object node, String[] segments, int index, Object value) {
        if (index == segments.length)
            return value;
        Map<String, Object> map = node instanceof Map ? new LinkedHashMap<>((Map<String, Object>) node) : new LinkedHashMap<>();
        Object child = with(map.get(segments[index]), segments, index + 1, value);
        if (child == null)
            map.remove(segments[index]);
        else
            map.put(segments[index], child);
        return map.isEmpty() ? null : map;
    }

    synchronized void set(String path, Object value) {
        root = with(root, path.isEmpty() ? new String[0] : path.split("/"), 0, copy(value));
        for (Map.Entry<ValueEventListener, String> entry : new ArrayList<>(listeners.entrySet())) {
            String other = entry.getValue();
            // Listeners are called even when the write leaves their value unchanged, unlike
            // Firebase.
            if (path.isEmpty() || other.isEmpty() || other.equals(path) || other.startsWith(path + "/") || path.startsWith(other + "/"))
                deliver(entry.getKey(), other);
        }
    }

    synchronized void listen(String path, ValueEventListener listener) {
        listeners.put(listener, path);
        deliver(listener, path);
    }

    private void deliver(final ValueEventListener listener, final String path) {
        handler.post(() -> {
            Object value;
            synchronized (this) {
                value = find(root, path);
            }
            listener.onDataChange(new DataSnapshot(value));
        });
    }

    /** A key of 20 characters: 8 from the time in milliseconds, then 12 random ones. */
    synchronized String pushKey() {
        char[] key = new char[20];
        long now = System.currentTimeMillis();
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        // Unlike Firebase, keys made in the same millisecond are not kept in creation order.
        for (int i = 8; i < key.length; i++)
            key[i] = PUSH_CHARS.charAt(random.nextInt(64));
        return new String(key);
    }
}
