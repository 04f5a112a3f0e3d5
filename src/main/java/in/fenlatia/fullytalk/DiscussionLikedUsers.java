/*
 * Shows the users linked to one item and lets the signed-in user follow or unfollow each of them.
 * The "status" extra picks the list: likers of a comment, likers of a talk, or voters in a poll.
 * onCreate builds the request URL from the stored user id and the item id, attaches the inner
 * adapter to the RecyclerView, and then calls loadLikedUsers, which fetches the list through the
 * shared Volley queue. The activity's users array is the state both sides share: each response
 * replaces it, and the adapter reads its length and entries on every bind. A follow toggle posts
 * to the server and, on success, writes the new follow flag and count back into that same JSON
 * entry, so later rebinds show them.
 */
package in.fenlatia.fullytalk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;

import in.fenlatia.fullytalk.network.RequestManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscussionLikedUsers extends AppCompatActivity {
    RecyclerView likedUsersList;
    private UserAdapter adapter;
    int itemId;
    String url;
    FenlatiaApp app;
    /**
     * Starts as an empty array so getItemCount returns zero before the first response arrives;
     * loadLikedUsers later swaps in a new array rather than adding to this one.
     */
    JSONArray users = new JSONArray();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discussion_liked_users);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The getters called on this instance read SharedPreferences only through the Context
        // passed to them, so an instance made with new returns the same stored values.
        app = new FenlatiaApp();
        Intent intent = getIntent();
        // The item id travels under the "user_id" extra, and 0 is used when the extra is absent.
        itemId = intent.getIntExtra("user_id", 0);
        String status = intent.getStringExtra("status");
        // The status picks both the endpoint and the name of the id parameter: "topic" sends
        // comment_id, "talk" sends talk_id and "poll" sends poll_id, each together with the
        // signed-in user's id.
        switch (status) {
            case "topic":
                url = "http://203.0.113.10:3000/v1/responseLikes?my_user_id="+app.getUserId(getApplicationContext()) + "&comment_id=" + itemId;
                break;
            case "talk":
                url = "http://203.0.113.10:3000/v1/talk_likes?my_user_id="+app.getUserId(getApplicationContext()) + "&talk_id=" + itemId;
                break;
            case "poll":
                url = "http://203.0.113.10:3000/v1/pollvote_users?user_id="+app.getUserId(getApplicationContext()) + "&poll_id=" + itemId;
                break;

        }

        likedUsersList = (RecyclerView)findViewById(R.id.liked_users);
        likedUsersList.setLayoutManager(new LinearLayoutManager(this.getApplicationContext()));
        adapter = new UserAdapter();
        likedUsersList.setAdapter(adapter);
        // The adapter is attached before the request is queued, so the response callback always
        // has an adapter to notify.
        loadLikedUsers();
    }

    /**
     * Queues a GET for url, since no body is passed. On success it replaces users, redraws the
     * list and shows no_data only for an empty list. On both success and error it hides the
     * progress view.
     */
    private void loadLikedUsers() {
        try {
            JsonObjectRequest request = new JsonObjectRequest(url, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // optJSONArray returns null when "data" is missing or is not an array.
                    JSONArray data = response.optJSONArray("data");
                    // a refused call answers with no data
                    if (data == null) {
                        data = new JSONArray();
                    }
                    users = data;
                    adapter.notifyDataSetChanged();
                    // Example: a response of {"data":[]} leaves users empty, so getItemCount
                    // returns 0 and the no_data view is shown.
                    if (data.length() == 0) {
                        findViewById(R.id.no_data).setVisibility(View.VISIBLE);
                    }else {
                        findViewById(R.id.no_data).setVisibility(View.GONE);
                    }
                    findViewById(R.id.progress).setVisibility(View.GONE);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    // On error, users keeps its earlier contents and no_data keeps its visibility;
                    // only the spinner is hidden.
                    findViewById(R.id.progress).setVisibility(View.GONE);
                }
            });

            RequestManager.getInstance(getApplicationContext()).addToRequestQueue(request);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Untyped adapter over the activity's users array, where each list position is the same index
     * in the array.
     */
    private  class UserAdapter extends RecyclerView.Adapter {
        @Override
        public int getItemCount() {
            return users.length();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder always returns a UserViewHolder.
            bindUser((UserViewHolder) holder,position);
        }

        public void bindUser(final UserViewHolder holder, int position) {
            // Both click listeners below capture this exact JSON entry, so they keep acting on it
            // even if users is later replaced.
            final JSONObject user = users.optJSONObject(position);
            holder.nameView.setText(user.optString("name"));
            holder.followersCountView.setText(user.optString("follow_count") + " FOLLOWERS");
            holder.topicsCountView.setText(user.optString("topics_count") + " DISCUSSIONS");

            // Hides the follow box on the signed-in user's own row. Both branches set the
            // visibility because a recycled holder keeps the state of the last row it showed.
            if (user.optInt("user_id") == app.getUserId(getApplicationContext())) {
                holder.followCheckBox.setVisibility(View.GONE);
            } else {
                holder.followCheckBox.setVisibility(View.VISIBLE);
            }

            String profile_pic = user.optString("profile_pic");
            ImageLoader imageLoader = RequestManager.getInstance(getApplicationContext()).getImageLoader();
            // optString turns a JSON null into the text "null", which falls back to the default
            // drawable. Any other value is loaded, with that same drawable as placeholder and
            // error image.
            if (profile_pic != null && !profile_pic.equals("null")) {
                imageLoader.get(profile_pic, ImageLoader.getImageListener(holder.profileImage, R.drawable.user, R.drawable.user));
            } else {
                holder.profileImage.setImageResource(R.drawable.user);
            }

            // Any nonzero follow value counts as followed, and a missing key reads as 0; both
            // branches run so a recycled checkbox never keeps an old state.
            if (user.optInt("follow") == 0) {
                holder.followCheckBox.setChecked(false);
            }
            else {
                holder.followCheckBox.setChecked(true);
            }
            // Tapping anywhere on the row opens OthersTimeline with this row's user id.
            holder.parentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getApplicationContext(), OthersTimeline.class).putExtra("user_id", user.optInt("user_id")));
                }
            });
            holder.followCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleFollow(holder,user);
                }
            });
        }

        /**
         * Inflates followers_layout without attaching it to the parent, because RecyclerView
         * attaches row views itself.
         */
        public UserViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.followers_layout, parent, false);
            return new UserViewHolder(view);
        }

        /**
         * Sends my_user_id and the row's user_id to the follow or unfollow endpoint. A code of 200
         * updates the entry and the count text, and a network error flips the box back.
         */
        private void toggleFollow(final UserViewHolder holder, final JSONObject user) {
            // The checkbox has already toggled, so its state decides between follow and unfollow.
            final boolean isChecked = holder.followCheckBox.isChecked();
            String url = "";
            if (isChecked) {
                url =  "http://203.0.113.10:3000/v1/followUser";
            }else {
                url = "http://203.0.113.10:3000/v1/unfollowUser";
            }
            try {
                JSONObject jsonObject = new JSONObject()
                        .put("my_user_id",app.getUserId(getApplicationContext()))
                        .put("user_id",user.optInt("user_id"));

                // Passing a JSON body makes Volley send this request as a POST.
                JsonObjectRequest request = new JsonObjectRequest(url, jsonObject, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Only a body code of 200 applies the change; any other code leaves the
                        // JSON entry and the count text as they were.
                        if(response.optInt("code") == 200) {
                            // Example: with follow_count 4, a follow gives 5 and an unfollow gives
                            // 3. The values are stored back into user so a later rebind of this
                            // row shows them.
                            int followCount  = user.optInt("follow_count");
                            if (isChecked) {
                                followCount++;
                            }else {
                                followCount--;
                            }

                            try {
                                user.put("follow_count",followCount);
                                user.put("follow", isChecked ? 1 : 0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            holder.followersCountView.setText(String.valueOf(followCount) + " FOLLOWERS");

                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // isChecked holds the state after the click, so setting its opposite
                        // restores the state from before the click.
                        holder.followCheckBox.setChecked(!isChecked);
                    }
                });
                RequestManager.getInstance(getApplicationContext()).addToRequestQueue(request);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        /**
         * Looks up the row's views once per inflated row, so each bind skips the findViewById
         * calls.
         */
        class UserViewHolder extends RecyclerView.ViewHolder {
            ImageView profileImage;
            TextView nameView;
            TextView followersCountView;
            TextView topicsCountView;
            CheckBox followCheckBox;
            RelativeLayout parentLayout;
            UserViewHolder(View itemView) {
                super(itemView);
                profileImage = itemView.findViewById(R.id.profile_pic);
                nameView = itemView.findViewById(R.id.name);
                followersCountView = itemView.findViewById(R.id.followers_count);
                topicsCountView = itemView.findViewById(R.id.topics_count);
                followCheckBox = itemView.findViewById(R.id.follow);
                parentLayout = itemView.findViewById(R.id.parent);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts as back, and every item still passes on to the superclass
        // afterwards.
        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
         }
        return super.onOptionsItemSelected(item);
    }
}
