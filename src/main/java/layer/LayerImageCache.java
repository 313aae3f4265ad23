package layer;

import android.graphics.Bitmap;

/**
 * Holder of a map layer's images: gets each image stored under its cache name, then is told which
 * layer it belongs to.
 */
public interface LayerImageCache {

    void put(String name, Bitmap image);

    void onImageLoaded(String layerId);
}
