/*
 * Handles Firebase data messages by their "type" field. Types 1 and 10 turn a new comment into
 * JSON and broadcast it inside the app under the "pushNotification" action. Types 2 and 3 show a
 * notification that opens the sender's profile, but only while a user id is stored. Type 8 shows a
 * general notification that opens Splash. The notificationManager field is filled lazily by
 * showFollowNotification and set by the type 8 branch. Each kind of notification reuses one fixed
 * id, so a new one replaces the last of its kind.
 */
package in.fenlatia.fullytalk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMReceiverService extends FirebaseMessagingService {
    NotificationManager notificationManager;
    FenlatiaApp app;
    /**
     * Maps a talk-comment message into the JSON the broadcast receivers read, storing the
     * message's "talks_id" under "talk_id". A field missing from the message leaves its key out,
     * since putting a null value removes the key.
     */
    private JSONObject buildTalkCommentJson(Map<String, String> data) {
        JSONObject json = new JSONObject();
        try {
            json.put("comment",data.get("comment"));
            json.put("created_at" , data.get("created_at"));
            json.put("talk_id" , data.get("talks_id"));
            json.put("name",data.get("name"));
            json.put("profile_pic",data.get("profile_pic"));
            json.put("user_id",data.get("user_id"));
            json.put("talk_comment_id",data.get("talk_comment_id"));
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
            return json;
        }

    }

    /**
     * Builds the same shape for a topic comment, keyed by topic_id and comment_id, with like_count
     * always set to "0".
     */
    private JSONObject buildTopicCommentJson(Map<String, String> data) {
        JSONObject json = new JSONObject();
        try {
            json.put("comment",data.get("comment"));
            json.put("created_at" , data.get("created_at"));
            json.put("topic_id" , data.get("topic_id"));
            json.put("like_count" , "0");
            json.put("name",data.get("name"));
            json.put("profile_pic",data.get("profile_pic"));
            json.put("user_id",data.get("user_id"));
            json.put("comment_id",data.get("comment_id"));
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
            return json;
        }

    }
    /**
     * Builds a notification whose tap opens OthersTimeline for userId, with OthersTimeline's
     * declared parent activities placed beneath it on the back stack.
     */
    private void showFollowNotification(int userId, String name, String message) {
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(),
                R.mipmap.logo);
        // The "Fully talk" id here must match the channel created below. The second setSmallIcon
        // call replaces the first.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Fully talk")
                .setSmallIcon(R.drawable.noti)
                .setContentTitle("Fully Talk")
                .setContentText(name + " "+ message)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.logo)
                .setLargeIcon(largeIcon);
        Intent resultIntent = new Intent(this, OthersTimeline.class).putExtra("user_id", userId);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(OthersTimeline.class);
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent and refreshes its
        // extras, so the latest user id is the one that opens.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        if (notificationManager == null)
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Android 8 and later drop a notification whose channel does not exist
        if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(new NotificationChannel("Fully talk", "Fully Talk", NotificationManager.IMPORTANCE_DEFAULT));
        // The fixed id 5 makes each follow or like notification replace the one before it.
        if (notificationManager != null)
            notificationManager.notify(5, builder.build());
    }

    /**
     * Posts a general notification whose tap opens Splash. setChannelId sends it to the "second"
     * channel rather than the "Fully Talk" id given to the builder. The type 8 branch creates that
     * channel before calling this.
     */
    private void showNotification(String title, String message) {
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(),
                R.mipmap.logo);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"Fully Talk")
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.logo)
                .setLargeIcon(largeIcon)
                .setChannelId("second");
        Intent resultIntent = new Intent(this, Splash.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(OthersTimeline.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The id 1000 keeps general notifications apart from the follow notifications under id 5.
        if (mNotifyMgr != null)
            mNotifyMgr.notify(1000, builder.build());


    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Intent pushNotification;
        JSONObject jsonObject;
        app = new FenlatiaApp();
        Map<String, String> data = remoteMessage.getData();
        if (data != null) {
            // Type checks run in order: 2 and 3 show profile notifications, and any type other
            // than 1 or 10 is shown only if it is 8 and otherwise ignored. Type 10 reaches the
            // topic-comment broadcast, and type 1 skips this whole block to reach the talk-comment
            // broadcast.
            if (!data.get("type").equals("1")) {
                if (data.get("type").equals("2")) {
                    // A stored id of 0 means no one is signed in, so the message is dropped
                    // without a notification.
                    if (app.getUserId(getApplicationContext()) == 0) {
                        return;
                    }

                    // The sender's id becomes the profile link in the notification, and the name
                    // starts its text.
                    int userId = Integer.parseInt(String.valueOf(data.get("user_id")));
                    String name = String.valueOf(data.get("name"));
                    showFollowNotification(userId , name,"is now following you");
                    return;
                }

                if (data.get("type").equals("3")) {
                    if (app.getUserId(getApplicationContext()) == 0) {
                        return;
                    }
                    int userId = Integer.parseInt(String.valueOf(data.get("user_id")));
                    String name = String.valueOf(data.get("name"));
                    showFollowNotification(userId, name, "liked you profile");
                    return;
                }

                if (!data.get("type").equals("10")) {
                    if (data.get("type").equals("8")) {
                        // Creates the high-importance "second" channel that showNotification posts
                        // to. This runs for every type 8 message, and creating an existing channel
                        // id again does not add a second channel.
                        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationChannel mChannel = new NotificationChannel("second",
                                    "Fully Talk", NotificationManager.IMPORTANCE_HIGH);
                            // Configure the notification channel.
                            mChannel.setLightColor(Color.BLUE);
                            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                            assert notificationManager != null;
                            notificationManager.createNotificationChannel(mChannel);
                        }
                        showNotification(String.valueOf(data.get("title")), String.valueOf(data.get("message")));
                    }
                    return;
                }
                // Type 10 sends the topic comment as a JSON string under "message"; both comment
                // kinds put 1 under "type" in the intent.
                pushNotification = new Intent("pushNotification");
                pushNotification.putExtra("type", 1);
                jsonObject = buildTopicCommentJson(remoteMessage.getData());
                pushNotification.putExtra("message", String.valueOf(jsonObject));
                LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);
                return;
            }
            // Type 1 sends the talk comment the same way; LocalBroadcastManager delivers it only
            // to receivers registered in this app's process.
            pushNotification = new Intent("pushNotification");
            pushNotification.putExtra("type", 1);
            jsonObject = buildTalkCommentJson(remoteMessage.getData());
            pushNotification.putExtra("message",String.valueOf(jsonObject));
            LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);
        }
    }
}
