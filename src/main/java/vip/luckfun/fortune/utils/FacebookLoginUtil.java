/*
 * Runs a Facebook login that asks only for the public_profile read permission. login registers a
 * callback on the activity's loginManager before it calls logInWithReadPermissions, so the result
 * has a receiver when it arrives. Cancel and error lead to the same failed event.
 */
package vip.luckfun.fortune.utils;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;

import vip.luckfun.fortune.AppActivity;

/**
 * Facebook login through LoginManager; the result comes back through AppActivity.loginManager
 * and reaches Lua as "facebook_login_success" (JSON with user_id and token) or
 * "facebook_login_failed" (the reason).
 */
public class FacebookLoginUtil {
    private FacebookLoginUtil() {
    }

    public static void login(AppActivity activity) {
        LoginManager manager = LoginManager.getInstance();
        // A new anonymous callback is registered on the shared LoginManager each time login is
        // called.
        manager.registerCallback(activity.loginManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                AccessToken token = result.getAccessToken();
                JSONObject json = new JSONObject();
                // If put throws, the error is only printed and the success event is still sent,
                // with whatever fields were added.
                try {
                    json.put("user_id", token.getUserId());
                    json.put("token", token.getToken());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                AppActivity.dispatchEvent("facebook_login_success", json.toString());
            }

            @Override
            public void onCancel() {
                AppActivity.dispatchEvent("facebook_login_failed", "cancel");
            }

            @Override
            public void onError(FacebookException error) {
                // String.valueOf sends the text "null" when the error has no message, so a null is
                // never passed on.
                AppActivity.dispatchEvent("facebook_login_failed", String.valueOf(error.getMessage()));
            }
        });
        manager.logInWithReadPermissions(activity, Collections.singletonList("public_profile"));
    }

    public static void logout() {
        LoginManager.getInstance().logOut();
    }
}
