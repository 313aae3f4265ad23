package app.network;

import java.io.IOException;

import v7.a0_2;
import v7.t_2;
import v7.v_2;
import v7.y_2;

import app.network.g_2;

public final class ConnectInterceptor implements t_2 {

  public final v_2 client;

  public ConnectInterceptor(v_2 client) {
    this.client = client;
  }

  @Override
  public a0_2 a(t_2.a_2 chain) throws IOException {
    // The cast fails with ClassCastException for any chain that is not z7.g_2.
    z7.g_2 realChain = (z7.g_2) chain;
    y_2 request = realChain.e();
    g_2 streamAllocation = realChain.k();

    // Requests other than GET get the extensive health checks.
    boolean doExtensiveHealthChecks = !request.g().equals("GET");

    // The method compare is case-sensitive, so a lowercase "get" also gets the extensive checks.
    return realChain.j(
        request,
        streamAllocation,
        streamAllocation.h(client, chain, doExtensiveHealthChecks),
        streamAllocation.c());
  }
}
