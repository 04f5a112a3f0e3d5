/*
 * Robolectric tests that run the talk and poll comment screens against the ServerTestCase server,
 * signing in first and waiting for rows to appear. They cover loading a talk with its replies, the
 * empty-comment error, and posting a reply that is then checked on the server. They also cover the
 * routing of pushed comments to the matching discussion only, and a poll row's like count opening
 * its likers list. Pushes are fed through GCMReceiverService.
 */
package in.fenlatia.fullytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

public class DiscussionAreaTest extends ServerTestCase {

    private RecyclerView comments;

    /**
     * Builds the activity through its full lifecycle, so onResume registers the push receiver,
     * then waits until the list shows the expected row count; comments is kept for later
     * assertions.
     */
    private <T extends CommentsActivity> T open(Class<T> type, Intent intent, int count) throws Exception {
        T activity = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
        comments = activity.findViewById(R.id.comments);
        waitFor(() -> comments.getChildCount() == count);
        return activity;
    }

    private static void push(Map<String, String> data) {
        // Idling the main looper delivers whatever the service posted before the test inspects the
        // list.
        Robolectric.buildService(GCMReceiverService.class).create().get().onMessageReceived(new RemoteMessage(data));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void showsTheTalkAndAddsAReply() throws Exception {
        signIn(1, "Asha");
        DiscussionArea discussion = open(DiscussionArea.class, new Intent().putExtra("d_id", 2), 2);
        assertTrue(texts(discussion.findViewById(android.R.id.content)).containsAll(List.of("Water cuts", "Every week", "Asha", "Same here", "Meera", "And here")));

        EditText field = discussion.findViewById(R.id.comment_field);
        // Clicking send on an empty field must show the error and add no row.
        discussion.findViewById(R.id.send).performClick();
        assertEquals("Write something first", field.getError().toString());

        field.setText("Still no water");
        discussion.findViewById(R.id.send).performClick();
        // The new reply is the third row, index 2, after the two loaded ones.
        waitFor(() -> comments.getChildCount() == 3);
        assertEquals(List.of("Asha", "Still no water"), texts(comments.getChildAt(2)));
        JSONArray onServer = get("talk?talk_id=2&user_id=1").getJSONObject("data").getJSONArray("comments");
        assertEquals(3, onServer.length());
        assertEquals("Still no water", onServer.getJSONObject(2).getString("comment"));
    }

    @Test
    public void aPushedCommentShowsInItsOwnDiscussionOnly() throws Exception {
        signIn(1, "Asha");
        open(DiscussionArea.class, new Intent().putExtra("d_id", 2), 2);
        // The first push names talk 1, so the screen for talk 2 must ignore it, and only the
        // second push adds a third row.
        push(Map.of("type", "1", "talks_id", "1", "comment", "Elsewhere", "name", "Vikram", "profile_pic", "null"));
        push(Map.of("type", "1", "talks_id", "2", "comment", "Pushed", "name", "Vikram", "profile_pic", "null"));
        waitFor(() -> comments.getChildCount() == 3);
        assertEquals(List.of("Vikram", "Pushed"), texts(comments.getChildAt(2)));
    }

    @Test
    public void pollActivityListsTheResponsesTheirLikersAndPushedOnes() throws Exception {
        signIn(1, "Asha");
        PollActivity poll = open(PollActivity.class, new Intent().putExtra("poll_id", 1).putExtra("poll_title", "Metro fares"), 1);
        assertEquals("Metro fares", poll.getTitle().toString());
        assertEquals(List.of("Vikram", "Too high", "1 Likes"), texts(comments.getChildAt(0)));

        comments.getChildAt(0).findViewById(R.id.like_count).performClick();
        Intent likers = shadowOf(poll).getNextStartedActivity();
        assertEquals("topic", likers.getStringExtra("status"));
        DiscussionLikedUsers list = Robolectric.buildActivity(DiscussionLikedUsers.class, likers).setup().get();
        RecyclerView users = list.findViewById(R.id.liked_users);
        waitFor(() -> users.getChildCount() == 1);
        assertEquals("Meera", texts(users.getChildAt(0)).get(0));

        // The pushed comment must become the second row, with its own name, text and like count.
        push(Map.of("type", "10", "topic_id", "1", "comment", "Fair enough", "name", "Meera", "profile_pic", "null"));
        waitFor(() -> comments.getChildCount() == 2);
        assertEquals(List.of("Meera", "Fair enough", "0 Likes"), texts(comments.getChildAt(1)));
    }
}
