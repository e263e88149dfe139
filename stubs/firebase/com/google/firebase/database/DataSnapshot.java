/*
 * Stand-in for a Firebase Realtime Database snapshot, which is not served here: the value of one
 * node of the in-memory tree (see Tree) at the moment it was handed to a listener.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String path;
    // null, String, Long, Double, Boolean or a Map of these; never changed once in the tree
    private final Object node;

    DataSnapshot(String path, Object node) {
        this.path = path;
        this.node = node;
    }

    /** The last part of the path; null for the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }

    /** One snapshot per child, in key order; none for a leaf or a missing node. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                children.add(new DataSnapshot(Tree.normalize(path + "/" + entry.getKey()), entry.getValue()));
            }
        }
        return children;
    }

    /** A copy of the node: null, String, Long, Double, Boolean or a Map of these. */
    public Object getValue() {
        return copy(node);
    }

    /** The node mapped onto the given class's fields (through Gson); null for a missing node. */
    public <T> T getValue(Class<T> valueType) {
        return Tree.GSON.fromJson(Tree.GSON.toJsonTree(node), valueType);
    }

    private static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            map.put((String) entry.getKey(), copy(entry.getValue()));
        }
        return map;
    }
}
