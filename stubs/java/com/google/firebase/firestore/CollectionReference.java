// A stand-in for com.google.firebase.firestore.CollectionReference (firebase-firestore is not served here).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Map;

/** A collection of the in-process store, named by its path (e.g. "chat_rooms/R1/messages"). */
public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore store, String path) {
        super(store, path, null, Query.Direction.ASCENDING);
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(store, path, documentPath);
    }

    /** Stores a new document under a random 20-character id; the Task completes once it is stored. */
    public Task<DocumentReference> add(Map<String, Object> data) {
        return store.add(path, data);
    }
}
