/*
 * Tests Splash, the screen that leads to Home. Signed out, it waits and then starts Home. Signed
 * in, it first fetches the stored user's profile and saves it. Without a network, or when the
 * fetch fails, it shows the network error, and its reload button retries. The first test also
 * checks Home's pager: four fragments in the order Talk, Polls, Notifications, My page.
 */
package in.fenlatia.fullytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import in.fenlatia.fullytalk.fragments.MyPageFragment;
import in.fenlatia.fullytalk.fragments.NotificationsFragment;
import in.fenlatia.fullytalk.fragments.PollsFragment;
import in.fenlatia.fullytalk.fragments.TalkFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

public class SplashTest extends ServerTestCase {

    @Test
    public void signedOutSplashStartsHomeAfterItsWait() throws Exception {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        Intent next = null;
        // Polls for up to six seconds with real sleeps because Splash starts Home only after its
        // wait; if nothing starts, next stays null and the assertion below throws a
        // NullPointerException.
        for (long deadline = System.currentTimeMillis() + 6000; next == null && System.currentTimeMillis() < deadline; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(Home.class.getName(), next.getComponent().getClassName());
        // Splash finishes itself after starting Home.
        assertTrue(splash.isFinishing());

        Home home = Robolectric.buildActivity(Home.class, next).setup().get();
        FragmentPagerAdapter adapter = (FragmentPagerAdapter) ((ViewPager) home.findViewById(R.id.pager)).getAdapter();
        assertEquals(4, adapter.getCount());
        assertTrue(adapter.getItem(0) instanceof TalkFragment);
        assertTrue(adapter.getItem(1) instanceof PollsFragment);
        assertTrue(adapter.getItem(2) instanceof NotificationsFragment);
        assertTrue(adapter.getItem(3) instanceof MyPageFragment);
        assertEquals("POLLS", adapter.getPageTitle(1));
    }

    @Test
    public void signedInSplashFetchesAndSavesTheUserThenStartsHome() throws Exception {
        FenlatiaApp app = new FenlatiaApp();
        // Storing user id 2 sends Splash down the signed-in path.
        app.setUserId(RuntimeEnvironment.getApplication(), 2);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        waitFor(() -> splash.isFinishing());
        assertEquals(Home.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // The name and picture read back from storage are the ones Splash saved from the server's
        // reply.
        assertEquals("Vikram", app.getUserName(splash));
        assertEquals("null", app.getProfilePic(splash));
    }

    @Test
    public void aFailedUserFetchShowsTheNetworkError() throws Exception {
        new FenlatiaApp().setUserId(RuntimeEnvironment.getApplication(), 2);
        // Stopping the server leaves connectivity on, so Splash passes its network check and fails
        // only on the fetch.
        server.stop();
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        waitFor(() -> splash.findViewById(R.id.network_error).getVisibility() == View.VISIBLE);
    }

    @Test
    public void withoutNetworkSplashShowsTheErrorAndReloadStartsHome() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what the connectivity check treats as offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.network_error).getVisibility());

        // Reload while still offline keeps the error shown and starts nothing.
        splash.findViewById(R.id.reload).performClick();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.network_error).getVisibility());
        assertEquals(null, shadowOf(splash).getNextStartedActivity());

        // A connected Wi-Fi network lets reload hide the error; Home is then started at once,
        // without the wait the first test allows for.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        splash.findViewById(R.id.reload).performClick();
        assertEquals(View.GONE, splash.findViewById(R.id.network_error).getVisibility());
        assertEquals(Home.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
