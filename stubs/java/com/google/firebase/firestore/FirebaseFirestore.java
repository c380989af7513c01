// A stand-in for com.google.firebase.firestore.FirebaseFirestore (firebase-firestore is not served here):
// one in-process document store per process, which really stores, orders and notifies listeners.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes are applied at once (server timestamps resolved to the current time), then every live
 * listener on the written collection gets, on the main thread, a snapshot with the change: ADDED
 * for a new matching document, MODIFIED for a changed one. An update that changes nothing notifies
 * no one. The returned Task completes after the write is applied.
 */
public class FirebaseFirestore {

    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    static final class Doc {
        final String id;
        final long seq;
        Map<String, Object> data; // replaced, never mutated, on each write

        Doc(String id, long seq, Map<String, Object> data) {
            this.id = id;
            this.seq = seq;
            this.data = data;
        }
    }

    private static final class Listener implements ListenerRegistration {
        final Query query;
        final EventListener<QuerySnapshot> callback;
        volatile boolean active = true;

        Listener(Query query, EventListener<QuerySnapshot> callback) {
            this.query = query;
            this.callback = callback;
        }

        @Override
        public void remove() {
            active = false;
            synchronized (INSTANCE) {
                INSTANCE.listeners.remove(this);
            }
        }
    }

    private final Map<String, Map<String, Doc>> collections = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private long nextSeq;

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        // This stub always hands back the one in-process store; the real getInstance throws
        // IllegalStateException unless a default FirebaseApp has been initialized.
        return INSTANCE;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    synchronized Task<DocumentReference> add(String path, Map<String, Object> data) {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) id.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
        Doc doc = new Doc(id.toString(), nextSeq++, resolve(data, new HashMap<>()));
        collections.computeIfAbsent(path, k -> new LinkedHashMap<>()).put(doc.id, doc);
        notifyListeners(path, null, doc);
        // The Task is already complete when it is returned here; the real add completes only once
        // the backend acknowledges the write.
        return Tasks.forResult(new DocumentReference(this, path, doc.id));
    }

    synchronized Task<Void> update(String path, String id, Map<String, Object> fields) {
        Map<String, Doc> collection = collections.get(path);
        Doc doc = collection == null ? null : collection.get(id);
        if (doc == null) {
            return Tasks.forException(new FirebaseFirestoreException(
                    "No document to update: " + path + "/" + id, FirebaseFirestoreException.Code.NOT_FOUND));
        }
        Map<String, Object> before = doc.data;
        Map<String, Object> after = resolve(fields, new HashMap<>(before));
        if (!after.equals(before)) {
            doc.data = after;
            notifyListeners(path, before, doc);
        }
        return Tasks.forResult(null);
    }

    synchronized ListenerRegistration listen(Query query, EventListener<QuerySnapshot> callback) {
        Listener listener = new Listener(query, callback);
        List<Doc> docs = new ArrayList<>();
        Map<String, Doc> collection = collections.get(query.path);
        if (collection != null) {
            for (Doc d : collection.values()) if (query.matches(d.data)) docs.add(d);
        }
        docs.sort(query.comparator());
        List<DocumentChange> changes = new ArrayList<>();
        for (Doc d : docs) changes.add(change(DocumentChange.Type.ADDED, query.path, d));
        listeners.add(listener);
        deliver(listener, changes);
        return listener;
    }

    /** Copies the fields into target: Integer/Short/Byte become Long, Float Double, serverTimestamp() now. */
    private static Map<String, Object> resolve(Map<String, Object> fields, Map<String, Object> target) {
        Timestamp now = Timestamp.now();
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            Object v = e.getValue();
            // serverTimestamp() becomes local time at once here; the real SDK by default shows it
            // as null in snapshots until the backend sets it.
            if (v == FieldValue.SERVER_TIMESTAMP) v = now;
            else if (v instanceof Integer || v instanceof Short || v instanceof Byte) v = ((Number) v).longValue();
            else if (v instanceof Float) v = ((Float) v).doubleValue();
            // Keys are stored as given, so "a.b" becomes one top-level field; the real update
            // treats a dotted key as a path into nested maps.
            target.put(e.getKey(), v);
        }
        return target;
    }

    private void notifyListeners(String path, Map<String, Object> before, Doc doc) {
        for (Listener l : listeners) {
            if (!l.query.path.equals(path)) continue;
            boolean was = before != null && l.query.matches(before);
            boolean is = l.query.matches(doc.data);
            if (!was && !is) continue;
            DocumentChange.Type type = !is ? DocumentChange.Type.REMOVED
                    : was ? DocumentChange.Type.MODIFIED : DocumentChange.Type.ADDED;
            deliver(l, Collections.singletonList(change(type, path, doc)));
        }
    }

    private DocumentChange change(DocumentChange.Type type, String path, Doc doc) {
        return new DocumentChange(type, new QueryDocumentSnapshot(new DocumentReference(this, path, doc.id), doc.data));
    }

    private static void deliver(Listener listener, List<DocumentChange> changes) {
        QuerySnapshot snapshot = new QuerySnapshot(changes);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener.active) listener.callback.onEvent(snapshot, null);
        });
    }
}
