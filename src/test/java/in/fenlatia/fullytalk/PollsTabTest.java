package in.fenlatia.fullytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PollsTabTest extends ServerTestCase {

    @Test
    public void votingShowsTheCountsAndOnlyOnce() throws Exception {
        signIn(1, "Asha");
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1);
        RecyclerView polls = home.findViewById(R.id.polls);
        waitFor(() -> polls.getChildCount() == 1);
        View card = polls.getChildAt(0);
        assertTrue(texts(card).containsAll(List.of("Car-free Sundays?", "Yes", "No", "1")));

        viewWithText(polls, "Yes").performClick();
        waitFor(() -> "Your vote has been added.".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> texts(polls.getChildAt(0)).containsAll(List.of("Yes [1]", "No [1]", "2")));

        viewWithText(polls, "No [1]").performClick();
        assertEquals("You have already voted.", ShadowToast.getTextOfLatestToast());

        polls.getChildAt(0).findViewById(R.id.votes).performClick();
        Intent voters = shadowOf(home).getNextStartedActivity();
        assertEquals("poll", voters.getStringExtra("status"));
        DiscussionLikedUsers list = Robolectric.buildActivity(DiscussionLikedUsers.class, voters).setup().get();
        RecyclerView users = list.findViewById(R.id.liked_users);
        waitFor(() -> users.getChildCount() == 2);
        assertTrue(texts(users).containsAll(List.of("Meera", "Asha")));
    }
}
