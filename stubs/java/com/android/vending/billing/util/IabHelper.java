package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the in-app billing helper and the store behind it. It answers unpaid: setup
 * succeeds, the store knows no product details, and a purchase flow fails unless a test has
 * called SetPaid for that product. A paid purchase stays owned until it is consumed.
 */
public class IabHelper
{
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	private static final Set<String> s_Paid = new HashSet<String>();
	private static final Map<String, Purchase> s_Owned = new HashMap<String, Purchase>();

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/** For tests only: the next purchase flow of this product is paid. */
	public static void SetPaid(String sku)
	{
		s_Paid.add(sku);
	}

	public IabHelper(Context context, String base64PublicKey)
	{
	}

	public void startSetup(OnIabSetupFinishedListener listener)
	{
		// Answers at once and always succeeds; the real helper binds to the store's service and
		// can fail.
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		if (!s_Paid.remove(sku))
		{
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Not paid"), null);
			return;
		}
		Purchase purchase = new Purchase(sku, "GPA." + UUID.randomUUID(), extraData);
		s_Owned.put(sku, purchase);
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Always false, unlike the real helper, which returns true for its own request code.
		return false;
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener)
	{
		Inventory inv = new Inventory();
		for (String sku : moreSkus)
		{
			if (s_Owned.containsKey(sku))
			{
				inv.m_Purchases.put(sku, s_Owned.get(sku));
			}
		}
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener)
	{
		boolean flagOwned = s_Owned.remove(purchase.getSku()) != null;
		listener.onConsumeFinished(purchase, new IabResult(flagOwned ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, flagOwned ? "Successful consume" : "Item not owned"));
	}

	public void dispose()
	{
	}
}
