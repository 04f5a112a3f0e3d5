/*
 * Lets the user view and replace their profile picture: it shows the image whose URL arrives in
 * the launching intent, opens a choice dialog from the edit button, and routes the results of
 * capture, gallery pick and crop through onActivityResult. The cropped file is then scaled,
 * JPEG-compressed, Base64-encoded and posted together with the user id. Only a reply with code 200
 * reloads the image and sets an activity result carrying the new path, so the caller receives a
 * result only after a successful upload. The loading view is shown just before an upload and
 * hidden on every success, error and exception path.
 */
package in.fenlatia.fullytalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mikelau.croperino.e;
import com.mikelau.croperino.f;

import in.fenlatia.fullytalk.network.RequestManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class Profile_pic extends AppCompatActivity {

    FenlatiaApp app;
    ImageView profileImage;
    /**
     * Starts as the "profile" extra from the intent and is replaced by the server-relative path
     * from the upload reply; that path is what is returned to the caller.
     */
    String picUrl;
    /**
     * Stays 0 until an upload succeeds and then becomes 1, the code handed to setResult. Inside
     * onActivityResult, the parameter with the same name hides this field.
     */
    int resultCode=0;

    ImageLoader imageLoader;

    /**
     * Reads the cropped image, forces it to 300x300 whatever its aspect ratio, and enqueues a JSON
     * request. A read failure (IOException) or a body-building failure (JSONException) only hides
     * the loader, so nothing is sent.
     */
    private void uploadImage(Uri resultUri) {
        Bitmap bm= null;
        try {
            bm = Bitmap.createScaledBitmap(MediaStore.Images.Media.getBitmap(getContentResolver(), resultUri), 300, 300, true);
            try {
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest("http://203.0.113.10:3000/v1/uploadProfilePic", new JSONObject()
                        .put("user_id", app.getUserId(getApplicationContext()))
                        .put("image_data", encodeBitmap(bm)), new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        findViewById(R.id.loading).setVisibility(View.GONE);
                        // Any code other than 200 leaves the old picture in place and sets no
                        // result.
                        if (response.optInt("code") == 200) {
                            JSONObject data = response.optJSONObject("data");
                            picUrl = data.optString("profile_pic");
                            // The returned path is appended to the API base. The default drawable
                            // shows while loading and also if loading fails.
                            imageLoader.get("http://203.0.113.10:3000/v1/" + data.optString("profile_pic"), ImageLoader.getImageListener(profileImage, R.drawable.user, R.drawable.user));
                            resultCode=1;
                            Intent resultData = new Intent();
                            resultData.putExtra("url", picUrl);
                            // Each later successful upload overwrites this result with the newer
                            // path.
                            setResult(resultCode, resultData);
                        }
                    }
                }, new Response.ErrorListener() {


                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network or server error only hides the loader; picUrl and the result
                        // are left untouched.
                        findViewById(R.id.loading).setVisibility(View.GONE);
                    }
                });
                RequestManager.getInstance(getApplicationContext()).addToRequestQueue(jsonObjectRequest);
            } catch (JSONException e) {
                e.printStackTrace();
                findViewById(R.id.loading).setVisibility(View.GONE);
            }
        } catch (IOException e) {
            e.printStackTrace();
            findViewById(R.id.loading).setVisibility(View.GONE);
        }
    }

    /**
     * Narrows any width above 400 to 400 and keeps the aspect ratio, then JPEG-compresses at
     * quality 50 and Base64-encodes the bytes. For example, 800x600 gives 600 * (400/800) = 300,
     * so the image becomes 400x300. The 300x300 input from uploadImage passes through unchanged in
     * size.
     */
    public String encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
        Bitmap scaledBitmap;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int bounding = 400;
        // Shrink to the bounding width, keeping the aspect ratio
        if (width > bounding) {
            // The int cast truncates, so fractional heights round down.
            height = (int) (height * ((float) bounding / bitmap.getWidth()));
            width = bounding;
        }

        scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);

        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayBitmapStream);
        byte[] byte_arr = byteArrayBitmapStream.toByteArray();

        return Base64.encodeToString(byte_arr, Base64.DEFAULT);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results move the flow forward; a cancelled step is dropped without
        // feedback, and any other request code is ignored.
        switch (requestCode) {              //Image capture handler
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    com.mikelau.croperino.d.a(f.a(),Profile_pic.this,true,1,1,0,0);
                }
                break;
            case 2:                         //Gallery pick handler
                if (resultCode == Activity.RESULT_OK) {
                    f.a(data, Profile_pic.this);
                    com.mikelau.croperino.d.a(f.a(),Profile_pic.this,true,1,1,0,0);
                }
                break;
            case 3:                         //Cropper handler
                if (resultCode == Activity.RESULT_OK) {
                    // The loader is shown before uploadImage, which hides it on every path it
                    // takes.
                    Uri resultUri = Uri.fromFile(f.a());
                    findViewById(R.id.loading).setVisibility(View.VISIBLE);
                    uploadImage(resultUri);
                }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_pic);

        Intent intent = getIntent();
        app = new FenlatiaApp();
        profileImage=(ImageView) findViewById(R.id.profile_pic);
        imageLoader = RequestManager.getInstance(getApplicationContext()).getImageLoader();


        // picUrl stays null if the launching intent has no "profile" extra.
        picUrl=intent.getStringExtra("profile");
        imageLoader.get(intent.getStringExtra("profile"), ImageLoader.getImageListener(profileImage, R.drawable.user, R.drawable.user));

        findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                e pc = new e("IMG_" + System.currentTimeMillis() + ".jpg", "/PhotoCrop/Pictures", "/sdcard/PhotoCrop/Pictures");
                f.a(Profile_pic.this);
                f.a((Context) Profile_pic.this);

                AlertDialog.Builder builder = new AlertDialog.Builder(Profile_pic.this);
                // Items are handled by index: 0 and 1 start flows whose outcomes come back through
                // onActivityResult, and 2 just cancels the dialog. Any exception is printed, so a
                // failing choice does not crash the activity.
                builder.setItems(new String[]{ 'C' + "a" + 'm' + "e" + 'r' + "a", 'G' + "al" + "l" + "ery",'C' + "a" + 'n' + "c" + "el"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if(which==0){
                                com.mikelau.croperino.d.a(Profile_pic.this);
                            }else if(which==1){
                                com.mikelau.croperino.d.b(Profile_pic.this);
                            }else if(which==2){
                                dialog.cancel();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.setCancelable(false);
                // A tap outside the dialog dismisses it without any choice being made.
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();
            }
        });

    }

}
