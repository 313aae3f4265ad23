/*
 * Checks ImageLoadTask end to end against a local HTTP server that serves a small PNG and records
 * the query string it was asked with. The LayerImageCache subclass captures both callbacks, so the
 * test can assert that the bitmap is stored under the cache key and that the layer id is reported.
 * The wait loop pumps the main looper until the load notification arrives, and afterwards no new
 * pool thread may still be running.
 */
package app.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import layer.LayerImageCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageLoadTaskTest {

    @Test
    public void legendIsStoredThenLayerNotified() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x3 bitmap, so the decoded width can be told apart from the height.
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Map<String, String> query = new HashMap<>();
        // Port 0 lets the system pick a free port, which is read back later from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/wms", exchange -> {
            query.put("q", exchange.getRequestURI().getQuery());
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        Map<String, Bitmap> stored = new HashMap<>();
        StringBuilder loaded = new StringBuilder();
        LayerImageCache cache = new LayerImageCache() {
            @Override public void put(String name, Bitmap image) { stored.put(name, image); }
            @Override public void onImageLoaded(String layerId) { loaded.append(layerId); }
        };
        // Snapshot of the threads that exist before the task, so only threads it starts are
        // checked afterwards.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        try {
            new ImageLoadTask(new LayerImageSource(), cache,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/wms",
                    "stops", "stops-cache", "default", "image/png").execute();
            // Up to 500 rounds of 10 ms, about five seconds; each round idles the main looper so
            // that callbacks posted there from the worker thread run.
            for (int i = 0; i < 500 && loaded.length() == 0; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            server.stop(0);
        }
        assertEquals("stops", loaded.toString());
        NetworkTaskTest.assertPoolThreadsEnd(before);
        assertNotNull(stored.get("stops-cache"));
        assertEquals(4, stored.get("stops-cache").getWidth());
        // The expected WMS GetLegendGraphic query is built from the layer, style and format
        // arguments; the cache key is not part of it.
        assertEquals("SERVICE=WMS&REQUEST=GetLegendGraphic&VERSION=1.1.1&LAYER=stops&STYLE=default&FORMAT=image/png",
                query.get("q"));
    }
}
