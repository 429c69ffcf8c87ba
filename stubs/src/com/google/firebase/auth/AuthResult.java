// Stand-in for Firebase Auth (a sign-in service, not served): the result type of a sign-in task.
package com.google.firebase.auth;

public interface AuthResult {
}
