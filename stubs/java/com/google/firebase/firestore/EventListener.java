// A stand-in for com.google.firebase.firestore.EventListener (firebase-firestore is not served here).
package com.google.firebase.firestore;

/** Receives snapshots, or an error, from addSnapshotListener; called on the main thread. */
public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
