// Stand-in for Firebase Auth (a sign-in service, not served): accounts are held in memory for the
// life of the process; every call answers through a real Task completed on the main thread.
package com.google.firebase.auth;

import com.facebook.AccessToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseException;
import com.google.firebase.MainThread;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final Map<String, FirebaseUser> usersByEmail = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, FirebaseUser> usersByFacebookId = new HashMap<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (usersByEmail.containsKey(email)) {
            return fail("The email address is already in use by another account.");
        }
        if (password.length() < 6) {
            return fail("The given password is invalid. [ Password should be at least 6 characters ]");
        }
        // Any string is taken as the e-mail here; Firebase Auth rejects a badly formatted address.
        FirebaseUser user = new FirebaseUser(email, null, "password");
        usersByEmail.put(email, user);
        passwords.put(email, password);
        return signedIn(user);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (!usersByEmail.containsKey(email)) {
            return fail("There is no user record corresponding to this identifier. The user may have been deleted.");
        }
        if (!passwords.get(email).equals(password)) {
            return fail("The password is invalid or the user does not have a password.");
        }
        return signedIn(usersByEmail.get(email));
    }

    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (!usersByEmail.containsKey(email)) {
            return complete(null, new FirebaseException(
                    "There is no user record corresponding to this identifier. The user may have been deleted."));
        }
        // No e-mail is sent in this stub; the task merely succeeds for a known address.
        return complete(null, null);
    }

    /** Checks the Facebook token with the Facebook login stand-in, as Firebase asks Facebook. */
    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (!FacebookAuthProvider.PROVIDER_ID.equals(credential.provider) || token == null
                || !token.getToken().equals(credential.token)) {
            return fail("The supplied auth credential is malformed or has expired.");
        }
        FirebaseUser user = usersByFacebookId.get(token.getUserId());
        if (user == null) {
            user = new FirebaseUser(token.email, token.name, FacebookAuthProvider.PROVIDER_ID);
            usersByFacebookId.put(token.getUserId(), user);
        }
        return signedIn(user);
    }

    private Task<AuthResult> signedIn(FirebaseUser user) {
        currentUser = user;
        return complete(new AuthResult() {
        }, null);
    }

    /**
     * Every failure here is a plain FirebaseException, whereas Firebase Auth raises its own
     * subclasses, such as FirebaseAuthUserCollisionException or FirebaseAuthInvalidUserException,
     * which callers may test for.
     */
    private static Task<AuthResult> fail(String message) {
        return complete(null, new FirebaseException(message));
    }

    static <T> Task<T> complete(final T result, final Exception error) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    source.setException(error);
                } else {
                    source.setResult(result);
                }
            }
        });
        return source.getTask();
    }
}
