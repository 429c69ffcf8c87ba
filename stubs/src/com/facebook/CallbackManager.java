// Stand-in for Facebook login (a sign-in service, not served): takes the login screen's result from
// the host activity's onActivityResult and hands it to the registered callback. A result OK with
// the extras token, user_id, name and email is a login; a cancelled one is a cancel; else an error.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

public interface CallbackManager {
    int LOGIN_REQUEST_CODE = 4242;

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    void registerCallback(FacebookCallback<LoginResult> callback);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                private FacebookCallback<LoginResult> callback;

                @Override
                public void registerCallback(FacebookCallback<LoginResult> callback) {
                    this.callback = callback;
                }

                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    if (requestCode != LOGIN_REQUEST_CODE || callback == null) {
                        return false;
                    }
                    if (resultCode == Activity.RESULT_CANCELED) {
                        callback.onCancel();
                    } else if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("token") != null) {
                        AccessToken token = new AccessToken(data.getStringExtra("token"),
                                data.getStringExtra("user_id"), data.getStringExtra("name"), data.getStringExtra("email"));
                        AccessToken.setCurrentAccessToken(token);
                        callback.onSuccess(new LoginResult(token));
                    } else {
                        callback.onError(new FacebookException("Facebook login failed"));
                    }
                    return true;
                }
            };
        }
    }
}
