/*
 * Robolectric tests for the user's own timeline and another user's timeline, run against the
 * server that ServerTestCase starts with its seed data. Each test signs in a user and builds the
 * screen with setup(). It then waits, through talks() or waitFor, until the views are filled,
 * because they are not ready when setup() returns. The tests check the header, the order and text
 * of the talk rows, where a tap leads, and the chain of results when a new picture is picked. The
 * last test checks that recreated screens rebuild from saved state and not from static fields or
 * the network.
 */
package in.fenlatia.fullytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class TimelineTest extends ServerTestCase {

    /**
     * First waits for the list view to exist, then for it to be filled, and returns it so that
     * rows can be read by child index.
     */
    private static RecyclerView talks(android.app.Activity activity) throws Exception {
        waitFor(() -> activity.findViewById(R.id.talks) != null);
        RecyclerView talks = activity.findViewById(R.id.talks);
        // Waits until every adapter item has a laid-out child, so index checks see the whole list;
        // this needs all rows to fit on screen at once.
        waitFor(() -> talks.getAdapter() != null && talks.getChildCount() == talks.getAdapter().getItemCount());
        return talks;
    }

    @Test
    public void showsTheUsersTalksAndOpensOne() throws Exception {
        signIn(1, "Asha");
        Timeline timeline = Robolectric.buildActivity(Timeline.class).setup().get();
        RecyclerView talks = talks(timeline);
        assertEquals("Since Jan 2019", ((TextView) timeline.findViewById(R.id.date)).getText().toString());
        // Row 0 is a talk the signed-in user replied to, written by another author, so its author
        // and message differ from the rows the user created.
        assertTrue(texts(talks.getChildAt(0)).containsAll(List.of("You replied to this discussion", "Vikram", "Water cuts")));
        assertTrue(texts(talks.getChildAt(1)).containsAll(List.of("You created this discussion", "Asha", "Potholes")));
        assertEquals(3, talks.getChildCount());
        assertTrue(texts(talks.getChildAt(2)).containsAll(List.of("You created this discussion", "Asha", "Street lights")));

        // Tapping a row's title must start DiscussionArea, carrying that talk's id as "d_id".
        talks.getChildAt(0).findViewById(R.id.title).performClick();
        Intent discussion = shadowOf(timeline).getNextStartedActivity();
        assertEquals(DiscussionArea.class.getName(), discussion.getComponent().getClassName());
        // getIntExtra falls back to 0, so a missing extra fails here instead of throwing.
        assertEquals(2, discussion.getIntExtra("d_id", 0));
    }

    @Test
    public void aNewPictureComesBackToMyPageWithTheName() throws Exception {
        signIn(1, "Asha");
        View page = openMyPage();
        page.findViewById(R.id.timeline_layout).performClick();
        // The page started the timeline for a result, so the captured intent is reused at the next
        // line to build Timeline with the same extras.
        ShadowActivity.IntentForResult open = shadowOf(home).getNextStartedActivityForResult();
        Timeline timeline = Robolectric.buildActivity(Timeline.class, open.intent).setup().get();
        // Waits on the name and not on talks(), since this test only needs the header to be
        // loaded.
        waitFor(() -> ((TextView) timeline.findViewById(R.id.name)).getText().toString().equals("Asha"));

        timeline.findViewById(R.id.profile_pic).performClick();
        ShadowActivity.IntentForResult profile = shadowOf(timeline).getNextStartedActivityForResult();
        assertEquals(Profile_pic.class.getName(), profile.intent.getComponent().getClassName());
        // Simulates Profile_pic returning result code 1 with a relative picture path; Timeline is
        // expected to finish with the same code.
        shadowOf(timeline).receiveResult(profile.intent, 1, new Intent().putExtra("url", "pictures/new.jpg"));
        Intent result = shadowOf(timeline).getResultIntent();
        assertEquals(1, shadowOf(timeline).getResultCode());
        // The expected URL is the relative path prefixed with the app's server base URL.
        assertEquals("http://203.0.113.10:3000/v1/pictures/new.jpg", result.getStringExtra("url"));

        // Passes Timeline's result on to the home screen that started it; the page must still show
        // the signed-in user's name.
        shadowOf(home).receiveResult(open.intent, 1, result);
        assertEquals("Asha", ((TextView) page.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void othersTimelineShowsThatUsersTalks() throws Exception {
        signIn(2, "Vikram");
        // Signed in as user 2 but viewing user 1, so the rows name the author rather than "You".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OthersTimeline.class).putExtra("user_id", 1);
        OthersTimeline others = Robolectric.buildActivity(OthersTimeline.class, intent).setup().get();
        RecyclerView talks = talks(others);
        assertTrue(texts(others.findViewById(android.R.id.content)).containsAll(List.of("Asha", "0 FOLLOWERS", "Since Jan 2019")));
        assertEquals(3, talks.getChildCount());
        assertEquals("Asha created this discussion", ((TextView) talks.getChildAt(2).findViewById(R.id.title_message)).getText().toString());
        assertEquals(View.GONE, others.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void restoredTimelinesShowTheirOwnUser() throws Exception {
        signIn(1, "Asha");
        ActivityController<Timeline> own = Robolectric.buildActivity(Timeline.class).setup();
        talks(own.get());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OthersTimeline.class);
        // new Intent(intent) copies the extras, so the putExtra on the next line does not change
        // this screen's user_id.
        ActivityController<OthersTimeline> asha = Robolectric.buildActivity(OthersTimeline.class, new Intent(intent).putExtra("user_id", 1)).setup();
        talks(asha.get());
        // Opened last for user 2, so any static value left behind belongs to another user than the
        // two screens being restored.
        talks(Robolectric.buildActivity(OthersTimeline.class, intent.putExtra("user_id", 2)).setup().get());
        // the system restores both screens, the first after its process was gone with newInstance's static values
        MyTalksFragment.app = null;
        MyTalksFragment.createdAt = null;
        // With the server stopped, the recreated screens cannot reload, so the dates checked below
        // must come from saved state.
        server.stop();
        own.recreate();
        asha.recreate();
        // Both screens belong to user 1, so both expect the same date.
        assertEquals("Since Jan 2019", ((TextView) own.get().findViewById(R.id.date)).getText().toString());
        assertEquals("Since Jan 2019", ((TextView) asha.get().findViewById(R.id.date)).getText().toString());
    }
}
