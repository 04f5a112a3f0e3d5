/*
 * This entry screen decides where to go once it starts. With a network and a stored user id of 0,
 * it opens Home after a three-second pause. With any other id, it first fetches that user's record
 * and saves it, then opens Home. With no network, or if the fetch fails, it shows the network
 * error view. The reload button repeats the same decision without the pause. Every path that
 * leaves the screen also finishes this activity.
 */
package in.fenlatia.fullytalk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import in.fenlatia.fullytalk.network.NetworkUtils;
import in.fenlatia.fullytalk.network.RequestManager;

import org.json.JSONObject;

public class Splash extends AppCompatActivity {

    private FenlatiaApp app;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        app=new FenlatiaApp();

        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {

            // An id of 0 skips the user fetch entirely.
            if (app.getUserId(getApplicationContext())==0)
            {

                // The 3000 ms wait runs on its own thread so the UI thread is not blocked. An
                // interrupt only cuts the wait short before Home opens.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {

                            e.printStackTrace();
                        }
                        startActivity(new Intent(Splash.this, Home.class));
                        Splash.this.finish();
                    }
                });


                thread.start();
            }else {
                fetchUser();
            }
        }else{
            findViewById(R.id.network_error).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.reload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The error view is hidden first, so it comes back only if the network check fails
                // again or fetchUser's error listener shows it.
                findViewById(R.id.network_error).setVisibility(View.GONE);
                if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {

                    if (app.getUserId(getApplicationContext())==0)
                    {
                        startActivity(new Intent(Splash.this, Home.class));
                        Splash.this.finish();
                    }else
                    {
                        fetchUser();
                    }
                }else{
                    findViewById(R.id.network_error).setVisibility(View.VISIBLE);
                }}
        });
    }

    /**
     * Requests the user by id as a query parameter. The reply's "data" object is saved before Home
     * starts, so the saved user is in place when Home opens; a missing "data" gives null to
     * saveUser. If the request fails, this screen stays on the error view until reload is pressed.
     */
    private void fetchUser(){
        try {
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("http://203.0.113.10:3000/v1/user?user_id=" + app.getUserId(getApplicationContext()),
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            JSONObject data = response.optJSONObject("data");
                            app.saveUser(data,getApplicationContext());
                            startActivity(new Intent(Splash.this,Home.class));
                            Splash.this.finish();
                        }
                    }, new Response.ErrorListener() {


                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    findViewById(R.id.network_error).setVisibility(View.VISIBLE);
                }
            });
            RequestManager.getInstance(getApplicationContext()).addToRequestQueue(jsonObjectRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
