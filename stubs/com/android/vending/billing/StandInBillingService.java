// Stand-in for the store's side of in-app billing: a catalogue of SKU -> price filled by its caller,
// and owned purchases that start empty. It answers unpaid: only a test's own call adds a purchase.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInBillingService extends IInAppBillingService.Stub
{
	static final int RESULT_OK = 0;
	static final int RESULT_BILLING_UNAVAILABLE = 3;
	static final int RESULT_ITEM_UNAVAILABLE = 4;
	static final int RESULT_ITEM_NOT_OWNED = 8;

	Context							m_context;
	Map<String, String>				m_prices = new LinkedHashMap<String, String>();
	// purchase token -> {sku, purchase data, signature}
	Map<String, String[]>			m_owned = new LinkedHashMap<String, String[]>();

	public StandInBillingService(Context context)
	{
		m_context = context;
	}

	public synchronized void sell(String sku, String price)
	{
		m_prices.put(sku, price);
	}

	public synchronized void addPurchase(String purchaseData, String signature) throws JSONException
	{
		JSONObject o = new JSONObject(purchaseData);
		m_owned.put(o.getString("purchaseToken"), new String[] { o.getString("productId"), purchaseData, signature });
	}

	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		// Only version 3 is accepted, while the real service also answers 0 for later API
		// versions.
		return apiVersion == 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
		{
			if (m_prices.containsKey(sku))
			{
				// Holds only productId and price; the real service's details also carry type,
				// title and description.
				details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"price\":" + JSONObject.quote(m_prices.get(sku)) + "}");
			}
		}
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", RESULT_OK);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	/**
	 * An owned SKU still gets a buy intent here; the real service answers 7, item already owned.
	 */
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		Bundle b = new Bundle();
		if (!m_prices.containsKey(sku))
		{
			b.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
			return b;
		}
		Intent buy = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("productId", sku);
		b.putInt("RESPONSE_CODE", RESULT_OK);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(m_context, 0, buy, PendingIntent.FLAG_IMMUTABLE));
		return b;
	}

	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (String[] p : m_owned.values())
		{
			skus.add(p[0]);
			data.add(p[1]);
			signatures.add(p[2]);
		}
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", RESULT_OK);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return b;
	}

	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		return m_owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
	}
}
