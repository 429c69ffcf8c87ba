// Stand-in for Firebase (not served): the error a failed Firebase task carries.
package com.google.firebase;

public class FirebaseException extends Exception {
    public FirebaseException(String message) {
        super(message);
    }
}
