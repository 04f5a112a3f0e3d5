/*
 * Feeds RemoteMessage data maps straight into GCMReceiverService.onMessageReceived. It reads the
 * outcome from the shadow NotificationManager or from a local broadcast receiver. The type field
 * picks the handling. Types 2 and 3 post follow and profile-like notifications only when a user id
 * is stored. Type 8 posts its own title and message. Types 1 and 10 send their payload to the
 * pushNotification local broadcast as a JSON string. JUnit creates a new test instance per test,
 * so each test gets a freshly created service.
 */
package in.fenlatia.fullytalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Push messages delivered to GCMReceiverService as the push service would. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final GCMReceiverService service = Robolectric.buildService(GCMReceiverService.class).create().get();

    private List<Notification> notifications() {
        Context context = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static String text(Notification notification) {
        // Joins title and text as "title: text", for example "News: Polls are open" for the type 8
        // message.
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void followAndProfileLikesNotifyOnlyWhenSignedIn() throws Exception {
        service.onMessageReceived(new RemoteMessage(Map.of("type", "2", "user_id", "2", "name", "Vikram")));
        // With no stored user id the follow message is dropped and nothing is posted.
        assertEquals(0, notifications().size());

        new FenlatiaApp().setUserId(RuntimeEnvironment.getApplication(), 1);
        service.onMessageReceived(new RemoteMessage(Map.of("type", "2", "user_id", "2", "name", "Vikram")));
        assertEquals("Fully Talk: Vikram is now following you", text(notifications().get(0)));
        // The service also creates a notification channel with the id "Fully talk".
        assertNotNull(((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("Fully talk"));
        service.onMessageReceived(new RemoteMessage(Map.of("type", "3", "user_id", "3", "name", "Meera")));
        assertEquals("Fully Talk: Meera liked you profile", text(notifications().get(0)));
    }

    @Test
    public void typeEightPostsItsTitleAndMessage() {
        service.onMessageReceived(new RemoteMessage(Map.of("type", "8", "title", "News", "message", "Polls are open")));
        // No user is stored in this test, so type 8 is posted whether or not anyone is signed in.
        assertEquals("News: Polls are open", text(notifications().get(0)));
    }

    @Test
    public void commentsGoToTheLocalBroadcast() throws Exception {
        List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("pushNotification"));
        service.onMessageReceived(new RemoteMessage(Map.of("type", "1", "talks_id", "2", "comment", "Hi", "name", "Meera")));
        service.onMessageReceived(new RemoteMessage(Map.of("type", "10", "topic_id", "1", "comment", "Yes", "name", "Vikram")));
        // LocalBroadcastManager delivers on the main looper, so the looper must be idled before
        // received holds both intents.
        ShadowLooper.idleMainLooper();
        JSONObject talkComment = new JSONObject(received.get(0).getStringExtra("message"));
        // The broadcast JSON carries the message's talks_id under the key talk_id.
        assertEquals("2", talkComment.getString("talk_id"));
        assertEquals("Hi", talkComment.getString("comment"));
        JSONObject response = new JSONObject(received.get(1).getStringExtra("message"));
        assertEquals("1", response.getString("topic_id"));
        // The type 10 broadcast adds a like_count field that the incoming message did not carry.
        assertTrue(response.has("like_count"));
    }
}
