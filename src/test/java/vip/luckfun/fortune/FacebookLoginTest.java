/*
 * Drives Facebook login through AppActivity: command 13 starts FacebookActivity for a result. The
 * test then builds the result Intent itself, creating the result with Facebook's
 * LoginClient.Result factory through reflection from the request the activity sent. It delivers
 * that Intent with receiveResult and reads what reached Lua as facebook_login_success or
 * facebook_login_failed events. Command 15 then logs out.
 */
package vip.luckfun.fortune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Date;

/**
 * Facebook's login screen can't finish offline; its result is handed back to the activity in the
 * form Facebook returns it.
 */
public class FacebookLoginTest extends AppTestBase {

    @Test
    public void aLoginReachesLuaWithTheUserAndTokenAndLogoutDropsTheToken() throws Exception {
        ShadowActivity.IntentForResult login = startLogin();
        // The login request Facebook packed into the starting intent; the result is built from
        // this same request object.
        Parcelable request = login.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // A token for the app's Facebook application id, valid for an hour (3,600,000 ms) from
        // now, so it still counts as current when checked.
        AccessToken token = new AccessToken("token-1", FacebookSdk.getApplicationId(), "user-1",
                Collections.singletonList("public_profile"), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                new Date(System.currentTimeMillis() + 3_600_000), new Date(), null);
        Class<?> result = Class.forName("com.facebook.login.LoginClient$Result");
        // The factory takes the request and the token; it is looked up by the request's runtime
        // class and called through reflection with setAccessible.
        Method createTokenResult = result.getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        createTokenResult.setAccessible(true);
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result",
                (Parcelable) createTokenResult.invoke(null, request, token));

        // Returns RESULT_OK to the activity as if FacebookActivity had finished, with the packed
        // result as its data.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, data);
        idle();

        JSONObject sent = new JSONObject(events("facebook_login_success").get(0));
        assertEquals("user-1", sent.getString("user_id"));
        assertEquals("token-1", sent.getString("token"));
        // The login is also expected to make this token Facebook's current access token.
        assertEquals("token-1", AccessToken.getCurrentAccessToken().getToken());

        // Command 15 is expected to log out and clear the current token.
        LuaHelper.luaCommand(15, "");
        idle();
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void aCancelledLoginIsAFailure() {
        ShadowActivity.IntentForResult login = startLogin();
        // A cancelled result with no data must reach Lua as a single "cancel" failure.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(Collections.singletonList("cancel"), events("facebook_login_failed"));
    }

    /**
     * Launches the game, sends command 13, and checks that the next activity started for a result
     * is FacebookActivity before handing that start back.
     */
    private ShadowActivity.IntentForResult startLogin() {
        launch();
        LuaHelper.luaCommand(13, "");
        idle();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        return login;
    }
}
