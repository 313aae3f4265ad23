package app.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import util.Clock;

/**
 * Loads images by URL into image views, keeping each loaded bitmap in memory until it expires.
 */
public class UrlImageLoader {

    public interface LoadCallback {
        void onLoaded();
    }

    private final HashMap<String, Bitmap> bitmaps = new HashMap<>();
    private final HashMap<String, Long> expiries = new HashMap<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Returns the bitmap held for the url, or null. When none is held, or the one held expired
     * (expireOn is epoch millis, 0 for never), the image is fetched in the background; when it
     * arrives it is set on the view and the callback is called.
     */
    public synchronized Bitmap loadImage(final String url, final ImageView view, final long expireOn, final LoadCallback callback) {
        Bitmap held = bitmaps.get(url);
        Long expiry = expiries.get(url);
        if (held != null && (expiry == 0 || Clock.getInstance().now() < expiry)) {
            return held;
        }
        executor.execute(() -> {
            try (InputStream in = new URL(url).openStream()) {
                final Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap == null) return;
                synchronized (UrlImageLoader.this) {
                    bitmaps.put(url, bitmap);
                    expiries.put(url, expireOn);
                }
                mainHandler.post(() -> {
                    if (view != null) view.setImageBitmap(bitmap);
                    if (callback != null) callback.onLoaded();
                });
            } catch (Exception e) {
                Log.e("UrlImageLoader", "Could not load " + url, e);
            }
        });
        return held;
    }

    public static UrlImageLoader create(Context context) {
        return new UrlImageLoader();
    }

    /**
     * Where the server keeps a merchant's logo ({api_url}images/{merchant}/{logo}); "" when the
     * merchant has no logo.
     */
    public static String getLogoUrl(String merchantId, String logoId) {
        if (logoId == null || logoId.isEmpty()) {
            return "";
        }
        return AssetsPropertyReader.getInstance().getApiUrl() + "images/" + merchantId + "/" + logoId;
    }

    /**
     * The name of a logo in one of its variants: "key_variant", or the key without a variant.
     */
    public static String buildKey(String key, String variant) {
        return variant.isEmpty() ? key : key + "_" + variant;
    }
}
