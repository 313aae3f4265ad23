/*
 * Fetches one layer image on a background pool and hands it back on the main thread. There, a
 * non-null bitmap is stored in the cache and the cache is told that the layer has loaded. execute
 * queues loadImage on the pool, and loadImage posts onImageReady through a main-looper Handler,
 * which calls saveAndNotify.
 */
package app.helper;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import layer.LayerImageCache;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import request.RequestException;

public class ImageLoadTask {

    private final LayerImageSource source;
    private final LayerImageCache cache;
    private String layerUrl = "";
    private String layerId = "";
    private String cacheName = "";
    private String style = "";
    private String format = "";
    /**
     * No core threads and a queue with no limit, so the pool never goes past one thread and that
     * thread ends when it is idle.
     */
    private final Executor executor = new ThreadPoolExecutor(0, 4, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());

    public ImageLoadTask(LayerImageSource source, LayerImageCache cache, String layerUrl, String layerId, String cacheName, String style, String format)
    {
        this.source = source;
        this.cache = cache;
        this.layerUrl = layerUrl;
        this.layerId = layerId;
        this.cacheName = cacheName;
        this.style = style;
        this.format = format;
    }

    private void onImageReady(Bitmap result) {
        saveAndNotify(result);
    }

    protected void loadImage() {
        Bitmap result = null;
        try {
            result = source.fetchImage(
                    this.layerUrl,
                    this.layerId,
                    this.cacheName,
                    this.style,
                    this.format);
        } catch (RequestException e) {
            e.printStackTrace();
        }
        // If the fetch threw, result stays null, and saveAndNotify then neither stores nor
        // notifies.
        final Bitmap finalResult = result;
        // Posting to the main looper means the cache is only touched on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> onImageReady(finalResult));
    }

    public void execute() {
        executor.execute(this::loadImage);
    }

    protected void saveAndNotify(Bitmap result) {
        if (result != null) {
            // The image is stored before onImageLoaded runs, so the listener can already find it
            // in the cache.
            source.storeImage(cache, cacheName, result);
            cache.onImageLoaded(layerId);
        }
    }

}
