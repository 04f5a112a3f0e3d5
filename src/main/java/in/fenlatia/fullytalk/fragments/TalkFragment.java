/*
 * Shows the talks screen: a featured poll card with like and dislike counts, a horizontal strip of
 * hot talks and a vertical list of recent posts, all filled from one JSON response that loadTalks
 * requests. The response listener fills the poll views directly, attaches HotTalksAdapter to its
 * own copy of the "hot" array, and stores the "recent" array in a shared field that
 * RecentPostsAdapter reads on every call. Likes, dislikes and follows change the on-screen state
 * first and then post to the server. Any action that needs an account instead opens LoginInfo with
 * request code 3, and onActivityResult then reloads the screen once a user id is stored.
 */
package in.fenlatia.fullytalk.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import in.fenlatia.fullytalk.DiscussionArea;
import in.fenlatia.fullytalk.DiscussionLikedUsers;
import in.fenlatia.fullytalk.FenlatiaApp;
import in.fenlatia.fullytalk.LoginInfo;
import in.fenlatia.fullytalk.OthersTimeline;
import in.fenlatia.fullytalk.PollActivity;
import in.fenlatia.fullytalk.R;
import in.fenlatia.fullytalk.network.ImageListenerFactory;
import in.fenlatia.fullytalk.network.NetworkUtils;
import in.fenlatia.fullytalk.network.RequestManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user id of 0 from FenlatiaApp is treated everywhere in this class as "not logged in", and that
 * check decides whether a tap acts or opens the login screen.
 */
public class TalkFragment extends Fragment {

    View rootView;
    RecyclerView hotTalksView, recentPostsView;
    TextView userNameView, pollTitleView, pollSubjectView;
    CheckBox likeCheckBox, dislikeCheckBox;
    SwipeRefreshLayout refreshLayout;
    /**
     * Set only when a talks response has been handled, so a failed or pending request leaves it
     * false and the next visibility change or view creation tries again.
     */
    boolean dataLoaded = false;
    /**
     * The fragment's own FenlatiaApp instance, used only to read and write the stored user id,
     * name, city and new flag through the activity passed in.
     */
    FenlatiaApp app = new FenlatiaApp();
    /**
     * Snapshot of the user id used in the talks query; it is refreshed only in onCreateView and
     * after a successful login result, not on every load.
     */
    int userId;
    ImageView pollPosterView;
    /**
     * Starts empty so RecentPostsAdapter reports zero rows until the first response replaces it
     * with the "recent" array.
     */
    JSONArray recentPostsData = new JSONArray();

    /**
     * Sends the user's poll choice ("like", "dislike" or "none") for a topic; the caller has
     * already changed the visible counts and check state before this runs.
     */
    private void postTopicStatus(String status, String topicId) {
        try {
            // With a non-null body and no explicit method, this Volley constructor sends a POST
            // carrying user_id, topic_id and status.
            JsonObjectRequest request = new JsonObjectRequest("http://203.0.113.10:3000/v1/likeDislikeTopic", new JSONObject().put("user_id", app.getUserId(getActivity())).put("topic_id", topicId).put("status", status),
                    new Response.Listener<JSONObject>() {
                        // The reply is not read, so the server's counts never overwrite the
                        // locally adjusted ones.
                        @Override
                        public void onResponse(JSONObject response) {

                        }
                    }, new Response.ErrorListener() {
                // Errors are ignored here, so the check boxes and counts keep whatever the tap
                // set.
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });
            RequestManager.getInstance(getActivity()).addToRequestQueue(request);
        } catch (JSONException e) {
            // Only a failure while building the body lands here, and in that case no request is
            // queued.
            e.printStackTrace();
        }
    }

    /**
     * Plain factory with no arguments; the fragment reads all its state from FenlatiaApp and the
     * network instead of a Bundle.
     */
    public static TalkFragment newInstance() {
        return new TalkFragment();
    }

