/*
 * Tests two parts of the app's connection stack built on OkHttp internals. The first test
 * assembles by hand what a real call sets up (an address, a stream allocation and an interceptor
 * chain), so the app's ConnectInterceptor opens the connection and CallServerInterceptor exchanges
 * the request with a local server. The second drives ConnectionSpecSelector through a list of TLS
 * specs: one handshake failure moves it to the next spec, and running out of specs stops the
 * retries.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

import okhttp3.Address;
import okhttp3.Call;
import okhttp3.ConnectionSpec;
import okhttp3.EventListener;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.internal.connection.StreamAllocation;
import okhttp3.internal.http.CallServerInterceptor;
import okhttp3.internal.http.RealInterceptorChain;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private final OkHttpClient client = new OkHttpClient();

    @Test
    public void interceptorOpensTheConnectionForTheCall() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("hello".getBytes());
            exchange.close();
        });
        server.start();
        try {
            int port = server.getAddress().getPort();
            Request request = new Request.Builder().url("http://127.0.0.1:" + port + "/").build();
            Call call = client.newCall(request);
            // what OkHttp's own call sets up before its connect step
            Address address = new Address("127.0.0.1", port, client.dns(), client.socketFactory(), null, null, null,
                    client.proxyAuthenticator(), client.proxy(), client.protocols(), client.connectionSpecs(), client.proxySelector());
            StreamAllocation streams = new StreamAllocation(client.connectionPool(), address, call, EventListener.NONE, null);
            // ConnectInterceptor runs before CallServerInterceptor, as in a real call. The codec
            // and connection start as null and index 0 starts at the first interceptor; the three
            // 10000 values are the connect, read and write timeouts in milliseconds.
            RealInterceptorChain chain = new RealInterceptorChain(
                    List.of(new ConnectInterceptor(client), new CallServerInterceptor(false)),
                    streams, null, null, 0, request, call, EventListener.NONE, 10000, 10000, 10000);
            assertEquals("hello", chain.proceed(request).body().string());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void handshakeFailureFallsBackToTheNextSpec() throws Exception {
        SSLSocket socket = (SSLSocket) SSLContext.getDefault().getSocketFactory().createSocket();
        ConnectionSpecSelector selector = new ConnectionSpecSelector(List.of(ConnectionSpec.RESTRICTED_TLS, ConnectionSpec.MODERN_TLS));
        // The first spec in the list is tried first.
        assertEquals(ConnectionSpec.RESTRICTED_TLS, selector.configureSecureSocket(socket));
        assertTrue(selector.shouldRetry(new SSLHandshakeException("handshake")));
        assertEquals(ConnectionSpec.MODERN_TLS, selector.configureSecureSocket(socket));
        // MODERN_TLS is the last spec, so another handshake failure is not retried.
        assertFalse(selector.shouldRetry(new SSLHandshakeException("handshake")));
    }
}
