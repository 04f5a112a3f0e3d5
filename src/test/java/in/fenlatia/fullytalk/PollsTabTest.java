/*
 * Tests the Polls tab: voting on the seeded poll, the repeat-vote guard, the voters list, and
 * whether poll cards that are scrolled and reused keep options from other polls. The second test
 * extends the seed with more polls and writes it to a temp file. It then stops the running server,
 * starts a new one on that file and sets server.url again, all before Home is built.
 */
package in.fenlatia.fullytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

public class PollsTabTest extends ServerTestCase {

    @Test
    public void votingShowsTheCountsAndOnlyOnce() throws Exception {
        signIn(1, "Asha");
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1);
        RecyclerView polls = home.findViewById(R.id.polls);
        waitFor(() -> polls.getChildCount() == 1);
        View card = polls.getChildAt(0);
        // Before voting, the choices show bare labels and the total reads 1 from the seed.
        assertTrue(texts(card).containsAll(List.of("Car-free Sundays?", "Yes", "No", "1")));

        viewWithText(polls, "Yes").performClick();
        waitFor(() -> "Your vote has been added.".equals(ShadowToast.getTextOfLatestToast()));
        // After a vote, each choice shows its count in brackets and the total rises to 2.
        waitFor(() -> texts(polls.getChildAt(0)).containsAll(List.of("Yes [1]", "No [1]", "2")));

        viewWithText(polls, "No [1]").performClick();
        // The refusal toast is checked without waiting, so the second tap is turned down on the
        // device without a server round trip.
        assertEquals("You have already voted.", ShadowToast.getTextOfLatestToast());

        polls.getChildAt(0).findViewById(R.id.votes).performClick();
        Intent voters = shadowOf(home).getNextStartedActivity();
        // The voters list uses DiscussionLikedUsers, told by the status extra that it lists a
        // poll's voters.
        assertEquals("poll", voters.getStringExtra("status"));
        DiscussionLikedUsers list = Robolectric.buildActivity(DiscussionLikedUsers.class, voters).setup().get();
        RecyclerView users = list.findViewById(R.id.liked_users);
        waitFor(() -> users.getChildCount() == 2);
        assertTrue(texts(users).containsAll(List.of("Meera", "Asha")));
    }

    @Test
    public void scrolledCardsShowOnlyTheirOwnOptions() throws Exception {
        JSONObject seed = new JSONObject(Files.readString(Path.of(seed())));
        // Adds polls 2 through 29, each with two choices, so the list is long enough that
        // scrolling reuses card views.
        for (int i = 2; i < 30; i++) {
            seed.getJSONArray("polls").put(new JSONObject().put("poll_id", i).put("poll_question", "Poll " + i)
                    .put("poll_color", "#3f51b5").put("poll_choices", new JSONArray().put("Yes").put("No")));
        }
        Path file = Files.createTempFile("seed", ".json");
        Files.writeString(file, seed.toString());
        server.stop();
        // The new server may listen at a different address, so server.url is set again from it.
        server = new StandInServer(file.toString(), 0);
        System.setProperty("server.url", server.url());

        Home home = Robolectric.buildActivity(Home.class).setup().get();
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1);
        RecyclerView polls = home.findViewById(R.id.polls);
        waitFor(() -> polls.getChildCount() > 0);
        // Thirty scrolls of 100 pixels move 3000 pixels down, well past the first cards.
        for (int step = 0; step < 30; step++) {
            polls.scrollBy(0, 100);
        }
        for (int i = 0; i < polls.getChildCount(); i++) {
            // Every poll here has exactly two choices, so any other count means a card kept
            // options from another poll.
            assertEquals(2, ((ViewGroup) polls.getChildAt(i).findViewById(R.id.options)).getChildCount());
        }
    }
}
