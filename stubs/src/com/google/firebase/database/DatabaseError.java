// Stand-in for Firebase Realtime Database (a server, not served): a failed read. The in-memory
// tree never fails, so none is ever made.
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {
    }
}
