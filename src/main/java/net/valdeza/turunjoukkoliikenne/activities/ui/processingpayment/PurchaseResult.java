/*
 * Holds one purchase outcome, whose package-private fields the activity reads directly.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.processingpayment;

import shop.model.ApiResponse;

import errors.LoginErrorBuilder;

public class PurchaseResult {
    boolean success;
    ApiResponse response;
    LoginErrorBuilder.ApiError error;
}
