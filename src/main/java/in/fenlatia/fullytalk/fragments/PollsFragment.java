/*
 * Shows polls fetched from the server as two-column coloured cards; a signed-in user taps an
 * option to vote and, once voted, sees a count beside each option. loadPolls fetches the list for
 * the current user id and swaps in a fresh PollsAdapter on every reply. It runs each time the page
 * becomes visible, on pull-to-refresh, on retry, and when login returns with request code 3. A
 * successful vote in submitVote calls loadPolls again, so the new counts come from the server
 * rather than being patched into the cards.
 */
package in.fenlatia.fullytalk.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import in.fenlatia.fullytalk.DiscussionLikedUsers;
import in.fenlatia.fullytalk.FenlatiaApp;
import in.fenlatia.fullytalk.LoginInfo;
import in.fenlatia.fullytalk.R;
import in.fenlatia.fullytalk.network.NetworkUtils;
import in.fenlatia.fullytalk.network.RequestManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PollsFragment extends Fragment {

    FenlatiaApp app;

    View rootView;

    RecyclerView pollsList;

    SwipeRefreshLayout refreshLayout;

    boolean dataLoaded = false;
    JSONArray polls = new JSONArray();

    public static PollsFragment newInstance() {
        return new PollsFragment();
    }

    private void loadPolls() {

        // The user id goes in the query, and each poll record that comes back carries the voted
        // flag that bindPoll reads; with no sign-in the id sent is 0.
        JsonObjectRequest request = new JsonObjectRequest("http://203.0.113.10:3000/v1/polls?user_id=" + app.getUserId(getActivity()), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // Both reply paths stop the pull-to-refresh spinner, since a refresh started by
                // the gesture ends only when its request does.
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }

                dataLoaded = true;

                JSONArray pollsArray = response.optJSONArray("data");

                // A new adapter per reply rebinds every card, which is how a vote's new counts and
                // voted flag reach the screen.
                PollsAdapter pollsAdapter = new PollsAdapter(pollsArray, getActivity());

                polls = pollsArray;
                pollsList.setAdapter(pollsAdapter);

                rootView.findViewById(R.id.progress).setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                rootView.findViewById(R.id.progress).setVisibility(View.GONE);
                rootView.findViewById(R.id.network_error).setVisibility(View.VISIBLE);
            }
        });

        RequestManager.getInstance(getActivity()).addToRequestQueue(request);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_polls, container, false);

        app = new FenlatiaApp();

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);
        // Places the spinner's resting position 100 pixels down, with scaling on.
        refreshLayout.setProgressViewEndTarget(true, 100);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadPolls();
            }
        });

        pollsList = (RecyclerView) rootView.findViewById(R.id.polls);
        pollsList.setNestedScrollingEnabled(false);
        // Two cards per row.
        pollsList.setLayoutManager(new GridLayoutManager(getActivity(), 2));

        rootView.findViewById(R.id.reload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null && NetworkUtils.isNetworkAvailable(getActivity())) {
                    rootView.findViewById(R.id.network_error).setVisibility(View.GONE);
                    loadPolls();
                } else {
                    rootView.findViewById(R.id.network_error).setVisibility(View.VISIBLE);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 3 returns from a login started by a tap on a card; once a user id is stored, the
        // list is fetched again so the cards rebind with the new id.
        if(requestCode == 3){

            if(app.getUserId(getActivity()) != 0){

                rootView.findViewById(R.id.progress).setVisibility(View.VISIBLE);

                loadPolls();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Polls are fetched again every time the page becomes visible; the activity check skips
        // calls made while the fragment isn't attached.
        if (isVisibleToUser) {
            if (getActivity() != null) {
                loadPolls();
            }
        }
    }

    /**
     * Binds each poll record to a card built in code: question, vote total, background colour and
     * one text view per option.
     */
    public class PollsAdapter extends RecyclerView.Adapter {

        JSONArray polls;

        Activity activity;

        FenlatiaApp app;

        PollsAdapter(JSONArray polls, Activity activity) {
            this.polls = polls;
            this.activity = activity;

            app = new FenlatiaApp();
        }

        @Override
        public int getItemCount() {
            return polls.length();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createPollHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindPoll((PollHolder) holder, position);
        }

        /**
         * Posts user_id, poll_id and the chosen option text as a JSON body. Only a reply whose
         * code field is 200 counts as success and reloads the list; any other code gives no
         * message. A JSONException while building the body is logged and no request is sent.
         */
        private void submitVote(JSONObject poll, String vote) {

            try {
                JSONObject jsonObject = new JSONObject()
                        .put("user_id", app.getUserId(getActivity()))
                        .put("poll_id", poll.optInt("poll_id"))
                        .put("poll_value", vote);

                JsonObjectRequest request = new JsonObjectRequest("http://203.0.113.10:3000/v1/poll", jsonObject, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // the user may have left the page
                        if (getActivity() == null) {
                            return;
                        }
                        if (response.optInt("code") == 200) {
                            loadPolls();

                            Toast.makeText(getActivity(), "Your vote has been added.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "Your vote could not be added.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                RequestManager.getInstance(getActivity()).addToRequestQueue(request);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public void bindPoll(PollHolder holder, int position) {
            final JSONObject poll = polls.optJSONObject(position);

            holder.questionText.setText(poll.optString("poll_question"));
            holder.votesText.setText(poll.optString("vote_count"));

            // poll_color must be a colour string that Color.parseColor accepts, such as a hash
            // followed by hex digits, or binding throws.
            holder.cardView.setCardBackgroundColor(Color.parseColor(poll.optString("poll_color")));

            final JSONArray arrOptions = poll.optJSONArray("poll_choices");

            JSONArray votes = poll.optJSONArray("votes_count");

            // The id is read once per bind and captured by the listeners, so a card keeps the
            // sign-in state it had when bound until the list reloads.
            final int userId = app.getUserId(getActivity());

            // A signed-out tap on the total opens login for code 3; a signed-in tap opens the
            // voters list, with the poll id sent under the user_id key and status set to poll.
            holder.votesText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(userId == 0) {
                        PollsFragment.this.startActivityForResult(new Intent(getActivity(), LoginInfo.class), 3);
                        if (getActivity() != null) {
                            getActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        }
                    }else {
                        PollsFragment.this.startActivity(new Intent(getActivity(), DiscussionLikedUsers.class).putExtra("user_id", poll.optInt("poll_id")).putExtra("status", "poll"));
                    }
                }
            });

            // a recycled holder still shows the options of its last poll
            holder.optionsLayout.removeAllViews();
            for (int i = 0; i < arrOptions.length(); i++) {

                String pollOption;

                // Vote counts are shown only after the signed-in user has voted
                if(votes!=null && poll.optInt("voted")!=0 && userId != 0) {
                    int vote_count = 0;

                    // Finds this option's count by matching poll_choice against the option text
                    // regardless of case; the last match wins and no match leaves 0. For options
                    // Yes and No with votes [{poll_choice: yes, count: 4}], the card shows Yes [4]
                    // and No [0].
                    for (int v = 0; v < votes.length(); v++) {
                        JSONObject vote = votes.optJSONObject(v);

                        if(vote.optString("poll_choice").equalsIgnoreCase(arrOptions.optString(i))) {
                            vote_count = vote.optInt("count");
                        }
                    }

                    pollOption = arrOptions.optString(i) + " [" + vote_count + "]";
                }else {
                    pollOption = arrOptions.optString(i);
                }

                TextView optionsText = new TextView(getActivity());
                // The option is wrapped in bold tags and parsed as HTML, so any markup inside the
                // option text renders as well.
                optionsText.setText(SpannableStringBuilder.valueOf(Html.fromHtml("<b>" + pollOption + "</b>")));
                optionsText.setTextColor(Color.parseColor("#ffffff"));
                // setTextSize with a bare number uses scaled pixels, while the top padding of 20
                // is in raw pixels.
                optionsText.setTextSize(16);
                optionsText.setPadding(0, 20, 0, 0);

                // A copy of the loop index for the click listener, since an anonymous class can
                // capture only effectively final locals.
                final int index = i;

                optionsText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(userId == 0) {
                            PollsFragment.this.startActivityForResult(new Intent(getActivity(), LoginInfo.class), 3);
                            if (getActivity() != null) {
                                getActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                            }
                        }else {
                            // The voted flag comes from the last fetch, so a repeat vote is
                            // refused here only after the list has reloaded with the updated flag.
                            if (poll.optInt("voted") == 0) {
                                submitVote(poll, arrOptions.optString(index));
                            } else {
                                Toast.makeText(getActivity(), "You have already voted.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });

                holder.optionsLayout.addView(optionsText);
            }
        }

        public PollHolder createPollHolder(ViewGroup parent, int viewType) {

            // Inflates with the parent's context, so the card takes the theme of the list that
            // holds it.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.poll_cards, parent, false);

            return new PollHolder(view);
        }

        /**
         * Keeps the card's question, total, background and option container views, looked up once
         * per inflated card.
         */
        class PollHolder extends RecyclerView.ViewHolder {

            TextView questionText, votesText;
            CardView cardView;
            LinearLayout optionsLayout;

            PollHolder(View itemView) {
                super(itemView);

                questionText = (TextView) itemView.findViewById(R.id.question);
                votesText = (TextView) itemView.findViewById(R.id.votes);
                cardView = (CardView) itemView.findViewById(R.id.poll_card);
                optionsLayout = (LinearLayout) itemView.findViewById(R.id.options);
            }
        }
    }
}
