/* Stand-in for Firebase's DatabaseReference (firebase-database is not served here): a location of the in-memory tree. */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Joins child paths on slashes without validating their characters, unlike Firebase, which throws
 * DatabaseException; setValue writes straight into the in-memory tree, re-runs every registration
 * and returns an already completed task, whereas Firebase completes it only after the server
 * confirms the write.
 */
public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase db, String path) {
        super(db, path, null, null, null);
    }

    public DatabaseReference child(String childPath) {
        StringBuilder joined = new StringBuilder(path);
        for (String part : childPath.split("/")) {
            if (part.isEmpty()) continue;
            if (joined.length() > 0) joined.append('/');
            joined.append(part);
        }
        return new DatabaseReference(db, joined.toString());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** The whole tree is local already. */
    public void keepSynced(boolean keepSynced) {
    }

    /** Stores the value here (null removes it) and tells every listener whose view it changes. */
    public Task<Void> setValue(Object value) {
        Object stored = ClassMapper.toTree(value);
        Map<String, Object> node = db.root;
        if (path.isEmpty()) {
            node.clear();
            if (stored instanceof Map) node.putAll((Map<String, Object>) stored);
        } else {
            String[] parts = path.split("/");
            ArrayList<Map<String, Object>> parents = new ArrayList<>();
            for (int i = 0; i < parts.length - 1 && node != null; i++) {
                parents.add(node);
                Object next = node.get(parts[i]);
                if (!(next instanceof Map) && stored != null) {
                    next = new TreeMap<String, Object>(KEY_ORDER);
                    node.put(parts[i], next);
                }
                node = next instanceof Map ? (Map<String, Object>) next : null;
            }
            if (stored != null) {
                node.put(parts[parts.length - 1], stored);
            } else if (node != null) {
                node.remove(parts[parts.length - 1]);
                // a location left without children no longer exists
                for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
                    parents.get(i).remove(parts[i]);
                    node = parents.get(i);
                }
            }
        }
        for (Registration registration : new ArrayList<>(db.registrations)) {
            registration.update();
        }
        return Tasks.forResult(null);
    }
}
