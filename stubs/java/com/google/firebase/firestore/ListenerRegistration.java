// A stand-in for com.google.firebase.firestore.ListenerRegistration (firebase-firestore is not served here).
package com.google.firebase.firestore;

/** Handle of a snapshot listener; after remove() the listener gets nothing more. */
public interface ListenerRegistration {
    void remove();
}
