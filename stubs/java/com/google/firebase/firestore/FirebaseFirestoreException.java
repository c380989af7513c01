// A stand-in for com.google.firebase.firestore.FirebaseFirestoreException (firebase-firestore is not served here).
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

/** A failed Firestore operation, with its code. */
public class FirebaseFirestoreException extends FirebaseException {

    public enum Code { INVALID_ARGUMENT, NOT_FOUND }

    private final Code code;

    public FirebaseFirestoreException(String message, Code code) {
        super(message);
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