    /**
     * Requests the whole talks screen for the current userId and stored city, then rebuilds the
     * poll card, both lists and every click handler from the reply.
     */
    private void loadTalks() {

        try {
            // A GET with no body; user_id and city go in the query string, so a logged-out user
            // sends user_id=0.
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, "http://203.0.113.10:3000/v1/talks?user_id=" + userId + "&city="+app.getCity(getActivity()), null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(final JSONObject response) {
                            // Logs the full response at error level every time a load succeeds.
                            Log.e("response", String.valueOf(response));
                            // Stops the pull-to-refresh spinner if this load was started by a
                            // swipe; loads started in other ways leave it alone.
                            if (refreshLayout.isRefreshing()) {
                                refreshLayout.setRefreshing(false);
                            }
                            // Marked before the views are filled, so an exception in the steps
                            // below still counts as loaded.
                            dataLoaded = true;
                            // The "data" object carries three parts: "poll" for the card, "hot"
                            // for the horizontal list and "recent" for the vertical list.
                            JSONObject data = response.optJSONObject("data");
                            final JSONObject poll = data.optJSONObject("poll");
                            pollTitleView.setText(poll.optString("title"));
                            pollSubjectView.setText(poll.optString("subject"));
                            // Counts are kept only as check box text; the handlers below parse
                            // this text back to an int and adjust it.
                            likeCheckBox.setText(poll.optString("like_count"));
                            dislikeCheckBox.setText(poll.optString("dislike_count"));
                            // optString turns a JSON null into the text "null", so that text means
                            // no choice yet; any status other than "like" or "dislike" leaves both
                            // boxes unchanged.
                            if (poll.optString("status") != null && !poll.optString("status").equals("null")) {
                                if (poll.optString("status").equals("like")) {
                                    likeCheckBox.setChecked(true);
                                } else if (poll.optString("status").equals("dislike")) {
                                    dislikeCheckBox.setChecked(true);
                                }
                            }

                            // Listeners are reattached on every load so they capture the newest
                            // poll object.
                            rootView.findViewById(R.id.card).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // A logged-in user opens PollActivity with the poll's topic_id
                                    // and title; otherwise LoginInfo opens with request code 3,
                                    // which onActivityResult listens for.
                                    if (app.getUserId(getActivity()) != 0) {
                                        TalkFragment.this.startActivity(new Intent(getActivity(), PollActivity.class).putExtra("poll_id", poll.optInt("topic_id")).putExtra("poll_title", poll.optString("title")));
                                    } else {
                                        TalkFragment.this.startActivityForResult(new Intent(getActivity(), LoginInfo.class), 3);
                                        if (getActivity() != null) {
                                            getActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                        }
                                    }
                                }
                            });

                            // The topic image is fetched only when a real value is present;
                            // otherwise the poster keeps whatever image it already shows.
                            if (poll.optString("topic_image") != null && !poll.optString("topic_image").equals("null")) {
                                RequestManager.getInstance(getActivity()).getImageLoader().get(poll.optString("topic_image"), ImageLoader.getImageListener(pollPosterView, R.drawable.crowd, R.drawable.crowd));
                            }

