/*
 * Shows the forgot-password screen from its layout; no input is read or sent here.
 */
package in.fenlatia.fullytalk;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class ForgotPassword extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

    }
}
