/*
 * Exercises My page, the last tab of Home, signed out and signed in: the links it starts, logout
 * through a confirmation dialog, repeat visits through the pager, a failed profile load, and a
 * profile picture change. signIn stores a user before the page is built, so the page loads that
 * user's profile from the server. The picture test chains the activities by hand. My page starts
 * Profile_pic, which starts a gallery pick and then a crop. Each result is fed back with
 * receiveResult in that order, and finally Profile_pic's result goes back to Home.
 */
package in.fenlatia.fullytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mikelau.croperino.CropActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class MyPageTest extends ServerTestCase {

    @Test
    public void signedOutShowsTheLoginBlock() {
        View page = openMyPage();
        assertEquals(View.VISIBLE, page.findViewById(R.id.before_login).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.after_login).getVisibility());
    }

    @Test
    public void signedInShowsTheNameAndItsLinks() throws Exception {
        signIn(1, "Asha");
        View page = openMyPage();
        TextView name = page.findViewById(R.id.name);
        // The name arrives from the server reply, so the test pumps the looper until it appears
        // instead of reading it at once.
        waitFor(() -> name.getText().toString().equals("Asha"));

        page.findViewById(R.id.invite).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The invite is wrapped in a chooser, so the shared text sits on the inner intent stored
        // under EXTRA_INTENT.
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).startsWith("India needs a voice."));

        page.findViewById(R.id.about).performClick();
        assertEquals(AboutUs.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        page.findViewById(R.id.timeline_layout).performClick();
        ShadowActivity.IntentForResult timeline = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Timeline.class.getName(), timeline.intent.getComponent().getClassName());
        // Masked to the low 16 bits because the fragment, not Home, made the request.
        assertEquals(1234, timeline.requestCode & 0xffff);

        page.findViewById(R.id.logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, new FenlatiaApp().getUserId(RuntimeEnvironment.getApplication()));
        assertEquals(View.VISIBLE, page.findViewById(R.id.before_login).getVisibility());
    }

    @Test
    public void jumpingToMyPageAndBackShowsTheProfileEachTime() throws Exception {
        signIn(1, "Asha");
        // Home is built here instead of through openMyPage, so the test moves the pager itself.
        home = Robolectric.buildActivity(Home.class).setup().get();
        ViewPager pager = home.findViewById(R.id.pager);
        // The second pass checks that coming back to tab 3 after leaving it for tab 0 fills the
        // profile again, not only on the first visit.
        for (int visit = 0; visit < 2; visit++) {
            pager.setCurrentItem(3);
            waitFor(() -> ((TextView) home.findViewById(R.id.name)).getText().toString().equals("Asha"));
            assertEquals(View.VISIBLE, home.findViewById(R.id.after_login).getVisibility());
            pager.setCurrentItem(0);
        }
    }

    @Test
    public void aFailedProfileLoadShowsTheNetworkError() throws Exception {
        signIn(1, "Asha");
        // Stopping the server after signIn makes the profile request fail, which must hide the
        // spinner and show the error view.
        server.stop();
        View page = openMyPage();
        waitFor(() -> page.findViewById(R.id.network_error).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, page.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void aNewPictureGoesThroughTheCropToTheServerAndBack() throws Exception {
        signIn(1, "Asha");
        View page = openMyPage();
        waitFor(() -> ((TextView) page.findViewById(R.id.name)).getText().toString().equals("Asha"));
        page.findViewById(R.id.profile_picture).performClick();
        ShadowActivity.IntentForResult open = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(1243, open.requestCode & 0xffff);

        Profile_pic profilePic = Robolectric.buildActivity(Profile_pic.class, open.intent).setup().get();
        profilePic.findViewById(R.id.edit).performClick();
        // Item 1 of the edit dialog is the choice that starts an ACTION_PICK, as the next
        // assertion checks.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult gallery = shadowOf(profilePic).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // the gallery's part: a picked picture
        File picked = File.createTempFile("picked", ".jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // The picked picture is 400 wide while the checks below wait for a width of 300, so a
            // match proves the shown bitmap is the processed one and not the original file.
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(profilePic).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadowOf(profilePic).getNextStartedActivityForResult();
        assertEquals(3, crop.requestCode);
        // Only create() runs, so the result code passed back is whatever the cropper has set by
        // then.
        CropActivity cropper = Robolectric.buildActivity(CropActivity.class, crop.intent).create().get();
        shadowOf(profilePic).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), null);

        // Profile_pic reports result code 1 with the picture's url in its result intent; waiting
        // for it makes sure the server check below sees the upload.
        waitFor(() -> shadowOf(profilePic).getResultCode() == 1);
        ImageView shown = profilePic.findViewById(R.id.profile_pic);
        waitFor(() -> ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == 300);
        String url = shadowOf(profilePic).getResultIntent().getStringExtra("url");
        // The server keeps a full address; dropping everything through /v1/ leaves the relative
        // url, for example ".../v1/pic.jpg" becomes "pic.jpg".
        assertEquals(url, get("user?user_id=1").getJSONObject("data").getString("profile_pic").replaceFirst(".*/v1/", ""));

        // Passing Profile_pic's result to Home with the original request intent lets My page
        // reload its picture.
        shadowOf(home).receiveResult(open.intent, 1, shadowOf(profilePic).getResultIntent());
        ImageView picture = page.findViewById(R.id.profile_picture);
        waitFor(() -> ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 300);
    }
}
