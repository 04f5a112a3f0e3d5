// Stand-in for the image picker and cropper that Profile_pic calls: starts the camera (request 1),
// the gallery (request 2) and the crop (request 3).
package com.mikelau.croperino;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class d {

    public static void a(Activity activity) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f.a()));
        activity.startActivityForResult(intent, 1);
    }

    public static void b(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).setType("image/*");
        activity.startActivityForResult(intent, 2);
    }

    public static void a(File file, Activity activity, boolean fromCamera, int aspectX, int aspectY, int color, int background) {
        Intent intent = new Intent(activity, CropActivity.class).putExtra("path", file.getPath())
                .putExtra("aspectX", aspectX).putExtra("aspectY", aspectY);
        activity.startActivityForResult(intent, 3);
    }
}
