/*
 * Own profile page that loads the signed-in user, shows the name and picture, and puts the user's
 * talks fragment in the container. Tapping the picture opens Profile_pic with the current picture
 * URL under request code 1. When that returns result code 1 with a new relative url, the picture
 * reloads, and the name and full URL become this activity's result. The name and picUrl fields
 * carry data from the load answer over to that later result.
 */
package in.fenlatia.fullytalk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;

import in.fenlatia.fullytalk.network.RequestManager;

import org.json.JSONObject;

public class Timeline extends AppCompatActivity {

    FenlatiaApp app;

    ImageView profileImage;

    TextView nameText;

    /**
     * Filled by the load answer; until it arrives, the picture screen opens with a null URL.
     */
    String name, picUrl;

    ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timeline);

        app = new FenlatiaApp();
        profileImage = (ImageView) findViewById(R.id.profile_pic);
        nameText = (TextView) findViewById(R.id.name);
        // One shared loader, so the first load and the result handler use the same image cache.
        imageLoader = RequestManager.getInstance(getApplicationContext()).getImageLoader();

        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Timeline.this, Profile_pic.class).putExtra("profile", picUrl), 1);
            }
        });

        loadUser();
    }

    private void loadUser() {
        JsonObjectRequest request = new JsonObjectRequest("http://203.0.113.10:3000/v1/user?user_id=" + app.getUserId(getApplicationContext()), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONObject data = response.optJSONObject("data");
                name = data.optString("name");
                nameText.setText(name);
                picUrl = data.optString("profile_pic");
                // A JSON null comes back as the text null and leaves the layout's picture in
                // place.
                if (!picUrl.equals("null")) {
                    imageLoader.get(picUrl, ImageLoader.getImageListener(profileImage, R.drawable.user, R.drawable.user));
                }
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, MyTalksFragment.newInstance(app, data.optString("created_at")))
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both codes must be 1; a cancel or any other result leaves the picture and this
        // activity's result unchanged.
        if (requestCode == 1 && resultCode == 1) {
            // The returned picture path is relative to the API base
            picUrl = "http://203.0.113.10:3000/v1/" + data.getStringExtra("url");
            imageLoader.get(picUrl, ImageLoader.getImageListener(profileImage, R.drawable.user, R.drawable.user));
            // The name comes from the last load, so it is null if the load has not yet answered.
            setResult(1, new Intent().putExtra("name", name).putExtra("url", picUrl));
        }
    }
}
