/*
 * The activity builds its billing helper in onCreate from the key and the catalogue read from
 * assets, then forwards activity results, resume and destroy to it, so those three rely on
 * onCreate having set m_billing. Billing results come back through the three callback methods,
 * each of which only writes one line under the tag "GAME".
 */
package com.ff0000.kwazycupcakes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pridatro.HgEngine.DebugLog;
import com.pridatro.billing.BillingCallback;
import com.pridatro.billing.BillingHelper;
import com.pridatro.billing.google.GoogleBillingHelper;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * The game's activity: starts billing and hears its results.
 */
public class mango extends Activity implements BillingCallback
{
	/**
	 * The game's Base64 public key from the store goes here; this placeholder verifies no purchase.
	 */
	static final String					PUBLIC_KEY = "PLACEHOLDER";

	/**
	 * Set in onCreate; the tests replace it with helpers built on their own key.
	 */
	BillingHelper						m_billing;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The activity is passed twice: as the context that starts the store's screens and as the
		// BillingCallback that hears results.
		m_billing = new GoogleBillingHelper(this, PUBLIC_KEY, readPurchases(this), this);
	}

	/**
	 * The purchases JSON from the asset purchases.json: SKU -> {"consumable": true or false}.
	 */
	public static JSONObject readPurchases(Context context)
	{
		try
		{
			InputStream in = context.getAssets().open("purchases.json");
			// The delimiter "\\A" matches only the start of input, so next() returns the whole
			// stream as one token; an empty file makes next() throw NoSuchElementException, which
			// the catch below takes.
			JSONObject purchases = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			in.close();
			return purchases;
		}
		catch (Exception e)
		{
			// A missing asset, unreadable text or invalid JSON gives the caller an empty object
			// instead of an exception.
			DebugLog.e("GAME", "purchases.json: " + e);
			return new JSONObject();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results that the helper does not claim as its purchase flow fall back to the activity's
		// default handling.
		if (!m_billing.handleActivityResult(requestCode, resultCode, data))
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		m_billing.onResume();
	}

	@Override
	protected void onDestroy()
	{
		m_billing.onDestroy();
		super.onDestroy();
	}

	public void billingCompletePurchaseCallback(String productId, String message, int code, String signature, JSONObject originalJson)
	{
		// The tests parse this format: a cancelled buy logs "purchase  -1  null (Purchase
		// failed)", with an empty id and signature and null JSON.
		DebugLog.i("GAME", "purchase " + productId + " " + code + " " + signature + " " + originalJson + " (" + message + ")");
	}

	public void billingGotProductInfoCallback(String productId, String price)
	{
		DebugLog.i("GAME", "price " + productId + " " + price);
	}

	public void billingRestorePurchaseCallback(String productId)
	{
		DebugLog.i("GAME", "restore " + productId);
	}
}
