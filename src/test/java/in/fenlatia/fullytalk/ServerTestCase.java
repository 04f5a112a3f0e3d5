/*
 * Base for the server-backed tests. Before each test it starts a StandInServer from seed(),
 * publishes its address in the server.url property and clears the RequestManager singleton; after
 * the test it clears the property and stops the server. Subclasses override seed() to load other
 * data, and may stop or replace server themselves. The helpers store a signed-in user through
 * FenlatiaApp and pump the main looper until a condition holds. Others call the server over plain
 * HTTP as another client would, and search view trees for visible text.
 */
package in.fenlatia.fullytalk;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.fenlatia.fullytalk.fragments.MyPageFragment;
import in.fenlatia.fullytalk.network.RequestManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.StandInServer;

/** Starts the stand-in server from the tests' seed and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {

    protected StandInServer server;

    protected Home home;

    /** Home, paged to My page as a user would swipe there; its view. */
    protected View openMyPage() {
        home = Robolectric.buildActivity(Home.class).setup().get();
        ViewPager pager = home.findViewById(R.id.pager);
        // Moves one page at a time to the last index, creating each fragment on the way as swiping
        // would; with four pages it stops at 3.
        while (pager.getCurrentItem() < pager.getAdapter().getCount() - 1) {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        }
        // My page is found among the attached fragments by type, not by pager position.
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MyPageFragment) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no My page");
    }

    @Before
    public void startServer() throws Exception {
        server = new StandInServer(seed(), 0);
        System.setProperty("server.url", server.url());
        // Clearing the static field means an instance kept from an earlier test, made while
        // another server.url was set, is not reused.
        Field instance = RequestManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    protected String seed() {
        return "src/test/resources/seed.json";
    }

    @After
    public void stopServer() {
        System.clearProperty("server.url");
        server.stop();
    }

    protected static void signIn(int userId, String name) throws Exception {
        // The picture is the text "null", the same value SplashTest expects after a real fetch.
        new FenlatiaApp().saveUser(new JSONObject().put("user_id", userId).put("name", name).put("profile_pic", "null"),
                RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Each round runs tasks due in the next 20 ms and then checks; an exception from the
            // condition fails the test at once.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return;
            }
            // Fails only when a check has come out false after the deadline, so a condition that
            // holds on the last round still passes.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // The real sleep gives background network threads time between looper runs.
            Thread.sleep(20);
        }
    }

    /** The server's answer (data) to a GET, as the app would see it. */
    protected JSONObject get(String path) throws Exception {
        try (java.io.InputStream in = new java.net.URL(server.url() + "/v1/" + path).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /** Posts a body to the server, as another user's app would. */
    protected JSONObject post(String path, JSONObject body) throws Exception {
        // setDoOutput plus writing the body turns the request into a POST; the reply is read only
        // after the body is sent.
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(server.url() + "/v1/" + path).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
        try (java.io.InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /** Every text that the view tree shows. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden view adds nothing, and its children are never visited.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The visible view showing exactly this text. */
    protected static View viewWithText(View root, String text) {
        List<View> found = new ArrayList<>();
        // findViewsWithText matches text that contains the query, ignoring case, so the loop below
        // keeps only shown views whose text is exactly equal.
        root.findViewsWithText((ArrayList<View>) (List) found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            // isShown also requires every ancestor to be visible.
            if (view.isShown() && ((TextView) view).getText().toString().equals(text)) {
                return view;
            }
        }
        throw new AssertionError("no view shows " + text);
    }
}
