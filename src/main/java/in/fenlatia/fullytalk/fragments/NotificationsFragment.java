/*
 * Notifications tab that fetches the signed-in user's notifications each time the tab becomes
 * visible, then hands the data array to a new NotificationAdapter. The view pager reports
 * visibility through setUserVisibleHint. That call can come before the view exists or while no
 * activity is attached, so loading waits for a root view, an attached activity and a nonzero user
 * id.
 */
package in.fenlatia.fullytalk.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import in.fenlatia.fullytalk.FenlatiaApp;
import in.fenlatia.fullytalk.R;
import in.fenlatia.fullytalk.adapters.NotificationAdapter;
import in.fenlatia.fullytalk.network.RequestManager;

import org.json.JSONObject;

public class NotificationsFragment extends Fragment {

    FenlatiaApp app = new FenlatiaApp();

    View rootView;

    RecyclerView notificationsList;

    public static NotificationsFragment newInstance() {
        return new NotificationsFragment();
    }

    private void loadNotifications() {
        JsonObjectRequest request = new JsonObjectRequest("http://203.0.113.10:3000/v1/notifications?user_id=" + app.getUserId(getActivity()), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The answer may arrive after the fragment has left its activity; it is then
                // dropped instead of building an adapter without a context.
                if (getActivity() != null) {
                    notificationsList.setAdapter(new NotificationAdapter(response.optJSONArray("data"), getActivity()));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
        RequestManager.getInstance(getActivity()).addToRequestQueue(request);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_notifications, container, false);
        notificationsList = (RecyclerView) rootView.findViewById(R.id.notifications);
        notificationsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A user id of 0 sends no request. Each return to the tab sends a fresh request and
        // replaces the adapter.
        if (isVisibleToUser && rootView != null && getActivity() != null && app.getUserId(getActivity()) != 0) {
            loadNotifications();
        }
    }
}
