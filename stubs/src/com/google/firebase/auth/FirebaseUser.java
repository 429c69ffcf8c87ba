// Stand-in for Firebase Auth (a sign-in service, not served): an account held in memory.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class FirebaseUser {
    private final String uid = UUID.randomUUID().toString().replace("-", "");
    private final String email;
    private final String providerId;
    private String displayName;

    FirebaseUser(String email, String displayName, String providerId) {
        this.email = email;
        this.displayName = displayName;
        this.providerId = providerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Gives the sign-in provider here, such as "password" or "facebook.com", whereas Firebase
     * Auth's FirebaseUser answers "firebase".
     */
    public String getProviderId() {
        return providerId;
    }

    public Uri getPhotoUrl() {
        return null;
    }

    public String getEmail() {
        return email;
    }

    public String getUid() {
        return uid;
    }

    public List<String> getProviders() {
        return Collections.singletonList(providerId);
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        if (request.displayName != null) {
            displayName = request.displayName;
        }
        return FirebaseAuth.complete(null, null);
    }
}
