package com.privitix.darksavior.global;

import android.content.Intent;

public abstract class UE3JavaStore
{
	/**
	 * Static holder for the active store implementation. It is null until assigned elsewhere.
	 */
	public static UE3JavaStore StoreSupport;
	
	protected UE3JavaApp mGameActivity = null;

	/** Stores the game activity used by the store helper */
	public void Init(UE3JavaApp InActivity)
	{
		// Subclasses use this activity for their store work, so Init must run before any other
		// call.
		mGameActivity = InActivity;
	}

	/**
	 * Forwarded from the activity's onActivityResult.
	 * @param requestCode - request code of the finished activity
	 * @param resultCode - result code of the finished activity
	 * @param data - result data of the finished activity
	 */
	public abstract void OnAppActivityResult(int requestCode, int resultCode, Intent data);

	/**
	 * Calls the platform's equivalent to onDestroy()
	 */
	public abstract void onDestroy();

	/* 
	 * @return Whether purchases can be made
	 */
	public abstract boolean CanMakePurchases();

	/** 
	 * Sets up the store with the given product IDs and whether each one is consumable.
	 */
	public abstract void CreateStore(String szDeveloperKey, String[] inProductIDs, boolean[] inIsConsumable);

	/** 
	 * Starts the purchase process for the given product ID.
	 */
	public abstract void RequestPurchase(String szProductID, boolean bIsRestoringPurchases);
}
