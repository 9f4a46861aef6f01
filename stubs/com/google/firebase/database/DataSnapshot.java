/* Stand-in for Firebase's DataSnapshot (firebase-database is not served here): an unchanging copy of a location's value. */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Wraps a location and its value tree; child walks nested maps by slash-separated parts without
 * checking path characters, unlike Firebase, which throws DatabaseException for an invalid path.
 */
public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public boolean hasChildren() {
        return getChildrenCount() > 0;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<String, Object> child : ((Map<String, Object>) value).entrySet()) {
                children.add(new DataSnapshot(ref.child(child.getKey()), child.getValue()));
            }
        }
        return children;
    }

    public DataSnapshot child(String path) {
        Object child = value;
        for (String part : path.split("/")) {
            if (!part.isEmpty()) child = child instanceof Map ? ((Map<?, ?>) child).get(part) : null;
        }
        return new DataSnapshot(ref.child(path), child);
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public Object getValue() {
        return ClassMapper.toClass(value, Object.class);
    }

    public <T> T getValue(Class<T> valueType) {
        return (T) ClassMapper.toClass(value, valueType);
    }
}
