package in.fenlatia.fullytalk;

import android.support.v7.app.AppCompatActivity;

public class LoginInfo extends AppCompatActivity {
}
