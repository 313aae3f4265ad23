/*
 * Wraps a single Params value, which stays null until setResult stores one.
 */
package shop.model;

import base.Params;

public class ApiResult {
    private Params result;

    public ApiResult() {
    }

    public Params getResult() {
        return result;
    }

    public void setResult(Params params) {
        result = params;
    }
}
