package com.android.vending.billing.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the in-app billing helper's Inventory: the details and the owned purchases of
 * the products asked about.
 */
public class Inventory
{
	final Map<String, SkuDetails> m_Details = new HashMap<String, SkuDetails>();
	final Map<String, Purchase> m_Purchases = new HashMap<String, Purchase>();

	public boolean hasDetails(String sku)
	{
		return m_Details.containsKey(sku);
	}

	public SkuDetails getSkuDetails(String sku)
	{
		return m_Details.get(sku);
	}

	public boolean hasPurchase(String sku)
	{
		return m_Purchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku)
	{
		return m_Purchases.get(sku);
	}
}
