/*
 * Shows another user's discussions, given that user's id, name and account date through
 * newInstance. onCreateView copies all three from the arguments into static fields, writes the
 * "Since ..." header and calls loadTalks, whose Volley reply fills UserTalksAdapter with the JSON
 * "data" array, each row labelled with the user's name. Taps open the profile or the discussion
 * directly, with no check of the signed-in user. Because the fields are static, every instance
 * reads the values that the latest newInstance or onCreateView wrote, and dataLoaded lets
 * setUserVisibleHint request again after a failed load.
 */
package in.fenlatia.fullytalk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import in.fenlatia.fullytalk.network.ImageListenerFactory;
import in.fenlatia.fullytalk.network.RequestManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserTalksFragment extends Fragment {

    /**
     * Static and shared by all instances; loadTalks and its success callback read these, so they
     * hold whatever the latest newInstance or onCreateView set.
     */
    static int userId;
    static String userName;
    static String createdAt;

    RecyclerView recyclerView;
    RecyclerView.Adapter adapter;
    boolean dataLoaded = false;

    /**
     * userId goes into the Bundle as an int and is read back with getInt in onCreateView, with
     * userName and createdAt as strings.
     */
    public static UserTalksFragment newInstance(int userId, String userName, String createdAt) {
        UserTalksFragment.userId = userId;
        UserTalksFragment.userName = userName;
        UserTalksFragment.createdAt = createdAt;
        UserTalksFragment talksFragment = new UserTalksFragment();
        // the arguments stay with this fragment, also when the system restores it without newInstance
        Bundle args = new Bundle();
        args.putInt("user_id", userId);
        args.putString("user_name", userName);
        args.putString("created_at", createdAt);
        talksFragment.setArguments(args);
        return talksFragment;
    }

    /**
     * Appends the displayed user's id as the user_id parameter, e.g. userId 42 gives
     * "?user_id=42"; the listeners below handle the reply.
     */
    private void loadTalks() {
        try {
            final JsonObjectRequest jsonRequest = new JsonObjectRequest("http://203.0.113.10:3000/v1/mytalks"+"?user_id="+userId,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            JSONArray data = response.optJSONArray("data");
                            // The row label is the user's name, so with userName "Asha" a
                            // record_type 1 row reads "Asha created this discussion".
                            adapter = new UserTalksAdapter(data, getActivity(), userName);
                            recyclerView.setAdapter(adapter);
                            ((View) recyclerView.getParent()).findViewById(R.id.progress).setVisibility(View.GONE);
                            // Becomes true only on success, so setUserVisibleHint can request
                            // again after an error.
                            dataLoaded = true;
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    volleyError.printStackTrace();
                    ((View) recyclerView.getParent()).findViewById(R.id.progress).setVisibility(View.GONE);
                }
            });
            RequestManager.getInstance(getActivity()).addToRequestQueue(jsonRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_talks, container, false);
        // this fragment's own user, whatever newInstance was last given
        userId = getArguments().getInt("user_id");
        userName = getArguments().getString("user_name");
        createdAt = getArguments().getString("created_at");
        recyclerView = (RecyclerView)rootView.findViewById(R.id.talks);
        // Turned off so the list does not scroll on its own inside an enclosing scrolling parent.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        TextView dateText = (TextView)rootView.findViewById(R.id.date);
        DateFormat dateFormat = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
        // Seconds become milliseconds, e.g. "1500000000" gives 1500000000000 ms, shown by "MMM
        // yyyy" as month and year.
        Date date = new Date(Long.parseLong(createdAt) * 1000);
        dateText.setText("Since "+dateFormat.format(date));
        // Starts the request at once; setUserVisibleHint may start another if none has succeeded
        // when the page is shown.
        loadTalks();
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When the page becomes visible and no load has succeeded, try again, but only once
        // attached, since loadTalks needs the activity.
        if (isVisibleToUser && !dataLoaded) {
            if (getActivity() != null)
                loadTalks();
        }
    }

    /**
     * Adapter over the raw JSONArray: the item count is its length, each position maps to one JSON
     * object, and every row has the same type.
     */
    private class UserTalksAdapter extends RecyclerView.Adapter{

        JSONArray talks;
        Activity activity;
        String displayName;

        UserTalksAdapter(JSONArray jsonArray, Activity activity, String displayName){
            this.talks = jsonArray;
            this.activity = activity;
            this.displayName = displayName;
        }
        @Override
        public int getItemCount() {
            return talks.length();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindTalk((UserTalkViewHolder)holder, position);
        }

        public void bindTalk(UserTalkViewHolder holder, int position){
            // Final so the click listeners below keep this entry; rebinding a recycled holder sets
            // new listeners with the new entry.
            final JSONObject talk = talks.optJSONObject(position);
            // record_type 1 reads "created", 2 reads "replied"; any other value leaves messageText
            // as the recycled row had it.
            if (talk.optInt("record_type") == 1){
                holder.messageText.setText(displayName+" created this discussion");
            }
            else if (talk.optInt("record_type") == 2){
                holder.messageText.setText(displayName+" replied to this discussion");
            }
            holder.nameText.setText(talk.optString("name"));
            holder.titleText.setText(talk.optString("subject"));
            holder.subjectText.setText(talk.optString("secondary_subject"));

            // No login check: the profile area opens OthersTimeline with the talk's user_id, and
            // poster, subject and title open DiscussionArea with talk_id as d_id.
            holder.userProfileLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), OthersTimeline.class).putExtra("user_id", talk.optInt("user_id")));
                }
            });

            holder.topicPosterView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), DiscussionArea.class)
                            .putExtra("d_id", talk.optInt("talk_id")));
                }
            });

            holder.subjectText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), DiscussionArea.class)
                            .putExtra("d_id", talk.optInt("talk_id")));
                }
            });

            holder.titleText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), DiscussionArea.class)
                            .putExtra("d_id", talk.optInt("talk_id")));
                }
            });

            String profilePic = talk.optString("profile_pic");
            ImageLoader imageLoader = RequestManager.getInstance(activity).getImageLoader();
            // optString turns a JSON null into the text "null", so that string is tested to fall
            // back to the user drawable, also used as placeholder and error image.
            if (profilePic != null && !profilePic.equals("null"))
                imageLoader.get(profilePic,
                        ImageLoader.getImageListener(holder.userPicView,
                                R.drawable.user, R.drawable.user));
            else
                holder.userPicView.setImageResource(R.drawable.user);

            // With an image the subject is kept to one line; without one the poster is hidden and
            // the subject may wrap. Both branches set both properties so recycled rows start
            // fresh.
            if ((talk.optString("talk_image") != null) && (!talk.optString("talk_image").equals("null"))) {
                // A recycled holder may have had the poster hidden
                holder.topicPosterView.setVisibility(View.VISIBLE);
                holder.subjectText.setSingleLine(true);
                imageLoader.get(talk.optString("talk_image"), ImageListenerFactory
                        .createImageListener(holder.topicPosterView, R.drawable.crowd, R.drawable.crowd));
            }
            else
            {
                holder.topicPosterView.setVisibility(View.GONE);
                holder.subjectText.setSingleLine(false);
            }
        }

        /**
         * viewType is not used; every row is inflated from my_talks_layout without attaching it to
         * the parent.
         */
        public UserTalkViewHolder inflateViewHolder (ViewGroup parent,
                                                           int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.my_talks_layout, parent, false);
            return new UserTalkViewHolder(view);
        }

        /**
         * Looks up each child view once when the row is created, so binding does not search the
         * view tree again.
         */
        class UserTalkViewHolder extends RecyclerView.ViewHolder {
            TextView messageText;
            RelativeLayout userProfileLayout;
            AppCompatTextView nameText;
            AppCompatImageView userPicView;
            AppCompatImageView topicPosterView;
            AppCompatTextView titleText;
            AppCompatTextView subjectText;

            UserTalkViewHolder(View itemView) {
                super(itemView);
                messageText = (TextView)itemView.findViewById(R.id.title_message);
                userProfileLayout = (RelativeLayout)itemView.findViewById(R.id.user_profile);
                nameText = (AppCompatTextView )itemView.findViewById(R.id.user_name);
                userPicView = (AppCompatImageView)itemView.findViewById(R.id.user_pic);
                topicPosterView = (AppCompatImageView)itemView.findViewById(R.id.topic_poster);
                titleText = (AppCompatTextView)itemView.findViewById(R.id.title);
                subjectText = (AppCompatTextView)itemView.findViewById(R.id.subject);
            }
        }
    }
}
