/*
 * Receives billing results: a finished purchase with its result code and signed data, a product's
 * price, and each restored purchase.
 */
package com.pridatro.billing;

import org.json.JSONObject;

public interface BillingCallback
{
	public void billingCompletePurchaseCallback(String productId, String message, int code, String signature, JSONObject originalJson);
	public void billingGotProductInfoCallback(String productId, String price);
    public void billingRestorePurchaseCallback(String productId);
}
