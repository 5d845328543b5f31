/*
 * Parses the purchase data once in the constructor, keeping productId as the SKU, purchaseToken as
 * the token, the raw string and its signature, which the getters return unchanged. Invalid JSON or
 * a missing key throws JSONException, so no Purchase exists without both fields.
 */
package com.pridatro.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase, read from the store's purchase data JSON, with its signature.
 */
public class Purchase
{
	String								m_sku;
	String								m_token;
	String								m_originalJson;
	String								m_signature;

	public Purchase(String purchaseData, String signature) throws JSONException
	{
		JSONObject o = new JSONObject(purchaseData);
		m_sku = o.getString("productId");
		m_token = o.getString("purchaseToken");
		m_originalJson = purchaseData;
		m_signature = signature;
	}

	public String getSku()
	{
		return m_sku;
	}

	public String getToken()
	{
		return m_token;
	}

	public String getOriginalJson()
	{
		return m_originalJson;
	}

	public String getSignature()
	{
		return m_signature;
	}

	public String toString()
	{
		return "Purchase: " + m_originalJson;
	}
}
