/*
 * Drives the LoginInfo sign-in screen against the server that ServerTestCase starts. One test
 * follows My page's login button to the activity it starts and hands that activity's result back
 * to Home; the other tests build LoginInfo directly. signInWith fills both fields and clicks sign
 * in, so each test must assign login before calling it. Success shows as the activity finishing
 * and the name appearing on My page. Failure shows as a toast or a field error, with the activity
 * still open and no user id stored.
 */
package in.fenlatia.fullytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class LoginInfoTest extends ServerTestCase {

    private LoginInfo login;

    private void signInWith(String email, String password) {
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in).performClick();
    }

    @Test
    public void signingInFromMyPageShowsTheUser() throws Exception {
        View page = openMyPage();
        page.findViewById(R.id.login_signup).performClick();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        // The support library packs the fragment's index into the upper 16 bits of a
        // fragment-started request code, so masking to the low 16 bits recovers the code My page
        // itself passed.
        assertEquals(1, started.requestCode & 0xffff);
        login = Robolectric.buildActivity(LoginInfo.class, started.intent).setup().get();
        signInWith("vikram@test", "pw2");
        waitFor(() -> login.isFinishing());

        // Robolectric does not deliver activity results on its own; feeding LoginInfo's result
        // code back to Home is what lets My page switch to its signed-in block.
        shadowOf(home).receiveResult(started.intent, shadowOf(login).getResultCode(), null);
        assertEquals(View.VISIBLE, page.findViewById(R.id.after_login).getVisibility());
        waitFor(() -> ((TextView) page.findViewById(R.id.name)).getText().toString().equals("Vikram"));
    }

    @Test
    public void aWrongPasswordSignsNobodyIn() throws Exception {
        login = Robolectric.buildActivity(LoginInfo.class).setup().get();
        signInWith("vikram@test", "wrong");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wrong email or password.", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // A fresh FenlatiaApp reads the stored id from the application; 0 shows the failed attempt
        // saved no user.
        assertEquals(0, new FenlatiaApp().getUserId(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void anEmptyEmailShowsTheErrorAndSendsNothing() throws Exception {
        login = Robolectric.buildActivity(LoginInfo.class).setup().get();
        signInWith("", "pw2");
        assertEquals("Enter your email", ((EditText) login.findViewById(R.id.email)).getError().toString());
        // The pause and looper run give any stray reply time to arrive, so the null toast below
        // means no request was answered, not merely that one was still pending.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void forgotPasswordStartsForgotPassword() {
        login = Robolectric.buildActivity(LoginInfo.class).setup().get();
        login.findViewById(R.id.forgot_password).performClick();
        assertEquals(ForgotPassword.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
