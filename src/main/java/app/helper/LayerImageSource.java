/*
 * Fetches a WMS layer's legend image and turns every failure into a RequestException. fetchImage
 * adds the GetLegendGraphic query to the layer URL, runs the call synchronously on this instance's
 * own OkHttp client and decodes the body into a Bitmap. Fetching never caches anything; storeImage
 * is the separate step that puts a bitmap into a LayerImageCache under a name.
 */
package app.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

import layer.LayerImageCache;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import request.RequestException;

/**
 * Reads a layer's image (its legend) from a WMS server: GetLegendGraphic for the layer id, style
 * and image format.
 */
public class LayerImageSource {

    private final OkHttpClient client = new OkHttpClient();

    public Bitmap fetchImage(String layerUrl, String layerId, String cacheName, String style,
                             String format) throws RequestException {
        HttpUrl base = HttpUrl.parse(layerUrl);
        if (base == null) {
            throw new RequestException("Bad layer url for " + cacheName + ": " + layerUrl);
        }
        // The parameters are appended to any query the layer URL already has, so parameters
        // already in that URL stay in the request.
        HttpUrl url = base.newBuilder()
                .addQueryParameter("SERVICE", "WMS")
                .addQueryParameter("REQUEST", "GetLegendGraphic")
                .addQueryParameter("VERSION", "1.1.1")
                .addQueryParameter("LAYER", layerId)
                .addQueryParameter("STYLE", style)
                .addQueryParameter("FORMAT", format)
                .build();
        // execute() blocks until the answer arrives, so this must not run on the main thread. The
        // try-with-resources closes the response on every path, including the throws inside it.
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new RequestException("Layer " + layerId + ": HTTP " + response.code());
            }
            // decodeStream returns null for a body it cannot decode, such as an XML error document
            // sent with status 200. That is why an HTTP success alone is not enough.
            Bitmap image = BitmapFactory.decodeStream(response.body().byteStream());
            if (image == null) {
                throw new RequestException("Layer " + layerId + ": not an image");
            }
            return image;
        } catch (IOException e) {
            throw new RequestException("Layer " + layerId + ": " + e.getMessage(), e);
        }
    }

    public void storeImage(LayerImageCache cache, String name, Bitmap image) {
        cache.put(name, image);
    }
}
