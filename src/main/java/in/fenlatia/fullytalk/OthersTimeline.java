/*
 * Profile page for another user. It reads user_id from the intent, fetches that user and fills in
 * the name, the follower count and the picture. It then places a fragment of that user's talks in
 * the container. Everything after the request hangs on its answer, so the fragment appears only
 * once the user data has arrived.
 */
package in.fenlatia.fullytalk;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;

import in.fenlatia.fullytalk.network.RequestManager;

import org.json.JSONObject;

public class OthersTimeline extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_others_timeline);

        final int userId = getIntent().getIntExtra("user_id", 0);
        JsonObjectRequest request = new JsonObjectRequest("http://203.0.113.10:3000/v1/user?user_id=" + userId, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONObject data = response.optJSONObject("data");
                ((TextView) findViewById(R.id.name)).setText(data.optString("name"));
                ((TextView) findViewById(R.id.followers_count)).setText(data.optString("follow_count") + " FOLLOWERS");
                String profilePic = data.optString("profile_pic");
                // A JSON null arrives as the text null, and then the view keeps whatever picture
                // the layout set.
                if (!profilePic.equals("null")) {
                    RequestManager.getInstance(getApplicationContext()).getImageLoader().get(profilePic,
                            ImageLoader.getImageListener((ImageView) findViewById(R.id.profile_pic), R.drawable.user, R.drawable.user));
                }
                // commitAllowingStateLoss lets the answer land even after the activity has saved
                // its state, where a plain commit would throw.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, UserTalksFragment.newInstance(userId, data.optString("name"), data.optString("created_at")))
                        .commitAllowingStateLoss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
        RequestManager.getInstance(getApplicationContext()).addToRequestQueue(request);
    }
}
