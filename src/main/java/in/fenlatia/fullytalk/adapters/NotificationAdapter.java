/*
 * Shows a list of notification records from a JSON array as rows with an avatar and a bold HTML
 * message, each opening another screen when tapped. The adapter reads a record by position in both
 * getItemViewType and bindNotification. Every row uses the same layout and holder whatever its
 * type; the type only picks the message text and tap target in bindNotification. The array and
 * activity passed to the constructor are held as given, so the item count follows the array's
 * current length.
 */
package in.fenlatia.fullytalk.adapters;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.ImageLoader;

import in.fenlatia.fullytalk.DiscussionArea;
import in.fenlatia.fullytalk.OthersTimeline;
import in.fenlatia.fullytalk.R;
import in.fenlatia.fullytalk.network.RequestManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationAdapter extends RecyclerView.Adapter {

    private Activity activity;
    private JSONArray notifications;

    public NotificationAdapter(JSONArray notifications, Activity activity) {
        this.activity = activity;
        this.notifications = notifications;
    }

    @Override
    public int getItemCount() {
        return notifications.length();
    }

    /**
     * The type reaches onCreateViewHolder as viewType, so the recycler's view pool keeps holders
     * of different notification types apart, though createNotificationHolder inflates the same
     * layout for each.
     */
    @Override
    public int getItemViewType(int position) {
        JSONObject notification = notifications.optJSONObject(position);
        return notification.optInt("notification_type");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createNotificationHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindNotification((NotificationHolder) holder, position);
    }

    /**
     * Holders are recycled, so each call replaces the listeners left from the row's previous
     * record; setOnClickListener keeps only the last listener set.
     */
    public void bindNotification(NotificationHolder holder, final int position) {

        final JSONObject notification = notifications.optJSONObject(position);

        final ImageLoader imageLoader = RequestManager.getInstance(activity).getImageLoader();
        // org.json returns a JSON null as the text "null" and a missing key as an empty string, so
        // the check below keeps the placeholder for a null picture; the Volley listener also shows
        // the user drawable while loading and if the fetch fails.
        String profilePic = notification.optString("profile_pic");

        if(profilePic!=null && !profilePic.equals("null")){
            imageLoader.get(profilePic,ImageLoader.getImageListener(holder.avatar, R.drawable.user, R.drawable.user));
        } else {
            holder.avatar.setImageResource(R.drawable.user);
        }

        // Type 1 is a follow, type 2 a like on a discussion and type 3 a like on the profile; each
        // wraps the sender's name in bold tags before Html.fromHtml renders it.
        if (notification.optInt("notification_type") == 1) {

            String message = "<b>" + notification.optString("name") + "</b> is now following you";
            holder.message.setText(Html.fromHtml(message));

            holder.message.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.startActivity(new Intent(activity, OthersTimeline.class).putExtra("user_id", notification.optInt("user_id")));
                }
            });

        } else if (notification.optInt("notification_type") == 2) {

            if (notification.optString("subject") != null) {
                String message = "<b>" + notification.optString("name") + "</b> liked your discussion : \n" + " <b>" + "\"" + notification.optString("subject") + "\"" + "</b>";
                holder.message.setText(Html.fromHtml(message));

                holder.message.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The discussion id is read from talk_id in the record but sent under the
                        // extra key d_id.
                        activity.startActivity(new Intent(activity, DiscussionArea.class).putExtra("d_id", notification.optInt("talk_id")));
                    }
                });
            }

        } else if(notification.optInt("notification_type") == 3){
            String message = "<b>" + notification.optString("name") + "</b> liked your profile";
            holder.message.setText(Html.fromHtml(message));

            holder.message.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.startActivity(new Intent(activity, OthersTimeline.class).putExtra("user_id", notification.optInt("user_id")));
                }
            });
        }

        // Tapping the avatar opens the sender's timeline for every type, keyed by the record's
        // user_id, which optInt turns into 0 when it is absent.
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.startActivity(new Intent(activity, OthersTimeline.class).putExtra("user_id",notification.optInt("user_id")));
            }
        });
    }

    public NotificationHolder createNotificationHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(activity).inflate(R.layout.follow_notification_layout, parent, false);

        return new NotificationHolder(view);
    }

    /**
     * Keeps the avatar and message views found once in the inflated row, so binding needs no
     * lookups.
     */
    class NotificationHolder extends RecyclerView.ViewHolder {

        AppCompatImageView avatar;

        AppCompatTextView message;

        NotificationHolder(View itemView) {
            super(itemView);

            avatar = (AppCompatImageView) itemView.findViewById(R.id.user_pic);
            message = (AppCompatTextView) itemView.findViewById(R.id.noti_message);
        }
    }
}
