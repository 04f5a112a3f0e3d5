/*
 * Base for screens that list the comments on one item, load them with a GET, post new ones and
 * take in comments that arrive by local broadcast. A subclass calls setUpComments with the item id
 * after setting its content view. That call wires the list and the send button and queues the
 * load, whose answer goes to showData and then refreshes the whole adapter. Posted and broadcast
 * comments both go through addComment. The receiver is live only between onResume and onPause, so
 * comments broadcast while the screen is paused never appear.
 */
package in.fenlatia.fullytalk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;

import in.fenlatia.fullytalk.network.RequestManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A list of comments on a talk or a topic, a field that adds one, and the ones that push messages bring. */
public abstract class CommentsActivity extends AppCompatActivity {

    FenlatiaApp app;

    /**
     * Id of the talk or topic on screen, set by setUpComments and compared with the idKey field of
     * every broadcast comment.
     */
    int id;

    /**
     * Backing data for the adapter, where row i is comments[i]; it starts empty so the list shows
     * nothing until the load answers, and showData may swap in a whole new array.
     */
    JSONArray comments = new JSONArray();

    RecyclerView commentsList;

    EditText commentField;

    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The broadcast carries one comment as a JSON string in the message extra; a
                // string that fails to parse is logged and dropped.
                JSONObject comment = new JSONObject(intent.getStringExtra("message"));
                // optInt gives 0 when the key is absent, so a comment without the idKey field is
                // added only when the screen's own id is 0.
                if (comment.optInt(idKey()) == id) {
                    addComment(comment);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /** The field that names the talk or the topic: talk_id or topic_id. */
    abstract String idKey();

    /** The GET that loads the comments. */
    abstract String loadUrl();

    /** The POST that adds a comment. */
    abstract String postUrl();

    /** Shows the loaded answer and sets the comments. */
    abstract void showData(JSONObject response);

    /** Binds what an item shows beside the picture, the name and the comment. */
    void bindComment(View itemView, JSONObject comment) {
    }

    /**
     * Must run after setContentView, because it looks up the list, the field and the send button
     * in the inflated layout; the load is queued last so its answer finds the adapter already set.
     */
    void setUpComments(int id) {
        app = new FenlatiaApp();
        this.id = id;
        commentsList = (RecyclerView) findViewById(R.id.comments);
        commentsList.setLayoutManager(new LinearLayoutManager(this));
        commentsList.setAdapter(new CommentsAdapter());
        commentField = (EditText) findViewById(R.id.comment_field);
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });

        JsonObjectRequest request = new JsonObjectRequest(loadUrl(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // showData may replace the array outright, so the adapter is told the whole data
                // set changed rather than single rows.
                showData(response);
                commentsList.getAdapter().notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
        RequestManager.getInstance(getApplicationContext()).addToRequestQueue(request);
    }

    private void sendComment() {
        // The trimmed text is what gets sent, so a comment of only spaces counts as empty and
        // shows the error instead.
        String comment = commentField.getText().toString().trim();
        if (comment.isEmpty()) {
            commentField.setError(getString(R.string.empty_comment));
            return;
        }
        try {
            JsonObjectRequest request = new JsonObjectRequest(postUrl(), new JSONObject()
                    .put("user_id", app.getUserId(getApplicationContext()))
                    .put(idKey(), id)
                    .put("comment", comment), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Only a body code of 200 clears the field and adds a row; any other code
                    // keeps the typed text. The row added is the server's data object, so it
                    // carries the name and picture the server sends back.
                    if (response.optInt("code") == 200) {
                        commentField.setText("");
                        addComment(response.optJSONObject("data"));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                }
            });
            RequestManager.getInstance(getApplicationContext()).addToRequestQueue(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Always appends at the end, so the new position is the length minus one; with three rows
     * shown, the new comment lands at index 3.
     */
    private void addComment(JSONObject comment) {
        comments.put(comment);
        commentsList.getAdapter().notifyItemInserted(comments.length() - 1);
        commentsList.scrollToPosition(comments.length() - 1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter("pushNotification"));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        super.onPause();
    }

    private class CommentsAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return comments.length();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_item, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            JSONObject comment = comments.optJSONObject(position);
            ((TextView) holder.itemView.findViewById(R.id.name)).setText(comment.optString("name"));
            ((TextView) holder.itemView.findViewById(R.id.comment_text)).setText(comment.optString("comment"));
            ImageView userPic = (ImageView) holder.itemView.findViewById(R.id.user_pic);
            String profilePic = comment.optString("profile_pic");
            // optString turns a JSON null into the text null, so that value gets the placeholder,
            // which also serves as the loading and error image for real URLs.
            if (profilePic != null && !profilePic.equals("null")) {
                RequestManager.getInstance(getApplicationContext()).getImageLoader().get(profilePic,
                        ImageLoader.getImageListener(userPic, R.drawable.user, R.drawable.user));
            } else {
                // Setting the placeholder here keeps a recycled row from showing the previous
                // user's picture.
                userPic.setImageResource(R.drawable.user);
            }
            // Runs last, so a subclass can add to or override what the base binding set.
            bindComment(holder.itemView, comment);
        }
    }
}
