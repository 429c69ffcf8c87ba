/*
 * Exercises sign-up, Facebook sign-in, log-in and password reset through the real screens under
 * Robolectric: it types into fields, clicks buttons, then checks toasts, started activities,
 * preference files and database records. Each test starts from setUp, which starts Sites and
 * resets the Firebase state, and the helpers open a fresh screen for every attempt. Asynchronous
 * results are checked through await with a condition, so the checks run once the Firebase
 * callbacks have delivered.
 */
package com.valladex.keptaaenergy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static com.valladex.keptaaenergy.Sites.await;
import static com.valladex.keptaaenergy.Sites.open;
import static com.valladex.keptaaenergy.Sites.read;
import static com.valladex.keptaaenergy.Sites.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3, 4, 5 and 6: sign up, Facebook sign-in, log in and password reset. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Before
    public void setUp() throws Exception {
        Sites.start();
        Sites.resetFirebase();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Waits until an activity has been queued, then returns its short class name, for example
     * ".SelectLocationActivity"; getNextStartedActivity removes it from the queue.
     */
    private static String started(Activity activity) throws Exception {
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName();
    }

    /**
     * Reads the app's private preference files by name, the same files the screens write, for
     * example "samdoe_user_data".
     */
    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Opens a new registration screen for each attempt, always with the same name, and returns the
     * latest toast text, which is the validation message when a check fails.
     */
    private static String registerWith(String email, String password) {
        UserRegistrationActivity screen = open(UserRegistrationActivity.class);
        type(screen, R.id.et_name, "Sam Doe");
        type(screen, R.id.et_email, email);
        type(screen, R.id.et_password, password);
        screen.findViewById(R.id.btn_registration).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void signUpChecksComeInOrder() {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(app.getString(R.string.enter_email), registerWith("", "secret1"));
        assertEquals(app.getString(R.string.invalid_email_format), registerWith("sam@", "secret1"));
        assertEquals(app.getString(R.string.enter_password), registerWith("sam@example.com", "  "));
        assertEquals(app.getString(R.string.password_too_short), registerWith("sam@example.com", " abcde "));
    }

    @Test
    public void signUpSavesProfileSendsTokenAndOpensLocation() throws Exception {
        // The stored device token is seeded first; registration must copy it into the user record
        // and into the server request.
        prefs("user_token_data").edit().putString("user_token", "token-sam").commit();
        // A time-based address keeps the email unused across runs.
        final String email = "sam" + System.nanoTime() + "@example.com";
        UserRegistrationActivity screen = open(UserRegistrationActivity.class);
        type(screen, R.id.et_name, "Sam Doe");
        type(screen, R.id.et_email, email);
        type(screen, R.id.et_password, "secret1");
        screen.findViewById(R.id.btn_registration).performClick();
        assertEquals(".SelectLocationActivity", started(screen));

        // The profile file is keyed by the name without spaces and lower-cased, so "Sam Doe"
        // becomes "samdoe".
        assertEquals(email, prefs("samdoe_user_data").getString("user_email", null));
        assertEquals("Sam Doe", prefs("samdoe_user_data").getString("user_name", null));
        final String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Map<?, ?> record = (Map<?, ?>) read("users/" + uid);
        assertEquals("Sam Doe", record.get("userName"));
        assertEquals(email, record.get("userEmail"));
        assertEquals("token-sam", record.get("userToken"));
        // Waits until the app server's register_data.php listing holds the new uid with the seeded
        // token.
        await(() -> Sites.request("GET", "https://www.app-server.example/register_data.php", null)
                .contains("{user_id=" + uid + ", user_token=token-sam}"));

        // Signing out and registering the same email again must fail with the backend's "already
        // in use" message.
        FirebaseAuth.getInstance().signOut();
        registerWith(email, "secret1");
        await(() -> ShadowToast.getTextOfLatestToast().startsWith("Registration Error! "));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("already in use"));
    }

    /**
     * Clicks the Facebook button and feeds the given result back to the request that was started
     * for a result; if that same intent also sits in the plain started queue, it is drained, so
     * later started() calls see only the routing screen.
     */
    private static UserRegistrationActivity facebookLogin(int resultCode, Intent data) {
        UserRegistrationActivity screen = open(UserRegistrationActivity.class);
        screen.findViewById(R.id.btn_facebook).performClick();
        Intent login = shadowOf(screen).getNextStartedActivityForResult().intent;
        if (login.equals(shadowOf(screen).peekNextStartedActivity())) {
            shadowOf(screen).getNextStartedActivity();
        }
        shadowOf(screen).receiveResult(login, resultCode, data);
        return screen;
    }

    @Test
    public void facebookSignInSavesNewUserOnceAndRoutes() throws Exception {
        // The result extras carry the Facebook profile: token, provider user id, name and email.
        Intent profile = new Intent().putExtra("token", "fb-token-1").putExtra("user_id", "fb-1")
                .putExtra("name", "Fiona Banks").putExtra("email", "fiona@example.com");
        UserRegistrationActivity first = facebookLogin(Activity.RESULT_OK, profile);
        assertEquals(".SelectLocationActivity", started(first));
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertEquals("Fiona Banks", user.getDisplayName());
        Map<?, ?> record = (Map<?, ?>) read("users/" + user.getUid());
        assertEquals("fiona@example.com", record.get("userEmail"));
        assertEquals("fb-1", record.get("userProviderID"));

        // a returning user keeps the stored record and goes to the dashboard of the stored province
        FirebaseDatabase.getInstance().getReference().child("users/" + user.getUid() + "/userProvince").setValue("Alberta (AB)");
        FirebaseDatabase.getInstance().getReference().child("users/" + user.getUid() + "/userCity").setValue("Red Deer");
        UserRegistrationActivity again = facebookLogin(Activity.RESULT_OK, profile);
        assertEquals(".AlbertaActivity", started(again));
        // The stored province survives, which shows the second sign-in did not overwrite the
        // record, and the same uid stays signed in.
        assertEquals("Alberta (AB)", ((Map<?, ?>) read("users/" + user.getUid())).get("userProvince"));
        assertEquals(user.getUid(), FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    @Test
    public void facebookLoginCancelledShowsCancel() {
        // A cancelled result must only show the "Cancel" toast: it starts nothing and leaves no
        // user signed in.
        UserRegistrationActivity screen = facebookLogin(Activity.RESULT_CANCELED, null);
        assertEquals("Cancel", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    private static UserLoginActivity logIn(String email, String password) {
        UserLoginActivity screen = open(UserLoginActivity.class);
        type(screen, R.id.et_login_email, email);
        type(screen, R.id.et_login_password, password);
        screen.findViewById(R.id.btn_login).performClick();
        return screen;
    }

    @Test
    public void logInStoresTokenAndRoutesByProvince() throws Exception {
        prefs("user_token_data").edit().putString("user_token", "token-lee").commit();
        // Each row holds the stored province, the stored city and the expected screen; the null
        // row stores neither and expects location selection.
        String[][] routes = {{"Ontario (ON)", "Ottawa", ".OntarioActivity"}, {"Alberta (AB)", "Calgary", ".AlbertaActivity"},
                {null, null, ".SelectLocationActivity"}};
        for (String[] route : routes) {
            // Each round creates a fresh account under the same name, so all rounds share the
            // "leepark" preference file.
            FirebaseUser user = Sites.signUp("Lee Park");
            String email = user.getEmail();
            FirebaseAuth.getInstance().signOut();
            if (route[0] != null) {
                FirebaseDatabase.getInstance().getReference().child("users/" + user.getUid() + "/userProvince").setValue(route[0]);
                FirebaseDatabase.getInstance().getReference().child("users/" + user.getUid() + "/userCity").setValue(route[1]);
            }
            UserLoginActivity screen = logIn(email, "secret1");
            await(() -> shadowOf(screen).peekNextStartedActivity() != null);
            Intent next = shadowOf(screen).getNextStartedActivity();
            assertEquals(route[2], next.getComponent().getShortClassName());
            // When a province is stored, the dashboard gets city and name extras, and the province
            // is cached in the user's preference file.
            if (route[0] != null) {
                assertEquals(route[1], next.getStringExtra("user_city"));
                assertEquals("Lee Park", next.getStringExtra("user_name"));
                assertEquals(route[0], prefs("leepark_user_data").getString("user_province", null));
            }
            assertEquals("token-lee", ((Map<?, ?>) read("users/" + user.getUid())).get("userToken"));
            await(() -> Sites.request("GET", "https://www.app-server.example/register_data.php", null)
                    .contains("{user_id=" + user.getUid() + ", user_token=token-lee}"));
        }
    }

    @Test
    public void logInChecksAndWrongPassword() throws Exception {
        // Validation runs in order: missing email, bad format, then missing password, each with
        // its own toast.
        logIn("", "secret1");
        assertEquals("Please enter email", ShadowToast.getTextOfLatestToast());
        logIn("lee@", "secret1");
        assertEquals("Invalid Email Format!", ShadowToast.getTextOfLatestToast());
        logIn("lee@example.com", "");
        assertEquals("Please enter your password!", ShadowToast.getTextOfLatestToast());
        String email = Sites.signUp("Lee Park").getEmail();
        FirebaseAuth.getInstance().signOut();
        // A real account with the wrong password must show the backend's error and start no
        // screen.
        UserLoginActivity screen = logIn(email, "wrong-password");
        await(() -> ShadowToast.getTextOfLatestToast().startsWith("The password is invalid"));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void passwordResetHidesFormOnlyWhenSent() throws Exception {
        // A click with an empty field only shows a toast; an unknown email shows the failure toast
        // and keeps the form visible; a registered email hides the button and the field and shows
        // the sent text.
        PasswordResetActivity screen = open(PasswordResetActivity.class);
        screen.findViewById(R.id.btn_password_reset).performClick();
        assertEquals("Enter your registered email id", ShadowToast.getTextOfLatestToast());

        type(screen, R.id.et_forgot_pass_email, "nobody@example.com");
        screen.findViewById(R.id.btn_password_reset).performClick();
        await(() -> "Failed to send reset email!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_password_reset).getVisibility());

        type(screen, R.id.et_forgot_pass_email, Sites.signUp("Rae Moss").getEmail());
        screen.findViewById(R.id.btn_password_reset).performClick();
        await(() -> screen.findViewById(R.id.btn_password_reset).getVisibility() == View.GONE);
        assertEquals(View.GONE, screen.findViewById(R.id.et_forgot_pass_email).getVisibility());
        assertTrue(text(screen, R.id.text_forgot_password).startsWith("We have sent you instructions"));
    }
}
