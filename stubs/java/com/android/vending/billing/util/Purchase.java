package com.android.vending.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the in-app billing helper's Purchase: the order the store made, as JSON. The
 * stand-in store signs nothing, so the signature is empty.
 */
public class Purchase
{
	private final String m_szSku;
	private final String m_szDeveloperPayload;
	private final String m_szOriginalJson;

	public Purchase(String szSku, String szOrderId, String szDeveloperPayload)
	{
		m_szSku = szSku;
		m_szDeveloperPayload = szDeveloperPayload;
		String szJson = "";
		try
		{
			szJson = new JSONObject().put("orderId", szOrderId).put("productId", szSku)
				.put("purchaseTime", System.currentTimeMillis()).put("developerPayload", szDeveloperPayload).toString();
		}
		catch (JSONException e)
		{
		}
		m_szOriginalJson = szJson;
	}

	public String getSku()
	{
		return m_szSku;
	}

	public String getDeveloperPayload()
	{
		return m_szDeveloperPayload;
	}

	public String getOriginalJson()
	{
		return m_szOriginalJson;
	}

	public String getSignature()
	{
		return "";
	}

	@Override
	public String toString()
	{
		return "PurchaseInfo:" + m_szOriginalJson;
	}
}
