/*
 * Tests Home's Talk tab: the topic card, the hot talks and recent posts lists, liking a post,
 * liking then disliking the topic, and following a post's author. It also checks that a signed-out
 * tap on a post asks the user to sign in. openHome builds Home and waits until the recent list has
 * three rows from the seed, so every test calls it before using recentPost. When an action reaches
 * the server, the test reads the server's data back through get() to confirm it was stored.
 */
package in.fenlatia.fullytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class TalkTabTest extends ServerTestCase {

    /**
     * Hides the inherited home field; only this class's helpers and tests use it.
     */
    private Home home;

    private void openHome() throws Exception {
        home = Robolectric.buildActivity(Home.class).setup().get();
        waitFor(() -> ((RecyclerView) home.findViewById(R.id.recent_post)).getChildCount() == 3);
    }

    private RecyclerView.ViewHolder recentPost(int position) {
        // findViewHolderForAdapterPosition gives null for a position with no laid-out view; the
        // three rows openHome waits for are all laid out.
        return ((RecyclerView) home.findViewById(R.id.recent_post)).findViewHolderForAdapterPosition(position);
    }

    @Test
    public void showsTheTopicHotTalksAndRecentPosts() throws Exception {
        signIn(1, "Asha");
        openHome();
        List<String> texts = texts(home.findViewById(R.id.card));
        // The list itself is the failure message, showing what the card did display; "1" and "0"
        // are the topic's like and dislike counts.
        assertTrue(texts.toString(), texts.containsAll(List.of("Metro fares", "Fair or not?", "1", "0")));
        // The greeting appends the signed-in name; signed out it reads only HELLO.
        assertEquals("HELLO, Asha", ((TextView) home.findViewById(R.id.user_name)).getText().toString());
        // hot: most responses first; recent: newest first
        RecyclerView hot = home.findViewById(R.id.hot_talks);
        assertEquals("Water cuts", ((TextView) hot.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title)).getText().toString());
        // Hot talks are ordered by responses, so the post with 2 responses is first there and also
        // newest in the recent list.
        assertTrue(texts(recentPost(0).itemView).containsAll(List.of("Vikram", "1 FOLLOWERS", "1 DISCUSSIONS", "Water cuts", "1 Likes . ", "2 Responses")));
        assertTrue(texts(recentPost(1).itemView).contains("Potholes"));
    }

    @Test
    public void likingAPostRaisesItsCount() throws Exception {
        signIn(1, "Asha");
        openHome();
        recentPost(0).itemView.findViewById(R.id.like_layout).performClick();
        TextView likes = recentPost(0).itemView.findViewById(R.id.like_count);
        // The label is the count followed by " Likes . ", so the seed's one like plus this one
        // reads "2 Likes . ".
        waitFor(() -> likes.getText().toString().equals("2 Likes . "));
        assertEquals("Liked", ((TextView) recentPost(0).itemView.findViewById(R.id.like_discussion)).getText().toString());
        // The server's reply now marks the first recent post as liked for user 1.
        assertEquals(1, get("talks?user_id=1&city=").getJSONObject("data").getJSONArray("recent").getJSONObject(0).getInt("liked"));
    }

    @Test
    public void likeThenDislikeMovesTheTopicCounts() throws Exception {
        signIn(1, "Asha");
        openHome();
        CheckBox like = home.findViewById(R.id.like);
        CheckBox dislike = home.findViewById(R.id.dislike);
        // The topic counts change on click without waiting; only the server update is awaited
        // below.
        like.performClick();
        assertEquals("2", like.getText().toString());
        // Disliking undoes the like: like falls from 2 to 1, dislike rises from 0 to 1, and only
        // the dislike box stays checked.
        dislike.performClick();
        assertEquals("1", like.getText().toString());
        assertEquals("1", dislike.getText().toString());
        assertTrue(dislike.isChecked() && !like.isChecked());
        // Reads the topic's status for user 1 back from the server until it reads dislike.
        waitFor(() -> get("talks?user_id=1&city=").getJSONObject("data").getJSONObject("poll").optString("status").equals("dislike"));
    }

    @Test
    public void followingAnAuthorRaisesTheFollowersCount() throws Exception {
        signIn(1, "Asha");
        openHome();
        recentPost(0).itemView.findViewById(R.id.add_friend).performClick();
        TextView followers = recentPost(0).itemView.findViewById(R.id.followers_count);
        waitFor(() -> followers.getText().toString().equals("2 FOLLOWERS"));
        JSONObject vikram = get("user?user_id=2").getJSONObject("data");
        // The server's follow_count for user 2 rose from 1 to 2 as well.
        assertEquals(2, vikram.getInt("follow_count"));
    }

    @Test
    public void signedOutTappingAPostAsksToSignIn() throws Exception {
        openHome();
        assertEquals("HELLO", ((TextView) home.findViewById(R.id.user_name)).getText().toString());
        recentPost(0).itemView.findViewById(R.id.title).performClick();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(LoginInfo.class.getName(), started.intent.getComponent().getClassName());
        // Request code 3 after the same low 16-bit mask used for other fragment-started requests.
        assertEquals(3, started.requestCode & 0xffff);
    }
}
