package app.network;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okhttp3.internal.connection.StreamAllocation;
import okhttp3.internal.http.RealInterceptorChain;

public final class ConnectInterceptor implements Interceptor {

  public final OkHttpClient client;

  public ConnectInterceptor(OkHttpClient client) {
    this.client = client;
  }

  @Override
  public Response intercept(Interceptor.Chain chain) throws IOException {
    // The cast fails with ClassCastException for any chain that is not a RealInterceptorChain.
    RealInterceptorChain realChain = (RealInterceptorChain) chain;
    Request request = realChain.request();
    StreamAllocation streamAllocation = realChain.streamAllocation();

    // Requests other than GET get the extensive health checks.
    boolean doExtensiveHealthChecks = !request.method().equals("GET");

    // The method compare is case-sensitive, so a lowercase "get" also gets the extensive checks.
    return realChain.proceed(
        request,
        streamAllocation,
        streamAllocation.newStream(client, chain, doExtensiveHealthChecks),
        streamAllocation.connection());
  }
}
