/*
 * Process-wide holder of one Volley request queue and an image loader built on it. It is created
 * by the first getInstance call and reused by every screen. Every request passes through a URL
 * rewriter that can send calls for the fixed API host to another server.
 */
package in.fenlatia.fullytalk.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class RequestManager {

    private static final String API_HOST = "http://203.0.113.10:3000";

    private static RequestManager instance;

    private RequestQueue requestQueue;

    private ImageLoader imageLoader;

    private RequestManager(Context context) {
        // server.url, when set, points the app's fixed API host at another server
        requestQueue = Volley.newRequestQueue(context.getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String originalUrl) {
                String serverUrl = System.getProperty("server.url");
                // Only URLs that begin with the host are rewritten, and the path is kept; image
                // URLs on other hosts pass through unchanged.
                if (serverUrl != null && originalUrl.startsWith(API_HOST)) {
                    return serverUrl + originalUrl.substring(API_HOST.length());
                }
                return originalUrl;
            }
        }));
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // sizeOf is not overridden, so this LruCache counts entries and holds up to 50
            // bitmaps, whatever their size.
            private final LruCache<String, Bitmap> cache = new LruCache<>(50);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    public static synchronized RequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new RequestManager(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
