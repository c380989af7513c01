// A stand-in for com.google.firebase.firestore.QuerySnapshot (firebase-firestore is not served here).
package com.google.firebase.firestore;

import java.util.Collections;
import java.util.List;

/** One delivery to a snapshot listener: the changes since the previous delivery. */
public class QuerySnapshot {

    private final List<DocumentChange> changes;

    QuerySnapshot(List<DocumentChange> changes) {
        this.changes = Collections.unmodifiableList(changes);
    }

    public List<DocumentChange> getDocumentChanges() {
        return changes;
    }
}
