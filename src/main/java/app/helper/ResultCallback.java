/*
 * Receives an integer result code from an operation that completes later.
 */
package app.helper;

public interface ResultCallback {
    void onResult(int resultCode);
}
