/*
 * Declares a one-method callback through which code hands back a single string.
 */
package app.helper;

public interface StringCallback {
    void accept(String value);
}
