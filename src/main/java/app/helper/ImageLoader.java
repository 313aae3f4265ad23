package app.helper;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * Loads the app's images into views with Picasso. A key names one of the app's drawables (e.g.
 * "background_main"), else it is the image's URL; the policy says whether the network may be used.
 */
public class ImageLoader {
    private static Picasso picasso;

    /**
     * Makes the loader's Picasso for the app, once; loadImage makes it itself when this was not
     * called.
     */
    public static synchronized void init(Context context) {
        if (picasso == null)
            picasso = new Picasso.Builder(context.getApplicationContext()).build();
    }

    public static synchronized void loadImage(Context context, ImageView view, String key, NetworkPolicy policy) {
        init(context);
        int drawable = context.getResources().getIdentifier(key, "drawable", context.getPackageName());
        RequestCreator request = drawable != 0 ? picasso.load(drawable) : picasso.load(key);
        request.networkPolicy(policy).into(view);
    }
}
