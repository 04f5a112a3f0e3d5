/*
 * Stores the signed-in user's details and a few app flags in SharedPreferences. Each method opens
 * a preferences file by name through the Context passed in, so any instance, even one made with
 * new, sees the same values. Most values live in "fenlatia_app", while the city, the first-time
 * flag and the talk flag each have a file of their own. Because clearPrefs empties only
 * "fenlatia_app", it wipes the user id, name, picture, notification count and new flag but keeps
 * those other three. Every write uses apply, which updates the in-memory values at once and writes
 * them to disk in the background.
 */
package in.fenlatia.fullytalk;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public class FenlatiaApp extends Application {

    /**
     * Key names inside "fenlatia_app". Each value's getter and setter share one of these keys,
     * which keeps them reading and writing the same entry.
     */
    private static  String userIdKey = "user_id";
    private static  String userProfilePicKey = "user_profile_pic";
    private static  String notiCountKey = "app_noti";
    private static  String userNameKey = "user_name";
    private static String newKey = "new";
    /**
     * Returns 0 when no id has been saved; the message service treats 0 as no one signed in.
     */
    public int getUserId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("fenlatia_app",MODE_PRIVATE);
        return preferences.getInt(userIdKey,0);
    }

    /**
     * Removes every key in "fenlatia_app" but leaves the city, first-time and talk-flag files
     * untouched.
     */
    public void clearPrefs(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("fenlatia_app",MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();
    }
    public void setUserId(Context context, int userId) {
        SharedPreferences preferences = context.getSharedPreferences("fenlatia_app",MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(userIdKey,userId);
        editor.apply();
    }

    public void setNewFlag(Context context, boolean flag) {
        SharedPreferences preferences = context.getSharedPreferences("fenlatia_app",MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(newKey,flag);
        editor.apply();
    }

    /**
     * Writes to a separate "talk_flag" file under a key of the same name, so clearPrefs does not
     * reset it.
     */
    public void setTalkFlag(Context context, boolean flag) {
        SharedPreferences preferences = context.getSharedPreferences("talk_flag",MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("talk_flag",flag);
        editor.apply();
    }

    public boolean isNewFlag(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("fenlatia_app",MODE_PRIVATE);
        return preferences.getBoolean(newKey,false);
    }

    /**
     * Copies four fields from a server user object in one edit. optInt and optString store 0 or ""
     * for any field the object lacks, overwriting the earlier value.
     */
    public void saveUser(JSONObject user, Context context) {
        SharedPreferences preferences = context.getSharedPreferences("fenlatia_app",MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(userIdKey,user.optInt("user_id"));
        editor.putString(userNameKey,user.optString("name"));
        editor.putString(userProfilePicKey,user.optString("profile_pic"));
        editor.putInt(notiCountKey,user.optInt("noti_count"));
        editor.apply();
    }
    public String getProfilePic(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("fenlatia_app",MODE_PRIVATE);
        return preferences.getString(userProfilePicKey,"");
    }

    public String getUserName(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("fenlatia_app",MODE_PRIVATE);
        return preferences.getString(userNameKey,"");
    }

    public int getNotiCount(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("fenlatia_app",MODE_PRIVATE);
        return preferences.getInt(notiCountKey,0);
    }


    /**
     * Overwrites the count that saveUser last stored under the same key.
     */
    public void setNotiCount(int count, Context context) {
        SharedPreferences preferences = context.getSharedPreferences("fenlatia_app",MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(notiCountKey,count);
        editor.apply();
    }

    public String getCity(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("fenlatia_city",MODE_PRIVATE);
        return preferences.getString("city","");
    }

    public void saveCity(Context context, String city) {
        SharedPreferences preferences = context.getSharedPreferences("fenlatia_city",MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("city",city);
        editor.apply();
    }

    /**
     * Returns false until setFirstTimeDone has stored true, and true after that.
     */
    public boolean isFirstTime(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("fenlatia_firsttime",MODE_PRIVATE);
        return preferences.getBoolean("first_time",false);
    }

    public void setFirstTimeDone(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("fenlatia_firsttime",MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("first_time",true);
        editor.apply();
    }



    @Override
    public void onCreate() {
        super.onCreate();

    }
}
