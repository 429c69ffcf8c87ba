// Stand-in for Firebase Auth (a sign-in service, not served): turns a Facebook access token into a
// credential that FirebaseAuth.signInWithCredential accepts.
package com.google.firebase.auth;

public class FacebookAuthProvider {
    static final String PROVIDER_ID = "facebook.com";

    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential(PROVIDER_ID, accessToken);
    }
}
