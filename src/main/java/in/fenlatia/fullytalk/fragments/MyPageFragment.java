/*
 * Shows the account page: a signed-out panel with a login link, or a signed-in panel with the
 * user's name and picture fetched from the server, plus share, rate, about and sign-out actions.
 * Sign-in state is read through app.getUserId, where 0 counts as signed out, and the two panels
 * are switched by visibility. Loading is driven from setUserVisibleHint as the pager brings the
 * page into view, and profileLoaded keeps it to one fetch per view. Screens started for a result
 * report back through onActivityResult, which refreshes the panels, name or picture.
 */
package in.fenlatia.fullytalk.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import in.fenlatia.fullytalk.AboutUs;
import in.fenlatia.fullytalk.FenlatiaApp;
import in.fenlatia.fullytalk.LoginInfo;
import in.fenlatia.fullytalk.Profile_pic;
import in.fenlatia.fullytalk.R;
import in.fenlatia.fullytalk.Timeline;
import in.fenlatia.fullytalk.network.NetworkUtils;
import in.fenlatia.fullytalk.network.RequestManager;

import org.json.JSONObject;

public class MyPageFragment extends Fragment {

    /**
     * Set after a profile fetch succeeds for the current view; while false, becoming visible
     * starts a new fetch.
     */
    boolean profileLoaded = false;

    FenlatiaApp app;

    View rootView;

    ImageView profilePicture;

    TextView loginButton, nameText;

    /**
     * Last known picture address, handed to the picture screen when the picture is tapped.
     */
    String profilePicUrl;

    LinearLayout afterLoginLayout, beforeLoginLayout;

    ImageLoader imageLoader;


    public static MyPageFragment newInstance() {
        return new MyPageFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_my_page, container, false);

        loginButton = (TextView) rootView.findViewById(R.id.login_signup);

        app = new FenlatiaApp();

        imageLoader = RequestManager.getInstance(getActivity()).getImageLoader();

        beforeLoginLayout = (LinearLayout) rootView.findViewById(R.id.before_login);
        afterLoginLayout = (LinearLayout) rootView.findViewById(R.id.after_login);

        nameText = (TextView) rootView.findViewById(R.id.name);

        profilePicture = (ImageView) rootView.findViewById(R.id.profile_picture);


