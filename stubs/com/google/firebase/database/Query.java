/*
 * Stand-in for Firebase's Query (firebase-database is not served here): orderByChild, startAt and
 * limitToFirst over the in-memory tree of FirebaseDatabase, and the listeners on a location.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each builder call returns a new query with one setting changed, and read takes the value at the
 * path, sorts children by the ordered child's value with ties broken by key, then keeps those at
 * or past startAt up to the limitToFirst count. Registrations sit in the database's shared list
 * and are re-read on each setValue: a value listener gets a first snapshot and then one only when
 * the read differs from its last, and a child listener gets added, changed and removed events from
 * comparing the last and new reads. Unlike Firebase, onCancelled is never called, onChildMoved is
 * never sent even when a change reorders children, and startAt takes only a number.
 */
public class Query {
    /** Firebase's key order: keys that are whole numbers first, by value, then the rest as text. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Long x = wholeNumber(a), y = wholeNumber(b);
            if (x != null && y != null) return x.compareTo(y);
            if (x != null || y != null) return x != null ? -1 : 1;
            return a.compareTo(b);
        }
    };

    final FirebaseDatabase db;
    final String path;
    private final String orderBy;
    private final Double start;
    private final Integer limit;

    Query(FirebaseDatabase db, String path, String orderBy, Double start, Integer limit) {
        this.db = db;
        this.path = path;
        this.orderBy = orderBy;
        this.start = start;
        this.limit = limit;
    }

    public Query orderByChild(String key) {
        return new Query(db, path, key, start, limit);
    }

    public Query startAt(double value) {
        return new Query(db, path, orderBy, value, limit);
    }

    public Query limitToFirst(int count) {
        return new Query(db, path, orderBy, start, count);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        new Registration(this, listener, null);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        postValue(listener, read());
    }

    /** Hands the listener a snapshot of the value on the main thread, after the current call. */
    void postValue(final ValueEventListener listener, Object value) {
        final DataSnapshot snapshot = new DataSnapshot(ref(), value);
        db.mainThread.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        new Registration(this, null, listener);
        return listener;
    }

    /** Stops the listener's later calls here (ones already posted still arrive). */
    public void removeEventListener(ValueEventListener listener) {
        remove(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        remove(listener);
    }

    private void remove(Object listener) {
        for (Registration registration : new ArrayList<>(db.registrations)) {
            if (registration.query.path.equals(path) && (registration.valueListener == listener
                    || registration.childListener == listener)) db.registrations.remove(registration);
        }
    }

    DatabaseReference ref() {
        return new DatabaseReference(db, path);
    }

    /** The value at this location as this query sees it: children ordered, started and limited. */
    Object read() {
        Object value = db.root;
        for (String part : path.isEmpty() ? new String[0] : path.split("/")) {
            value = value instanceof Map ? ((Map<?, ?>) value).get(part) : null;
        }
        value = ClassMapper.copy(value);
        if (!(value instanceof Map) || (orderBy == null && start == null && limit == null)) return value;
        List<Map.Entry<String, Object>> children = new ArrayList<>(((Map<String, Object>) value).entrySet());
        if (orderBy != null) {
            Collections.sort(children, new Comparator<Map.Entry<String, Object>>() {
                @Override
                public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                    int byValue = compareValues(orderValue(a), orderValue(b));
                    return byValue != 0 ? byValue : KEY_ORDER.compare(a.getKey(), b.getKey());
                }
            });
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children) {
            if (limit != null && result.size() >= limit) break;
            if (start == null || compareValues(orderValue(child), start) >= 0) {
                result.put(child.getKey(), child.getValue());
            }
        }
        return result.isEmpty() ? null : result;
    }

    private Object orderValue(Map.Entry<String, Object> child) {
        if (orderBy == null) return child.getKey();
        return child.getValue() instanceof Map ? ((Map<?, ?>) child.getValue()).get(orderBy) : null;
    }

    /** Firebase's value order: missing, false, true, numbers, text, then objects. */
    private static int compareValues(Object a, Object b) {
        int rank = rank(a) - rank(b);
        if (rank != 0) return rank;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return (Boolean) value ? 2 : 1;
        if (value instanceof Number) return 3;
        return value instanceof String ? 4 : 5;
    }

    private static Long wholeNumber(String key) {
        try {
            return Long.parseLong(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A listener that stays on this query: told on the main thread whenever what it sees changes. */
    static class Registration {
        private final Query query;
        private final ValueEventListener valueListener;
        private final ChildEventListener childListener;
        private Object last;

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
            query.db.registrations.add(this);
            if (valueListener != null) {
                last = query.read();
                query.postValue(valueListener, last);
            } else {
                update();
            }
        }

        void update() {
            Object now = query.read();
            if (valueListener != null) {
                if (!equal(now, last)) query.postValue(valueListener, now);
                last = now;
                return;
            }
            Map<String, Object> before = children(last), after = children(now);
            last = now;
            for (Map.Entry<String, Object> child : before.entrySet()) {
                if (!after.containsKey(child.getKey())) postChild(2, child.getKey(), child.getValue(), null);
            }
            String previous = null;
            for (Map.Entry<String, Object> child : after.entrySet()) {
                if (!before.containsKey(child.getKey())) {
                    postChild(0, child.getKey(), child.getValue(), previous);
                } else if (!equal(before.get(child.getKey()), child.getValue())) {
                    postChild(1, child.getKey(), child.getValue(), previous);
                }
                previous = child.getKey();
            }
        }

        /** kind: 0 added, 1 changed, 2 removed. */
        private void postChild(final int kind, String key, Object value, final String previous) {
            final DataSnapshot snapshot = new DataSnapshot(query.ref().child(key), value);
            query.db.mainThread.post(new Runnable() {
                @Override
                public void run() {
                    if (kind == 0) childListener.onChildAdded(snapshot, previous);
                    else if (kind == 1) childListener.onChildChanged(snapshot, previous);
                    else childListener.onChildRemoved(snapshot);
                }
            });
        }

        private static Map<String, Object> children(Object value) {
            return value instanceof Map ? (Map<String, Object>) value : Collections.<String, Object>emptyMap();
        }

        private static boolean equal(Object a, Object b) {
            return a == null ? b == null : a.equals(b);
        }
    }
}
