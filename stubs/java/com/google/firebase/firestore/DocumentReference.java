// A stand-in for com.google.firebase.firestore.DocumentReference (firebase-firestore is not served here).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

/** A document (which may not exist yet) in a collection of the in-process store. */
public class DocumentReference {

    private final FirebaseFirestore store;
    private final String collectionPath;
    private final String id;

    DocumentReference(FirebaseFirestore store, String collectionPath, String id) {
        this.store = store;
        this.collectionPath = collectionPath;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(store, this.collectionPath + "/" + id + "/" + collectionPath);
    }

    /** Sets one field of the existing document; fails with NOT_FOUND if there is no such document. */
    public Task<Void> update(String field, Object value) {
        Map<String, Object> fields = new HashMap<>();
        fields.put(field, value);
        return update(fields);
    }

    /** Sets the given fields of the existing document; fails with NOT_FOUND if there is no such document. */
    public Task<Void> update(Map<String, Object> fields) {
        return store.update(collectionPath, id, fields);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DocumentReference && ((DocumentReference) o).store == store
                && ((DocumentReference) o).collectionPath.equals(collectionPath) && ((DocumentReference) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return collectionPath.hashCode() * 31 + id.hashCode();
    }
}
