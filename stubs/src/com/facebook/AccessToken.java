// Stand-in for Facebook login (a sign-in service, not served): the token of the signed-in Facebook
// profile, with that profile's name and e-mail.
package com.facebook;

public class AccessToken {
    private static AccessToken current;

    private final String token;
    private final String userId;
    public final String name;
    public final String email;

    AccessToken(String token, String userId, String name, String email) {
        this.token = token;
        this.userId = userId;
        this.name = name;
        this.email = email;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public static void forget() {
        current = null;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
