// A stand-in for com.google.firebase.firestore.DocumentChange (firebase-firestore is not served here).
package com.google.firebase.firestore;

/** One document added to, modified in or removed from a query's results. */
public class DocumentChange {

    public enum Type { ADDED, MODIFIED, REMOVED }

    private final Type type;
    private final QueryDocumentSnapshot document;

    DocumentChange(Type type, QueryDocumentSnapshot document) {
        this.type = type;
        this.document = document;
    }

    public Type getType() {
        return type;
    }

    public QueryDocumentSnapshot getDocument() {
        return document;
    }
}
