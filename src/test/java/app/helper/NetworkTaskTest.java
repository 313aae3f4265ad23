/*
 * Runs NetworkTask against a local HTTP server or a closed port and checks what its listener
 * receives: the body on success, and null on an error status or a failed connection. run starts
 * one task, pumps the main looper until a result arrives, then checks that the worker threads have
 * ended. assertPoolThreadsEnd is also called from ImageLoadTaskTest.
 */
package app.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkTaskTest {

    private static List<String> run(String url) throws InterruptedException {
        List<String> delivered = new ArrayList<>();
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        NetworkTask.initialize(RuntimeEnvironment.getApplication());
        new NetworkTask(url, delivered::add).execute();
        // A null result is still added to the list, so the loop also stops for a failed fetch.
        for (int i = 0; i < 500 && delivered.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one delivery per task is required, whether the result is a body or null.
        assertEquals(1, delivered.size());
        assertPoolThreadsEnd(before);
        return delivered;
    }

    /** A task's pool leaves no thread behind once its run is done. */
    static void assertPoolThreadsEnd(Set<Thread> before) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only threads named like default executor threads ("pool-N-thread-M") that appeared
            // after the snapshot are waited for, each for up to five seconds.
            if (!before.contains(thread) && thread.getName().startsWith("pool-")) {
                thread.join(5000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        }
    }

    /** Delivers what a server answering with this status and body gives the listener. */
    private static String fetch(int status, String text) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/page", exchange -> {
            byte[] body = text.getBytes(StandardCharsets.UTF_8);
            // The declared length is the UTF-8 byte count of the body, not its character count.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            return run("http://127.0.0.1:" + server.getAddress().getPort() + "/page").get(0);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void pageBodyIsDelivered() throws Exception {
        assertEquals("hello page", fetch(200, "hello page"));
    }

    @Test
    public void errorPageIsAFailure() throws Exception {
        assertNull(fetch(404, "no such page"));
    }

    @Test
    public void unreachableServerDeliversNull() throws Exception {
        // Binding port 0 and closing the socket at once gives a port that most likely has no
        // listener, so the connection is refused.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = socket.getLocalPort();
        socket.close();
        assertNull(run("http://127.0.0.1:" + port + "/page").get(0));
    }
}
