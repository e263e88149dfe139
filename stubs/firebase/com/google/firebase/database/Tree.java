/*
 * Stand-in for the Firebase Realtime Database server, which is not served here: one in-memory tree
 * for the whole process, with the listeners registered on its nodes.
 *
 * A node is null (absent), a String, Long, Double, Boolean, or a TreeMap of child nodes that is
 * never empty. Maps are never changed once in the tree: a write copies the maps along its path,
 * so a snapshot can keep a node as it is.
 *
 * Listeners are called on the main thread: at once when the caller is on it, otherwise through a
 * post to the main Looper. Each call reads the node as it is at that moment.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

final class Tree {

    static final Gson GSON = new Gson();

    private static final Object LOCK = new Object();
    private static Object root;
    private static final Map<String, List<ValueEventListener>> listeners = new LinkedHashMap<>();

    private Tree() {
    }

    /** "/a//b/" becomes "a/b"; the root is "". */
    static String normalize(String path) {
        StringBuilder sb = new StringBuilder();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append('/');
                }
                sb.append(part);
            }
        }
        return sb.toString();
    }

    static void reset() {
        synchronized (LOCK) {
            root = null;
            listeners.clear();
        }
    }

    static void set(String path, Object value) {
        Object node = toNode(GSON.toJsonTree(value));
        List<String> changed = new ArrayList<>();
        List<ValueEventListener> toCall = new ArrayList<>();
        synchronized (LOCK) {
            Object oldRoot = root;
            root = with(root, split(path), 0, node);
            for (Map.Entry<String, List<ValueEventListener>> entry : listeners.entrySet()) {
                String[] at = split(entry.getKey());
                if (!Objects.equals(get(oldRoot, at), get(root, at))) {
                    for (ValueEventListener listener : entry.getValue()) {
                        changed.add(entry.getKey());
                        toCall.add(listener);
                    }
                }
            }
        }
        for (int i = 0; i < toCall.size(); i++) {
            deliver(changed.get(i), toCall.get(i));
        }
    }

    static void addListener(String path, ValueEventListener listener) {
        synchronized (LOCK) {
            List<ValueEventListener> list = listeners.get(path);
            if (list == null) {
                list = new ArrayList<>();
                listeners.put(path, list);
            }
            list.add(listener);
        }
        deliver(path, listener);
    }

    static void removeListener(String path, ValueEventListener listener) {
        synchronized (LOCK) {
            List<ValueEventListener> list = listeners.get(path);
            if (list != null) {
                while (list.remove(listener)) {
                    // every registration of it at this node
                }
                if (list.isEmpty()) {
                    listeners.remove(path);
                }
            }
        }
    }

    private static void deliver(final String path, final ValueEventListener listener) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            call(path, listener);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    call(path, listener);
                }
            });
        }
    }

    private static void call(String path, ValueEventListener listener) {
        Object node;
        synchronized (LOCK) {
            List<ValueEventListener> list = listeners.get(path);
            if (list == null || !list.contains(listener)) {
                return; // removed in the meantime
            }
            node = get(root, split(path));
        }
        listener.onDataChange(new DataSnapshot(path, node));
    }

    private static String[] split(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    private static Object get(Object node, String[] parts) {
        for (String part : parts) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(part);
        }
        return node;
    }

    /** A copy of node with value put at parts[i..]; empty maps are dropped. */
    @SuppressWarnings("unchecked")
    private static Object with(Object node, String[] parts, int i, Object value) {
        if (i == parts.length) {
            return value;
        }
        TreeMap<String, Object> copy = node instanceof Map
                ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<String, Object>();
        Object child = with(copy.get(parts[i]), parts, i + 1, value);
        if (child == null) {
            copy.remove(parts[i]);
        } else {
            copy.put(parts[i], child);
        }
        return copy.isEmpty() ? null : copy;
    }

    /** JSON to a node: objects and arrays become maps (array index as key), numbers Long or Double. */
    private static Object toNode(JsonElement json) {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        TreeMap<String, Object> map = new TreeMap<>();
        if (json.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) json).entrySet()) {
                Object child = toNode(entry.getValue());
                if (child != null) {
                    map.put(entry.getKey(), child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        if (json.isJsonArray()) {
            JsonArray array = (JsonArray) json;
            for (int i = 0; i < array.size(); i++) {
                Object child = toNode(array.get(i));
                if (child != null) {
                    map.put(String.valueOf(i), child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        JsonPrimitive primitive = (JsonPrimitive) json;
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isString()) {
            return primitive.getAsString();
        }
        BigDecimal number = primitive.getAsBigDecimal();
        try {
            return number.longValueExact();
        } catch (ArithmeticException notWhole) {
            return number.doubleValue();
        }
    }
}
