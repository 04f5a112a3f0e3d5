/*
 * Wraps Volley's stock image listener, which shows the default image while loading and the error
 * image when the load fails.
 */
package in.fenlatia.fullytalk.network;

import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;

public class ImageListenerFactory {

    public static ImageLoader.ImageListener createImageListener(ImageView view, int defaultImageResId, int errorImageResId) {
        return ImageLoader.getImageListener(view, defaultImageResId, errorImageResId);
    }
}
