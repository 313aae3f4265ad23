package app.helper;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

/**
 * Shows the app's named images (e.g. "background_main"), which the server serves at
 * {api_url}images/{name}, through Picasso and its disk cache.
 */
public class ImageLoader {
    private static Picasso picasso;

    private static synchronized Picasso picasso(Context context) {
        if (picasso == null) {
            picasso = new Picasso.Builder(context.getApplicationContext()).build();
        }
        return picasso;
    }

    /**
     * Loads the image into the view; with NetworkPolicy.OFFLINE only a copy already in the cache is
     * shown, and the view stays as it is without one.
     */
    public static void load(Context context, ImageView view, String name, NetworkPolicy policy) {
        picasso(context).load(AssetsPropertyReader.getInstance().getApiUrl() + "images/" + name)
                .networkPolicy(policy).into(view);
    }
}