                            // The adapter is built here but attached only after the recent list is
                            // set up below.
                            HotTalksAdapter hotTalks = new HotTalksAdapter(data.optJSONArray("hot"), getActivity());
                            // CompoundButton flips its checked state before onClick runs, so
                            // isChecked() already shows the state the tap asked for. Example: like
                            // 5, dislike 2 with dislike checked; tapping like shows dislike 1
                            // (unchecked) and like 6, then sends "like".
                            likeCheckBox.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (app.getUserId(getActivity()) != 0) {
                                        if (likeCheckBox.isChecked()) {
                                            if (dislikeCheckBox.isChecked()) {
                                                int dislike = Integer.parseInt(dislikeCheckBox.getText().toString());
                                                dislikeCheckBox.setText(String.valueOf(dislike - 1));
                                                dislikeCheckBox.setChecked(false);
                                            }
                                            int like = Integer.parseInt(likeCheckBox.getText().toString());
                                            likeCheckBox.setText(String.valueOf(like + 1));
                                            postTopicStatus("like", poll.optString("topic_id"));
                                        } else {
                                            // An uncheck removes the like: 6 becomes 5 and the
                                            // status sent is "none".
                                            int like = Integer.parseInt(likeCheckBox.getText().toString());
                                            likeCheckBox.setText(String.valueOf(like - 1));
                                            postTopicStatus("none", poll.optString("topic_id"));
                                        }
                                    } else {
                                        // Without a login the automatic toggle is undone, so the
                                        // box ends in its state from before the tap, and then the
                                        // login screen opens.
                                        if (likeCheckBox.isChecked()) {
                                            likeCheckBox.setChecked(false);
                                        } else {
                                            likeCheckBox.setChecked(true);
                                        }
                                        TalkFragment.this.startActivityForResult(new Intent(getActivity(), LoginInfo.class), 3);
                                        if (getActivity() != null) {
                                            getActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                        }
                                    }
                                }
                            });
                            // Mirrors the like handler with the roles swapped: checking dislike
                            // clears a checked like and lowers its count before raising the
                            // dislike count.
                            dislikeCheckBox.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (app.getUserId(getActivity()) != 0) {
                                        if (dislikeCheckBox.isChecked()) {
                                            if (likeCheckBox.isChecked()) {
                                                int like = Integer.parseInt(likeCheckBox.getText().toString());
                                                likeCheckBox.setText(String.valueOf(like - 1));
                                                likeCheckBox.setChecked(false);
                                            }
                                            int dislike = Integer.parseInt(dislikeCheckBox.getText().toString());
                                            dislikeCheckBox.setText(String.valueOf(dislike + 1));
                                            postTopicStatus("dislike", poll.optString("topic_id"));
                                        } else {
                                            // Unchecking dislike lowers its count by one and sends
                                            // "none".
                                            int dislike = Integer.parseInt(dislikeCheckBox.getText().toString());
                                            dislikeCheckBox.setText(String.valueOf(dislike - 1));
                                            postTopicStatus("none", poll.optString("topic_id"));
                                        }
                                    } else {
                                        // Reverses the toggle the tap already made before sending
                                        // the user to log in.
                                        if (dislikeCheckBox.isChecked()) {
                                            dislikeCheckBox.setChecked(false);
                                        } else {
                                            dislikeCheckBox.setChecked(true);
                                        }
                                        TalkFragment.this.startActivityForResult(new Intent(getActivity(), LoginInfo.class), 3);
                                        if (getActivity() != null) {
                                            getActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                        }
                                    }
                                }
                            });
                            // Replaced before the new adapter is set, because RecentPostsAdapter
                            // has no array of its own and reads this field for its count and rows.
                            recentPostsData = data.optJSONArray("recent");
                            recentPostsView.setAdapter(new RecentPostsAdapter());
                            hotTalksView.setAdapter(hotTalks);
                            // The progress view is hidden only on success; the error path leaves
                            // it as it was.
                            rootView.findViewById(R.id.progress).setVisibility(View.GONE);
                        }
                    }, new Response.ErrorListener() {
                // A failed load only ends the refresh spinner; dataLoaded stays false so a later
                // visibility change can retry.
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                }
            });
            // Queued on the shared RequestManager queue; the listeners above run once the request
            // completes.
            RequestManager.getInstance(getActivity()).addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Inflates the layout, looks up every view that loadTalks and the adapters use, and then
     * starts the first load if no response has arrived yet.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_talk, container, false);
        // Read before the views are set up so the greeting and the first talks query use the same
        // id.
        userId = app.getUserId(getActivity());
        userNameView = (TextView) rootView.findViewById(R.id.user_name);

        // Logged-out users see just "HELLO"; with a user id the stored name is added after a
        // comma.
        String userName = "HELLO";
        if (userId != 0) {
            userName = userName + ", " + app.getUserName(getActivity());
        }
        userNameView.setText(userName);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);
        // Sets where the refresh spinner comes to rest when pulled; a swipe calls loadTalks, whose
        // callbacks stop the spinner.
        refreshLayout.setProgressViewEndTarget(true, 100);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadTalks();
            }
        });
        hotTalksView = (RecyclerView) rootView.findViewById(R.id.hot_talks);
        recentPostsView = (RecyclerView) rootView.findViewById(R.id.recent_post);
        pollTitleView = (TextView) rootView.findViewById(R.id.poll_title);
        pollSubjectView = (TextView) rootView.findViewById(R.id.poll_subject);
        likeCheckBox = (CheckBox) rootView.findViewById(R.id.like);
        dislikeCheckBox = (CheckBox) rootView.findViewById(R.id.dislike);
        pollPosterView = (ImageView) rootView.findViewById(R.id.poll_poster);
        // Nested scrolling is off for both lists; hot talks get a horizontal layout manager and
        // recent posts a vertical one.
        recentPostsView.setNestedScrollingEnabled(false);
        hotTalksView.setNestedScrollingEnabled(false);
        hotTalksView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        recentPostsView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The retry button checks connectivity first: with a network it hides the error view and
        // reloads, otherwise it keeps the error view shown.
        rootView.findViewById(R.id.reload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null && NetworkUtils.isNetworkAvailable(getActivity())) {
                    rootView.findViewById(R.id.network_error).setVisibility(View.GONE);
                    loadTalks();
                }
                else
                {
                    rootView.findViewById(R.id.network_error).setVisibility(View.VISIBLE);
                }
            }
        });

        // Skipped when an earlier response already arrived for this fragment instance; with no
        // network the error view is shown and nothing is requested.
        if (!dataLoaded) {
            if (getActivity() != null && NetworkUtils.isNetworkAvailable(getActivity())) {
                loadTalks();
            } else {
                rootView.findViewById(R.id.network_error).setVisibility(View.VISIBLE);
            }
        }
        return rootView;
    }

    /**
     * Binds the "hot" array from one talks response into horizontal cards; a tap opens the talk
     * when logged in, or the login screen otherwise.
     */
    public class HotTalksAdapter extends RecyclerView.Adapter {
        JSONArray talks;
        Activity activity;
        /**
         * Its own FenlatiaApp instance, used with the stored activity to check the login on each
         * tap.
         */
        FenlatiaApp app;

        HotTalksAdapter(JSONArray talks, Activity activity) {
            this.talks = talks;
            this.activity = activity;
            app = new FenlatiaApp();
        }

        @Override
        public int getItemCount() {
            // The row count is the length of the array passed in, so the list changes only when
            // loadTalks builds a new adapter.
            return talks.length();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateHotTalk(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHotTalk((HotTalkViewHolder) holder, position);

        }

        /**
         * Fills one card from the talk at this position; every image view is set on both branches
         * because recycled holders would otherwise keep the previous talk's picture.
         */
        public void bindHotTalk(HotTalkViewHolder holder, int position) {
            final JSONObject item = talks.optJSONObject(position);
            holder.titleView.setText(item.optString("subject"));
            holder.locationView.setText(item.optString("cities"));
            holder.secondarySubjectView.setText(item.optString("secondary_subject"));
            holder.userNameView.setText(item.optString("name"));
            holder.responsesView.setText(item.optString("responses"));
            // The click listener captures this row's JSON object, so each recycled holder gets a
            // new listener on every bind.
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (app.getUserId(activity) == 0) {
                        // Uses request code 3 so onActivityResult reloads the screen after a
                        // successful login.
                        TalkFragment.this.startActivityForResult(new Intent(TalkFragment.this.getActivity(), LoginInfo.class), 3);
                        if (TalkFragment.this.getActivity() != null) {
                            TalkFragment.this.getActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        }
                    } else {
                        // The talk's id is passed as "d_id" to DiscussionArea.
                        TalkFragment.this.startActivity(new Intent(TalkFragment.this.getActivity(), DiscussionArea.class).putExtra("d_id", item.optInt("talk_id")));
                    }
                }
            });
            // A missing key gives an empty string and a JSON null gives "null"; only the "null"
            // text falls through to the default user drawable.
            String profile = item.optString("profile_pic");
            ImageLoader imageLoader = RequestManager.getInstance(activity).getImageLoader();
            if (profile != null && !profile.equals("null")) {
                // Volley's standard listener shows R.drawable.user while loading and again on
                // error.
                imageLoader.get(profile, ImageLoader.getImageListener(holder.userPicView, R.drawable.user, R.drawable.user));
            } else {
                holder.userPicView.setImageResource(R.drawable.user);
            }
            // The talk image goes through ImageListenerFactory with two drawables; without an
            // image the poster is set to default_image directly.
            if (item.optString("talk_image") != null && !item.optString("talk_image").equals("null")) {
                imageLoader.get(item.optString("talk_image"), ImageListenerFactory.createImageListener(holder.posterView
                        , R.drawable.default_image, R.drawable.crowd));
            } else {
                holder.posterView.setImageResource(R.drawable.default_image);
            }
        }

        /**
         * Each card comes from hot_talks_item, inflated into the parent without being attached to
         * it, as RecyclerView needs.
         */
        public HotTalkViewHolder inflateHotTalk(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.hot_talks_item, parent, false);
            return new HotTalkViewHolder(view);
        }

        /**
         * Holds the text, image and card views of one hot talk item so binding does not search the
         * view tree again.
         */
        class HotTalkViewHolder extends RecyclerView.ViewHolder {

            AppCompatTextView titleView, locationView, userNameView, responsesView, secondarySubjectView;
            CardView cardView;
            ImageView userPicView, posterView;

            HotTalkViewHolder(View itemView) {

                super(itemView);
                titleView = (AppCompatTextView) itemView.findViewById(R.id.title);
                locationView = (AppCompatTextView) itemView.findViewById(R.id.location);
                userNameView = (AppCompatTextView) itemView.findViewById(R.id.user_name);
                cardView = (CardView) itemView.findViewById(R.id.hot_talks);
                responsesView = (AppCompatTextView) itemView.findViewById(R.id.responses);
                secondarySubjectView = (AppCompatTextView) itemView.findViewById(R.id.secondary_subject);
                userPicView = (ImageView) itemView.findViewById(R.id.user_pic);
                posterView = (ImageView) itemView.findViewById(R.id.image_poster);
            }
        }
    }

    /**
     * Binds the shared recentPostsData array into post rows with follow, like, share and
     * open-discussion actions; it edits the JSON objects in place so a rebind shows the latest
     * counts.
     */
    public class RecentPostsAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            // Read on every call, so the count follows whatever array loadTalks last stored.
            return recentPostsData.length();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateRecentPost(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindRecentPost((RecentPostViewHolder) holder, position);
        }

        /**
         * Called after the follow box has already toggled; its new state picks the follow or the
         * unfollow endpoint. Example: follow_count 10 and the box becomes checked: the follow
         * endpoint is called, and on code 200 the post stores 11 and follow 1 and shows "11
         * FOLLOWERS".
         */
        private void toggleFollow(final RecentPostViewHolder holder, final JSONObject post) {
            if (app.getUserId(TalkFragment.this.getActivity()) != 0) {
                final boolean following = holder.addFriendBox.isChecked();
                String url = "http://203.0.113.10:3000/v1/unfollowUser";
                if (following) {
                    url = "http://203.0.113.10:3000/v1/followUser";
                }
                try {
                    // With a body and no method, Volley sends this as a POST carrying my_user_id
                    // and the post author's user_id.
                    JsonObjectRequest request = new JsonObjectRequest(url, new JSONObject().put("my_user_id", app.getUserId(TalkFragment.this.getActivity())).put("user_id", post.optInt("user_id")), new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Only a body code of 200 updates the count; any other code leaves the
                            // box in its new state and the count unchanged.
                            if (response.optInt("code") == 200) {
                                int follow = post.optInt("follow_count");
                                if (following) {
                                    follow = follow + 1;
                                } else {
                                    follow = follow - 1;
                                }
                                try {
                                    // The post is the object held in recentPostsData, so writing
                                    // here keeps a later rebind of this row in line with the
                                    // screen.
                                    post.put("follow_count", follow);
                                    post.put("follow", following ? 1 : 0);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                holder.followersCountView.setText(String.valueOf(follow) + " FOLLOWERS");
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A network error puts the box back to where it was before the tap.
                            holder.addFriendBox.setChecked(!following);
                        }
                    });
                    RequestManager.getInstance(TalkFragment.this.getActivity()).addToRequestQueue(request);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // Without a login the follow is not sent; the click handler has already unchecked
                // the box and the login screen opens.
                TalkFragment.this.startActivityForResult(new Intent(TalkFragment.this.getActivity(), LoginInfo.class), 3);
                if (TalkFragment.this.getActivity() != null) {
                    TalkFragment.this.getActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                }
            }
        }

        /**
         * Fills one recent post row and attaches every listener; check states are set on both
         * branches because holders are reused across rows.
         */
        public void bindRecentPost(final RecentPostViewHolder holder, int position) {
            try {
                // getJSONObject throws on a position that is not an object, and the catch below
                // then leaves the row partly bound.
                final JSONObject post = recentPostsData.getJSONObject(position);
                holder.userNameView.setText(post.optString("name"));
                holder.followersCountView.setText(post.optString("follow_count") + " FOLLOWERS");
                holder.topicsCountView.setText(post.optString("topics_count") + " DISCUSSIONS");
                holder.titleView.setText(post.optString("subject"));
                holder.subjectView.setText(post.optString("secondary_subject"));
                // The follow box is hidden on the user's own posts; a logged-out user (id 0) sees
                // it on every post.
                if (post.optInt("user_id") == app.getUserId(TalkFragment.this.getActivity())) {
                    holder.addFriendBox.setVisibility(View.GONE);
                } else {
                    holder.addFriendBox.setVisibility(View.VISIBLE);
                }
                if (post.optInt("follow") != 0) {
                    holder.addFriendBox.setChecked(true);
                } else {
                    holder.addFriendBox.setChecked(false);
                }
                holder.userProfileLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (app.getUserId(TalkFragment.this.getActivity()) == 0) {
                            TalkFragment.this.startActivityForResult(new Intent(TalkFragment.this.getActivity(), LoginInfo.class), 3);
                            if (TalkFragment.this.getActivity() != null) {
                                TalkFragment.this.getActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                            }
                        } else {
                            TalkFragment.this.startActivity(new Intent(TalkFragment.this.getActivity(), OthersTimeline.class).putExtra("user_id", post.optInt("user_id")));
                        }
                    }
                });
                // Tapping the surrounding layout does not toggle the box, so it is flipped here by
                // hand before toggleLike reads it; when logged out it is left alone and toggleLike
                // opens the login screen.
                holder.likeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (app.getUserId(TalkFragment.this.getActivity()) != 0) {
                            holder.likeBox.setChecked(!holder.likeBox.isChecked());
                        }
                        toggleLike(holder, post);

                    }
                });
                // Shares the trimmed post subject with a fixed promotional text through the system
                // chooser; this works without a login.
                holder.shareLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String shareContent = "Check out - \"" + post.optString("subject").trim() + "\" on Fenlatia.\n" +
                                " Download Fenlatia https://play.google.com/store/apps/details?id=in.fenlatia.fullytalk";
                        Intent share = new Intent(android.content.Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_TEXT, shareContent);
                        TalkFragment.this.startActivity(Intent.createChooser(share, "share"));

                    }
                });
                // The reply area, poster, subject and title all open the same discussion by
                // talk_id, or the login screen when logged out.
                holder.replyLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (app.getUserId(TalkFragment.this.getActivity()) == 0) {
                            TalkFragment.this.startActivityForResult(new Intent(TalkFragment.this.getActivity(), LoginInfo.class), 3);
                            if (TalkFragment.this.getActivity() != null) {
                                TalkFragment.this.getActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                            }
                        } else {
                            TalkFragment.this.startActivity(new Intent(TalkFragment.this.getActivity(), DiscussionArea.class).putExtra("d_id", post.optInt("talk_id")));
                        }
                    }
                });
                holder.topicPosterView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (app.getUserId(TalkFragment.this.getActivity()) == 0) {
                            TalkFragment.this.startActivityForResult(new Intent(TalkFragment.this.getActivity(), LoginInfo.class), 3);
                            if (TalkFragment.this.getActivity() != null) {
                                TalkFragment.this.getActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                            }
                        } else {
                            TalkFragment.this.startActivity(new Intent(TalkFragment.this.getActivity(), DiscussionArea.class).putExtra("d_id", post.optInt("talk_id")));
                        }
                    }
                });
                holder.subjectView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (app.getUserId(TalkFragment.this.getActivity()) == 0) {
                            TalkFragment.this.startActivityForResult(new Intent(TalkFragment.this.getActivity(), LoginInfo.class), 3);
                            if (TalkFragment.this.getActivity() != null) {
                                TalkFragment.this.getActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                            }
                        } else {
                            TalkFragment.this.startActivity(new Intent(TalkFragment.this.getActivity(), DiscussionArea.class).putExtra("d_id", post.optInt("talk_id")));
                        }
                    }
                });
                holder.titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (app.getUserId(TalkFragment.this.getActivity()) == 0) {
                            TalkFragment.this.startActivityForResult(new Intent(TalkFragment.this.getActivity(), LoginInfo.class), 3);
                            if (TalkFragment.this.getActivity() != null) {
                                TalkFragment.this.getActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                            }
                        } else {
                            TalkFragment.this.startActivity(new Intent(TalkFragment.this.getActivity(), DiscussionArea.class).putExtra("d_id", post.optInt("talk_id")));
                        }
                    }
                });
                // The box has already flipped when this runs; a logged-out user's tap is forced
                // back to unchecked before toggleLike opens the login screen.
                holder.likeBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (app.getUserId(TalkFragment.this.getActivity()) == 0) {
                            holder.likeBox.setChecked(false);
                        }
                        toggleLike(holder, post);

                    }
                });
                // Same pattern as the like box: the follow box is unchecked for a logged-out user,
                // and toggleFollow then decides whether to send or to ask for a login.
                holder.addFriendBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (app.getUserId(TalkFragment.this.getActivity()) == 0) {
                            holder.addFriendBox.setChecked(false);
                        }
                        toggleFollow(holder, post);
                    }
                });
                // The label and the box both follow the post's "liked" flag, which toggleLike
                // updates after a successful request.
                String likeText = "Like";
                if (post.optInt("liked") != 0) {
                    likeText = "Liked";
                    holder.likeBox.setChecked(true);
                } else {
                    holder.likeBox.setChecked(false);
                }
                holder.likeDiscussionView.setText(likeText);
                holder.replyDiscussionView.setText("Talk");
                holder.likeCountView.setText(post.optString("like_count") + " Likes . ");
                // Opens the liked-users screen, passing the talk_id under the "user_id" key with
                // status "talk".
                holder.likeCountView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TalkFragment.this.startActivity(new Intent(TalkFragment.this.getActivity(), DiscussionLikedUsers.class).putExtra("user_id", post.optInt("talk_id")).putExtra("status", "talk"));
                    }
                });
                holder.responseCountView.setText(post.optString("responses") + " Responses");

                ImageLoader imageLoader = RequestManager.getInstance(TalkFragment.this.getActivity()).getImageLoader();
                // Same placeholder rule as the hot talks: a "null" value shows the default user
                // drawable.
                String profilePic = post.optString("profile_pic");
                if (profilePic != null && !profilePic.equals("null")) {
                    imageLoader.get(profilePic, ImageLoader.getImageListener(holder.userPicView, R.drawable.user, R.drawable.user));
                } else {
                    holder.userPicView.setImageResource(R.drawable.user);
                }
                // A post with an image shows the poster and keeps the subject to one line; without
                // one the poster is hidden and the subject may wrap.
                if (post.optString("talk_image") != null && !post.optString("talk_image").equals("null")) {
                    holder.topicPosterView.setVisibility(View.VISIBLE);
                    holder.subjectView.setSingleLine(true);
                    imageLoader.get(post.optString("talk_image"), ImageListenerFactory.createImageListener(holder.topicPosterView, R.drawable.default_image, R.drawable.crowd));
                } else {
                    holder.topicPosterView.setVisibility(View.GONE);
                    holder.subjectView.setSingleLine(false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs after the box has flipped: the label changes at once, while the count changes only
         * on a code 200 reply. Example: like_count 4 and the box becomes checked: "Liked" shows at
         * once, and on 200 the post stores 5 and liked 1 and shows "5 Likes . ".
         */
        public void toggleLike(final RecentPostViewHolder holder, final JSONObject post) {
            if (app.getUserId(TalkFragment.this.getActivity()) != 0) {
                final boolean liked = holder.likeBox.isChecked();
                String url = "http://203.0.113.10:3000/v1/likeTalk";
                if (liked) {
                    holder.likeDiscussionView.setText("Liked");
                } else {
                    url = "http://203.0.113.10:3000/v1/unlikeTalk";
                    holder.likeDiscussionView.setText("Like");
                }
                try {
                    // Posts user_id and talk_id as a JSON body to the like or the unlike endpoint
                    // chosen above.
                    JsonObjectRequest request = new JsonObjectRequest(url, new JSONObject().put("user_id", app.getUserId(TalkFragment.this.getActivity())).put("talk_id", post.optInt("talk_id"))
                            , new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response.optInt("code") == 200) {
                                int likesCount = post.optInt("like_count");
                                if (liked) {
                                    likesCount = likesCount + 1;
                                } else {
                                    likesCount = likesCount - 1;
                                }
                                try {
                                    // The same post object in recentPostsData is updated, so
                                    // scrolling away and back keeps the new count and state.
                                    post.put("like_count", likesCount);
                                    post.put("liked", liked ? 1 : 0);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                holder.likeCountView.setText(String.valueOf(likesCount) + " Likes . ");
                            }

                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On a network error both the box and its label go back to the state
                            // before the tap; the stored count was never changed.
                            holder.likeBox.setChecked(!liked);
                            holder.likeDiscussionView.setText(liked ? "Like" : "Liked");
                        }
                    });
                    RequestManager.getInstance(TalkFragment.this.getActivity()).addToRequestQueue(request);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Without a login nothing is sent and the login screen opens with request code 3.
                TalkFragment.this.startActivityForResult(new Intent(TalkFragment.this.getActivity(), LoginInfo.class), 3);
                if (TalkFragment.this.getActivity() != null) {
                    TalkFragment.this.getActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                }
            }
        }

        /**
         * Each row comes from recent_posts, inflated without attaching to the parent.
         */
        public RecentPostViewHolder inflateRecentPost(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recent_posts, parent, false);
            return new RecentPostViewHolder(view);
        }

        /**
         * Holds every view of one recent post row, including the layouts whose taps toggle likes,
         * share posts or open replies.
         */
        class RecentPostViewHolder extends RecyclerView.ViewHolder {

            AppCompatTextView userNameView, likeCountView, responseCountView, followersCountView, topicsCountView, titleView;
            AppCompatTextView subjectView, likeDiscussionView, replyDiscussionView;
            AppCompatImageView topicPosterView, userPicView;
            AppCompatCheckBox addFriendBox;
            LinearLayout likeLayout, replyLayout, shareLayout;
            CheckBox likeBox;
            RelativeLayout userProfileLayout;


            RecentPostViewHolder(View itemView) {
                super(itemView);
                userNameView = (AppCompatTextView) itemView.findViewById(R.id.user_name);
                userProfileLayout = (RelativeLayout) itemView.findViewById(R.id.user_profile);
                likeBox = (CheckBox) itemView.findViewById(R.id.like);
                addFriendBox = (AppCompatCheckBox) itemView.findViewById(R.id.add_friend);
                likeCountView = (AppCompatTextView) itemView.findViewById(R.id.like_count);
                responseCountView = (AppCompatTextView) itemView.findViewById(R.id.response_count);
                userPicView = (AppCompatImageView) itemView.findViewById(R.id.user_pic);
                topicPosterView = (AppCompatImageView) itemView.findViewById(R.id.topic_poster);
                followersCountView = (AppCompatTextView) itemView.findViewById(R.id.followers_count);
                topicsCountView = (AppCompatTextView) itemView.findViewById(R.id.topics_count);
                titleView = (AppCompatTextView) itemView.findViewById(R.id.title);
                subjectView = (AppCompatTextView) itemView.findViewById(R.id.subject);
                likeDiscussionView = (AppCompatTextView) itemView.findViewById(R.id.like_discussion);
                replyDiscussionView = (AppCompatTextView) itemView.findViewById(R.id.reply_discussion);
                likeLayout = (LinearLayout) itemView.findViewById(R.id.like_layout);
                replyLayout = (LinearLayout) itemView.findViewById(R.id.reply_layout);
                shareLayout = (LinearLayout) itemView.findViewById(R.id.share_layout);

            }
        }
    }

    // load data when the fragment becomes visible
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time the fragment becomes visible it loads if no response has arrived yet; a null
        // activity means it is not attached, so nothing is requested.
        if (isVisibleToUser) {
            if (!dataLoaded && getActivity() != null) {
                loadTalks();
            }
            // When the stored new flag is set it is cleared before reloading, so the forced reload
            // runs once per set flag.
            if (getActivity() != null && app.isNewFlag(getActivity())) {
                app.setNewFlag(getActivity(), false);
                loadTalks();
            }
        }
    }

    // login callback
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every login launch in this class uses request code 3; the result code is not checked,
        // and only a stored non-zero user id counts as a login.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3) {
            if (app.getUserId(getActivity()) != 0) {
                // Shows the progress view again, refreshes userId so the talks query includes the
                // new user, and reloads the whole screen.
                rootView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                userId = app.getUserId(getActivity());
                loadTalks();
            }

        }
    }
}
