// A stand-in for com.google.firebase.firestore.FieldValue (firebase-firestore is not served here).
package com.google.firebase.firestore;

/** Sentinel values for writes; serverTimestamp() is replaced by the store's current time when written. */
public abstract class FieldValue {

    static final FieldValue SERVER_TIMESTAMP = new FieldValue() {
        @Override
        public String toString() {
            return "FieldValue.serverTimestamp()";
        }
    };

    FieldValue() {
    }

    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }
}
