/*
 * Sign-in screen that checks the email and password fields locally and then posts them as JSON to
 * the login endpoint. A 200 code saves the returned user data and finishes with RESULT_OK so the
 * caller can react. Any other code shows a short wrong-login toast and keeps the screen open,
 * while network errors are only logged. A separate button opens the forgot-password screen.
 */
package in.fenlatia.fullytalk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import in.fenlatia.fullytalk.network.RequestManager;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginInfo extends AppCompatActivity {

    private FenlatiaApp app;

    private EditText emailText, passwordText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_info);

        app = new FenlatiaApp();
        emailText = (EditText) findViewById(R.id.email);
        passwordText = (EditText) findViewById(R.id.password);

        findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });

        findViewById(R.id.forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginInfo.this, ForgotPassword.class));
            }
        });
    }

    private void signIn() {
        // The email is trimmed, but the password is sent exactly as typed, so spaces in it are
        // kept.
        String email = emailText.getText().toString().trim();
        String password = passwordText.getText().toString();
        // The checks stop at the first empty field, so only one error shows at a time; with both
        // fields empty, only the email is marked.
        if (email.isEmpty()) {
            emailText.setError(getString(R.string.enter_email));
            return;
        }
        if (password.isEmpty()) {
            passwordText.setError(getString(R.string.enter_password));
            return;
        }
        try {
            JsonObjectRequest request = new JsonObjectRequest("http://203.0.113.10:3000/v1/login", new JSONObject()
                    .put("email", email)
                    .put("password", password), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response.optInt("code") == 200) {
                        app.saveUser(response.optJSONObject("data"), getApplicationContext());
                        // The result is set before finish so that the starting activity receives
                        // RESULT_OK.
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        Toast.makeText(LoginInfo.this, R.string.wrong_login, Toast.LENGTH_SHORT).show();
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
}
