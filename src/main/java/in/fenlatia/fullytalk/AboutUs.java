/*
 * Shows the static about screen by inflating its layout; the activity holds no state and has no
 * other behaviour.
 */
package in.fenlatia.fullytalk;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class AboutUs extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
    }
}
