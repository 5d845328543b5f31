/*
 * A store-neutral billing contract that the game calls for prices, product info, purchases and
 * restores, plus availability checks and activity lifecycle and result hooks.
 */
package com.pridatro.billing;

import android.content.Intent;

public interface BillingHelper
{
	public String getProductPrice(String productId);
	public void getProductInfo(String[] productIds);
	public void startPurchase(String productId);
	public void restorePurchases();
	public boolean billingAvailable();
	public void onDestroy();
	public void onResume();
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data);
	public void enableDebugLogging(boolean b);
}
