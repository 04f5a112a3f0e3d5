/*
 * Robolectric tests of the likers list for talks, poll responses and polls, run against the test
 * server after signing in. They check the rows shown for each status. They check that an id the
 * server refuses ends with the progress hidden and the no-data view shown. They check that the
 * follow box changes the follower count both on screen and on the server.
 */
package in.fenlatia.fullytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class DiscussionLikedUsersTest extends ServerTestCase {

    private RecyclerView open(String status, int id) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DiscussionLikedUsers.class)
                .putExtra("user_id", id).putExtra("status", status);
        DiscussionLikedUsers activity = Robolectric.buildActivity(DiscussionLikedUsers.class, intent).setup().get();
        RecyclerView users = activity.findViewById(R.id.liked_users);
        // Waits until the adapter has items and each one is laid out as a child, so getChildAt(0)
        // returns a bound row.
        waitFor(() -> users.getAdapter().getItemCount() > 0 && users.getChildCount() == users.getAdapter().getItemCount());
        return users;
    }

    @Test
    public void listsTheUsersOfATalkAResponseAndAPoll() throws Exception {
        signIn(1, "Asha");
        // Only the row's first three texts are compared: the name, the follower count and the
        // discussion count.
        assertEquals(List.of("Meera", "0 FOLLOWERS", "0 DISCUSSIONS"), texts(open("talk", 2).getChildAt(0)).subList(0, 3));
        assertEquals("Meera", ((TextView) open("topic", 1).getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals("Meera", ((TextView) open("poll", 1).getChildAt(0).findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void aRefusedListShowsNoData() throws Exception {
        signIn(1, "Asha");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DiscussionLikedUsers.class)
                .putExtra("user_id", 99).putExtra("status", "talk");
        DiscussionLikedUsers activity = Robolectric.buildActivity(DiscussionLikedUsers.class, intent).setup().get();
        // Progress turning GONE marks that the answer was handled, after which the no-data view
        // must be visible.
        waitFor(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_data).getVisibility());
    }

    @Test
    public void theFollowBoxFollowsAndUnfollows() throws Exception {
        signIn(1, "Asha");
        RecyclerView users = open("talk", 2);
        CheckBox follow = users.getChildAt(0).findViewById(R.id.follow);
        TextView followers = users.getChildAt(0).findViewById(R.id.followers_count);
        follow.performClick();
        waitFor(() -> followers.getText().toString().equals("1 FOLLOWERS"));
        // The server's follower count for user 3 must follow the click as well.
        assertEquals(1, get("user?user_id=3").getJSONObject("data").getInt("follow_count"));
        // the row bound again, as when it scrolls back, still shows the follow
        users.getAdapter().notifyDataSetChanged();
        waitFor(() -> !users.hasPendingAdapterUpdates());
        assertTrue(((CheckBox) users.getChildAt(0).findViewById(R.id.follow)).isChecked());
        // A second click on the same box undoes the follow, both on screen and on the server.
        follow.performClick();
        waitFor(() -> followers.getText().toString().equals("0 FOLLOWERS"));
        assertEquals(0, get("user?user_id=3").getJSONObject("data").getInt("follow_count"));
    }
}
