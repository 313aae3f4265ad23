package app.network;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.net.UnknownServiceException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSocket;

import okhttp3.ConnectionSpec;
import okhttp3.internal.Internal;

/**
 * Keeps state between calls. Each configuration moves past the spec it used, so retries only try
 * specs later in the list, and list order is preference order.
 */
public final class ConnectionSpecSelector {

 private final List<ConnectionSpec> connectionSpecs;
 private int nextModeIndex = 0;
 private boolean hasCompatibleFallback;
 private boolean isFallback;

 public ConnectionSpecSelector(List<ConnectionSpec> connectionSpecs) {
     this.connectionSpecs = connectionSpecs;
 }

 /**
  * Configures the supplied {@link SSLSocket} with the first compatible connection spec from the
  * current index on and returns that spec.
  *
  * @throws UnknownServiceException if no remaining connection spec is compatible with the socket.
  */
 public ConnectionSpec configureSecureSocket(SSLSocket sslSocket) throws UnknownServiceException {
     ConnectionSpec tlsConfiguration = null;
     // An empty list, or no compatible spec from the current index on, ends in
     // UnknownServiceException.
     for (int i = this.nextModeIndex, size = this.connectionSpecs.size(); i < size; i++) {
         ConnectionSpec connectionSpec = this.connectionSpecs.get(i);
         if (connectionSpec.isCompatible(sslSocket)) {
             tlsConfiguration = connectionSpec;
             // The next call starts after this spec, so it is never tried twice.
             this.nextModeIndex = i + 1;
             break;
         }
     }

     if (tlsConfiguration == null) {
         throw new UnknownServiceException(
                 "Unable to find acceptable protocols. isFallback=" + this.isFallback
                         + ", modes=" + this.connectionSpecs
                         + ", supported protocols=" + Arrays.toString(sslSocket.getEnabledProtocols()));
     }

     // This is computed after the index moves, so it only considers specs that a retry could still
     // use.
     this.hasCompatibleFallback = isCompatibleFromIndex(sslSocket);

     // isFallback is false until shouldRetry has been called once.
     Internal.instance.apply(tlsConfiguration, sslSocket, this.isFallback);

     return tlsConfiguration;
 }

 /** Returns true if {@code e} is a protocol problem that indicates a connection should be retried. */
 public boolean shouldRetry(IOException e) {
     // This is set before any check, so every later configuration counts as a fallback, even when
     // this call returns false.
     this.isFallback = true;

     // No later spec is compatible, so there is nothing to fall back to.
     if (!this.hasCompatibleFallback) {
         return false;
     }

     // A protocol problem is not recovered.
     if (e instanceof ProtocolException) {
         return false;
     }

     // An interruption or timeout is not recovered.
     if (e instanceof InterruptedIOException) {
         return false;
     }

     // Handshake failures caused by something other than a certificate fall through and are
     // retried.
     if (e instanceof SSLHandshakeException) {
         // A certificate problem is not retried.
         if (e.getCause() instanceof CertificateException) {
             return false;
         }
     }
     if (e instanceof SSLPeerUnverifiedException) {
         return false;
     }

     // For a handshake failure, retry with a compatible fallback.
     return e instanceof SSLHandshakeException || e instanceof SSLProtocolException;
 }

 /**
  * Returns {@code true} if any connection spec from the next index on is compatible with the
  * socket.
  */
 private boolean isCompatibleFromIndex(SSLSocket socket) {
     for (int i = this.nextModeIndex, size = this.connectionSpecs.size(); i < size; i++) {
         if (this.connectionSpecs.get(i).isCompatible(socket)) {
             return true;
         }
     }
     return false;
 }
}