        // Opens login for request code 1, so onActivityResult can switch panels and load the
        // profile once a user id is stored; the slide animation is applied only while the fragment
        // is attached to an activity.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getActivity(), LoginInfo.class), 1);
                if (getActivity() != null) {
                    getActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                }
            }
        });

        rootView.findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    // Signing out clears the stored preferences and then reads the user id again;
                    // only when it is 0 does the page go back to the signed-out panel and reset
                    // profileLoaded, so a later sign-in fetches afresh.
                    builder.setMessage("Are you sure?").setPositiveButton("SIGN OUT", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            app.clearPrefs(getActivity());
                            if (app.getUserId(getActivity()) == 0) {
                                profileLoaded = false;
                                beforeLoginLayout.setVisibility(View.VISIBLE);
                                afterLoginLayout.setVisibility(View.GONE);
                            }
                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).show();
                }
            }
        });

        // The timeline is started for request code 1234 and may return an edited name and picture
        // address.
        rootView.findViewById(R.id.timeline_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getActivity(), Timeline.class), 1234);
            }
        });

        // The invite and invitefriends views run identical actions, as do rateus and rate, and
        // about and aboutus, so a change to one belongs in its twin as well.
        rootView.findViewById(R.id.invite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                // The share text goes to whichever app the user picks from the chooser.
                share.putExtra(Intent.EXTRA_TEXT, "India needs a voice. Talk what's happening in your city. Make your voice.\n Download Fully Talk https://play.google.com/store/apps/details?id=in.fenlatia.fullytalk");

                startActivity(Intent.createChooser(share, "Share"));
            }
        });

        rootView.findViewById(R.id.invitefriends).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, "India needs a voice. Talk what's happening in your city. Make your voice.\n Download Fully Talk https://play.google.com/store/apps/details?id=in.fenlatia.fullytalk");

                startActivity(Intent.createChooser(share, "Share"));
            }
        });

        rootView.findViewById(R.id.rateus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // ACTION_VIEW on this address lets the system route it to a browser or store app.
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=in.fenlatia.fullytalk"));
                startActivity(intent);
            }
        });

        rootView.findViewById(R.id.rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=in.fenlatia.fullytalk"));
                startActivity(intent);
            }
        });

        rootView.findViewById(R.id.about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), AboutUs.class));
            }
        });

        rootView.findViewById(R.id.aboutus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), AboutUs.class));
            }
        });

        // The retry control fetches again only when the network is reachable; otherwise it keeps
        // the error panel showing.
        rootView.findViewById(R.id.reload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null && NetworkUtils.isNetworkAvailable(getActivity())) {
                    rootView.findViewById(R.id.network_error).setVisibility(View.GONE);
                    loadProfile();
                } else {
                    rootView.findViewById(R.id.network_error).setVisibility(View.VISIBLE);
                }
            }
        });

        // A new view shows no profile yet; the pager may have made this page current before it existed
        profileLoaded = false;
        // Passing the current hint through the override loads the profile now if the page is
        // already the visible one.
        setUserVisibleHint(getUserVisibleHint());
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the login screen: with a stored user id, the signed-in panel and
        // spinner show until loadProfile finishes.
        if (requestCode == 1) {
            if (app.getUserId(getActivity()) != 0) {

                rootView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                afterLoginLayout.setVisibility(View.VISIBLE);
                beforeLoginLayout.setVisibility(View.GONE);

                loadProfile();
            }
        } else if (requestCode == 7) {

            // Code 7 only checks for a signed-out user and swaps back to the login panel.
            if (app.getUserId(getActivity()) == 0) {
                beforeLoginLayout.setVisibility(View.VISIBLE);
                afterLoginLayout.setVisibility(View.GONE);
            }

        } else if (requestCode == 1243) {

            // Result code 1 means a new picture was chosen; any other result leaves the picture as
            // it is.
            if (resultCode == 1) {
                // The returned picture path is relative to the API base
                profilePicUrl = "http://203.0.113.10:3000/v1/" + data.getStringExtra("url");

                imageLoader.get(profilePicUrl, ImageLoader.getImageListener(profilePicture, R.drawable.user, R.drawable.user));
            }

        } else if (requestCode == 1234) {

            // Result 1 from the timeline carries the new name and a full picture address, used as
            // returned without the API prefix.
            if (resultCode == 1) {
                nameText.setText(data.getStringExtra("name"));

                profilePicUrl = data.getStringExtra("url");

                imageLoader.get(profilePicUrl, ImageLoader.getImageListener(profilePicture, R.drawable.user, R.drawable.user));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    /**
     * Fetches the signed-in user's record by id and fills in the name and picture; does nothing
     * while the id is 0. Success hides the spinner and marks the profile loaded; a failed request
     * hides the spinner and shows the network error panel, leaving profileLoaded false so the next
     * time the page is shown it retries.
     */
    public void loadProfile() {
        if (app.getUserId(getActivity()) != 0) {
            afterLoginLayout.setVisibility(View.VISIBLE);
            beforeLoginLayout.setVisibility(View.GONE);

            try {
                JsonObjectRequest profileRequest = new JsonObjectRequest("http://203.0.113.10:3000/v1/user?user_id=" + app.getUserId(getActivity()), new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The reply must hold a data object with name and profile_pic; a JSON null
                        // picture arrives as the text "null" and keeps the current image.
                        JSONObject data = response.optJSONObject("data");
                        nameText.setText(data.optString("name"));

                        profilePicUrl = data.optString("profile_pic");

                        if (profilePicUrl != null && !profilePicUrl.equals("null")) {
                            imageLoader.get(profilePicUrl, ImageLoader.getImageListener(profilePicture, R.drawable.user, R.drawable.user));
                        }

                        // The tap target is set only after a profile loads, so the picture screen
                        // receives the address just fetched and reports back under code 1243.
                        profilePicture.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                MyPageFragment.this.startActivityForResult(new Intent(getActivity(), Profile_pic.class).putExtra("profile", profilePicUrl), 1243);
                            }
                        });

                        profileLoaded = true;

                        rootView.findViewById(R.id.progress).setVisibility(View.GONE);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        rootView.findViewById(R.id.progress).setVisibility(View.GONE);
                        rootView.findViewById(R.id.network_error).setVisibility(View.VISIBLE);
                    }
                });

                // The request runs asynchronously on the shared queue; the try block only logs
                // anything thrown while building or queueing it.
                RequestManager.getInstance(getActivity()).addToRequestQueue(profileRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A hidden page changes nothing. A visible page shows the login panel when signed out, or, if
     * the profile isn't loaded yet, shows the spinner and fetches it when the network is
     * reachable.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // before onCreateView, which asks again
        if (rootView == null) {
            return;
        }
        if (isVisibleToUser) {
            if (app.getUserId(getActivity()) != 0) {
                if (!profileLoaded) {

                    rootView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                    afterLoginLayout.setVisibility(View.VISIBLE);
                    beforeLoginLayout.setVisibility(View.GONE);

                    if (getActivity() != null && NetworkUtils.isNetworkAvailable(getActivity())) {
                        loadProfile();
                    } else {
                        rootView.findViewById(R.id.network_error).setVisibility(View.VISIBLE);
                    }
                }
            } else {
                rootView.findViewById(R.id.progress).setVisibility(View.GONE);
                afterLoginLayout.setVisibility(View.GONE);
                beforeLoginLayout.setVisibility(View.VISIBLE);
            }
        }
    }
}
