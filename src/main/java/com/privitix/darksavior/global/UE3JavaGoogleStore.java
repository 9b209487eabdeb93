/*
 * Sells in-app products through Google Play billing for the game activity inherited from
 * UE3JavaStore. Init binds the billing service. CreateStore builds an IabHelper and, once setup
 * succeeds, marks the store connected and loads product details in two chained inventory queries.
 * RequestPurchase runs the purchase flow, checks the returned developer payload, and either
 * reports the result to native code or consumes the item first. Consumption results, including
 * leftover consumables found during inventory queries, go through one shared consume listener. The
 * helper sees purchase results only when the app forwards them through OnAppActivityResult, and
 * onDestroy releases the helper and the service binding.
 */
package com.privitix.darksavior.global;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UE3JavaGoogleStore extends UE3JavaStore
{
	/**
	 * Request codes handed to the purchase flow; the consumable flag picks which one, and the
	 * helper receives it back through OnAppActivityResult.
	 */
	static final int RC_CONSUMABLE = 10001;
	static final int RC_NONCONSUMABLE = 10002;

	// The helper object
	private IabHelper mBillingHelper;

	// Test SKU settings
	private static final boolean UseTestSku = false;
	final String TestSku = "android.test.purchased";

	private String ActualRequestedSku = "";

	/**
	 * Set only in the setup-finished callback and cleared in onDestroy; RequestPurchase refuses to
	 * launch a flow while it is false, so a purchase requested before setup completes fails at
	 * once.
	 */
	private boolean mIsConnected = false;

	/**
	 * Raw billing binder, set when the binding made in Init connects and cleared on disconnect;
	 * purchases and queries in this class go through mBillingHelper instead.
	 */
	public IInAppBillingService mService;

	@Override
	public void Init(UE3JavaApp InActivity)
	{
		Logger.LogOut("UE3JavaGoogleStore Init");
		super.Init(InActivity);

		// The explicit package limits the bind to the Play Store's billing service, and the
		// application context owns the binding that onDestroy undoes.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        
        InActivity.getApplicationContext().bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
	}
    
	@Override
	public void CreateStore(final String ProductKey, final String[] ProductIDs, final boolean[] bConsumable)
	{
		Logger.LogOut("UE3JavaGoogleStore CreateStore productkey:" + ProductKey);
		// Runs asynchronously after startSetup; the product list is requested only on success, so
		// a failed setup leaves the store disconnected and every later purchase request fails
		// immediately.
		IabHelper.OnIabSetupFinishedListener SetupCompleteCallback = new IabHelper.OnIabSetupFinishedListener() {
	            public void onIabSetupFinished(IabResult result) {
		        Logger.LogOut("Problem setting up In-app Billing: " + result);
		    
	                if (result.isSuccess())
	                {
	                    Logger.LogOut("Successfully connected to the In-App Billing service!");
	                    mIsConnected = true;
	                    UpdateProductList(ProductIDs, bConsumable);
	                }
		    
	            }
		};

        // Create the helper, passing it our context and the public key to verify signatures with
        mBillingHelper = new IabHelper(mGameActivity, ProductKey);

        // Initialize IABHelper, providing an OnIabSetupFinishedListener that will be called 
        // once setup is complete.
        mBillingHelper.startSetup(SetupCompleteCallback);
	}

	@Override
	public boolean CanMakePurchases()
	{
		// Returns true whether or not billing setup has finished; RequestPurchase does the real
		// connection check.
		return true;
	}


	/* 
	* Purchase information in JSON format
	*/
	private String GetPurchasePayload(Purchase purchase)
	{
		// Wraps the signature and the store's raw purchase JSON in one JSON object, inserting the
		// raw JSON unquoted as a nested object, e.g. signature S and {"orderId":"A1"} give
		// {"digest" : "S", "Json" : {"orderId":"A1"}} with newlines and tabs between fields.
		String Payload = "{\n\t\"digest\" : \"" + purchase.getSignature() + "\",\n";
		Payload += "\t\"Json\" : " + purchase.getOriginalJson() + "\n}";
		
		return Payload;
	}

	private String GetOrderID(Purchase purchase)
	{
		// A parse error or a missing orderId key throws JSONException, which is swallowed, so the
		// result is then the empty string and callers build codes such as gem_100: with nothing
		// after the colon.
		String szData = purchase.getOriginalJson();	
		String szOrderID = "";
		try
		{
			JSONObject AppParm = new JSONObject(szData);
			szOrderID = AppParm.getString("orderId");
			
		}catch(JSONException jsone){}
		return szOrderID;
	}

	@Override
	public void RequestPurchase(final String Product, boolean bConsume)
	{
		// The consumable flag picks the request code and also, inside the callback, whether a
		// successful purchase is consumed before it is reported.
		final int RequestCode;
		if(bConsume){ RequestCode = RC_CONSUMABLE; }
		else{ RequestCode = RC_NONCONSUMABLE; }

	   	// The same payload goes out with the purchase and is compared on return; GeneratePayload
	   	// depends only on the product, so the check confirms the purchase came back carrying the
	   	// payload built for this product ID.
	   	final String DevPayload = GeneratePayload(Product);

		IabHelper.OnIabPurchaseFinishedListener PurchaseFinishedCallback = new IabHelper.OnIabPurchaseFinishedListener() {
        	@Override
        	public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
	    
	            if (result.isFailure())
	            {
	                Logger.LogOut("Error purchasing: " + result);

					// A failed purchase is reported under the requested product ID with an empty
					// receipt.
					mGameActivity.NativeCallback_PurchaseComplete(false, Product, "");
					Logger.LogOut("After call to NativeCallback_PurchaseComplete.");
	            }
	            else
				{
					// On a mismatch the returned purchase lacks the payload made for this request,
					// so it is reported as a failure under the returned SKU.
					if( DevPayload.equals(purchase.getDeveloperPayload()) )
					{
						if(bConsume)
						{
							Logger.LogOut("INFO: Purchase Success. Requesting Item be consumed.");
							// For consumables the success report is deferred to
							// mConsumeFinishedCallback, which runs after the store answers the
							// consume request.
							mBillingHelper.consumeAsync(purchase, mConsumeFinishedCallback);
						}
						else
						{
							Logger.LogOut("INFO: Purchase Successful!");
							String Payload = GetPurchasePayload(purchase);

							// Native code receives the product as SKU:orderId, e.g. gem_100:A1, or
							// gem_100: when the order ID cannot be read.
							String szProductCode = purchase.getSku();
							String szOrderID = GetOrderID(purchase);
							szProductCode += ":" + szOrderID;

							mGameActivity.NativeCallback_PurchaseComplete(true, szProductCode, Payload);
						}
					}
					else {
						Logger.LogOut("ERROR: Developer payload returned incorrect!*****");

						Logger.LogOut("Expected DevPayload: " + DevPayload);
						Logger.LogOut("Received DevPayload: " + purchase.getDeveloperPayload());

						mGameActivity.NativeCallback_PurchaseComplete(false, purchase.getSku(), "");
					}
				}
	        } // End onIabPurchaseFinished
	    }; // End PurchaseFinishedCallback
		
	    // Without a finished setup the flow is never launched, and the failure is reported
	    // synchronously to native code.
	    if(mIsConnected)
	    {
	    	Logger.LogOut("Requesting purchase of item " + Product);
	        mBillingHelper.launchPurchaseFlow(mGameActivity, Product, RequestCode, PurchaseFinishedCallback, DevPayload);
	    }
	    else
		{
			Logger.LogOut("No connection to In App Service. Cannot complete UE3JavaIabPurchase request!");
			mGameActivity.NativeCallback_PurchaseComplete(false, Product, "");
		}


	}

	private void UpdateProductList(final String[] ProductIDs, final boolean[] bConsumable)
	{
		// Each placeholder array has one empty-string entry per product ID, so native code learns
		// every ID before any store details arrive.
		String names1[] = new String[ProductIDs.length];
		String descriptions1[] = new String[ProductIDs.length];
		String prices1[] = new String[ProductIDs.length];

		for(int n = 0;  n < ProductIDs.length; ++n)
		{
			names1[n] = "";
			descriptions1[n] = "";
			prices1[n] = "";
		}

	    // report the products with empty details first
		mGameActivity.NativeCallback_ProcessProductList(ProductIDs.length, ProductIDs, names1, descriptions1, prices1);

		List <String> theSkuList = new ArrayList<String>();
		List <String> theSkuList1 = new ArrayList<String>();
		
		// Splits the IDs at index 20: with 25 IDs the first query gets indices 0 to 19 and the
		// second gets 20 to 24; with 20 or fewer IDs the second list stays empty.
		int nProductCount = ProductIDs.length;

		// The first 20 products are queried first, the rest in a second query
        if( nProductCount <= 20 )
        {
        	for(int Product = 0; Product < nProductCount; ++Product)
			{
				theSkuList.add(ProductIDs[Product]);
			}
        }
        else
        {
        	for(int Product = 0; Product < 20; ++Product)
			{
				theSkuList.add(ProductIDs[Product]);
			}
        	for(int Product = 20; Product < ProductIDs.length; ++Product)
			{
				theSkuList1.add( ProductIDs[Product] );
			}
		}

		// Handles the second query, which is started only from the first query's success branch,
		// so a failed first query skips it too.
		final IabHelper.QueryInventoryFinishedListener InventoryQueryCallback1 = 
	        new IabHelper.QueryInventoryFinishedListener() {
	            public void onQueryInventoryFinished(IabResult result,
	               Inventory inv) {
		    
	                if (result.isFailure()) {
	                	Logger.LogOut("ERROR: Failed to build list of purchasable products!");
						Logger.LogOut("Message:" + result.getMessage());
	                }
	                else
	                {
	                	// ProductNum counts only SKUs the store returned details for, so found
	                	// entries are packed at the front and the slots after them stay null.
	                	String[] ids = new String[theSkuList1.size()];
	                	String[] names = new String[theSkuList1.size()];
	                	String[] descriptions = new String[theSkuList1.size()];
	                	String[] prices = new String[theSkuList1.size()];
	                	int ProductNum = 0;
		    		
	                	Logger.LogOut("INFO: Product inventory received from store:");
			    		// update the lists and notify we have the goods
	                	for(int  i = 0; i < theSkuList1.size(); ++i)
	                	{
	                		final String sku = theSkuList1.get(i);

	                		if(inv.hasDetails(sku))
	                		{
	                			ids[ProductNum] = sku;
	                			names[ProductNum] = inv.getSkuDetails(sku).getTitle();
	                			descriptions[ProductNum] = inv.getSkuDetails(sku).getDescription();
	                			prices[ProductNum] = inv.getSkuDetails(sku).getPrice();
	                			Logger.LogOut("***********Product: " + ids[ProductNum] + ", Name: " + names[ProductNum] + ", Cost: " + prices[ProductNum]);
	                			++ProductNum;
	                		}
	                	}
		    		
	                	for(int i = 0; i < theSkuList1.size(); ++i)
    		    		{
    		    			// Entry i of theSkuList1 is ProductIDs[i + 20]; with 25 products, i =
    		    			// 4 reads bConsumable[24], so bConsumable must be at least as long as
    		    			// ProductIDs.
    		    			final String sku = theSkuList1.get(i);
	                		// this list starts at product index 20
	                		if(bConsumable[i + 20] && inv.hasPurchase(sku))
	                		{
		                		// consume leftover consumables so they can be bought again
	                			Logger.LogOut("Found unconsumed consumable. Attempting to consume: " + sku);

	                			// Consumption finishes in mConsumeFinishedCallback, which reports
	                			// this earlier purchase to native code as completed.
	                			mBillingHelper.consumeAsync(inv.getPurchase(sku), mConsumeFinishedCallback);
	                		}
	                	}

	                }
	            }
	        }; // End InventoryQueryCallback1
		
		// First query: loads details for up to 20 products, consumes any unconsumed consumables
		// among them, then starts the second query.
		final IabHelper.QueryInventoryFinishedListener InventoryQueryCallback = 
	        new IabHelper.QueryInventoryFinishedListener() {
	            public void onQueryInventoryFinished(IabResult result,
	               Inventory inv) {
		    
	                if (result.isFailure()) {
	                	Logger.LogOut("ERROR: Failed to build list of purchasable products!");
						Logger.LogOut("Message:" + result.getMessage());
	                }
	                else
	                {
	                	String[] ids = new String[theSkuList.size()];
	                	String[] names = new String[theSkuList.size()];
	                	String[] descriptions = new String[theSkuList.size()];
	                	String[] prices = new String[theSkuList.size()];
	                	int ProductNum = 0;
		    		
	                	Logger.LogOut("INFO: Product inventory received from store:");
			    		// update the lists and notify we have the goods
	                	for(int  i = 0; i < theSkuList.size(); ++i)
	                	{
	                		final String sku = theSkuList.get(i);

	                		if(inv.hasDetails(sku))
	                		{
	                			ids[ProductNum] = sku;
	                			names[ProductNum] = inv.getSkuDetails(sku).getTitle();
	                			descriptions[ProductNum] = inv.getSkuDetails(sku).getDescription();
	                			prices[ProductNum] = inv.getSkuDetails(sku).getPrice();
	                			Logger.LogOut("***********Product: " + ids[ProductNum] + ", Name: " + names[ProductNum] + ", Cost: " + prices[ProductNum]);
	                			++ProductNum;
	                		}
	                	}
		    		
	                	for(int i = 0; i < theSkuList.size(); ++i)
    		    		{
    		    			final String sku = theSkuList.get(i);
	                		// Here i is also the index in ProductIDs, so bConsumable[i] lines up
	                		// without an offset.
	                		if(bConsumable[i] && inv.hasPurchase(sku))
	                		{
		                		// consume leftover consumables so they can be bought again
	                			Logger.LogOut("Found unconsumed consumable. Attempting to consume: " + sku);

	                			mBillingHelper.consumeAsync(inv.getPurchase(sku), mConsumeFinishedCallback);

	                		}
	                	}

						// Chained here, so the second batch is queried only after the first query
						// has returned successfully.
						mBillingHelper.queryInventoryAsync(true, theSkuList1, InventoryQueryCallback1);
	                }
			    }
			}; // End InventoryQueryCallback

	    // Starts the chain; nothing beyond the placeholder report reaches native code until this
	    // query returns.
	    mBillingHelper.queryInventoryAsync(true, theSkuList, InventoryQueryCallback);
	} // End UpdateProductList(...)

    	// Listener for consumption
	    IabHelper.OnConsumeFinishedListener mConsumeFinishedCallback = new IabHelper.OnConsumeFinishedListener()
        {
		    // Shared by purchase flows and inventory sweeps, so it is the single place where
		    // consumed items reach native code, identified as SKU:orderId together with the signed
		    // payload.
		    public void onConsumeFinished(Purchase purchase, IabResult result)
            {
		    	if (result.isSuccess())
                {
                    Logger.LogOut("INFO: Consume request success. Item available for purchase again.");
                    Logger.LogOut("purchase:" + purchase.toString());
                    Logger.LogOut("Receipt:" + purchase.getOriginalJson());
		    		
	    			String Payload = GetPurchasePayload(purchase);

					String szProductCode = purchase.getSku();
					String szOrderID = GetOrderID(purchase);
					szProductCode += ":" + szOrderID;

					Logger.LogOut("szProductCode:" + szProductCode);

					mGameActivity.NativeCallback_PurchaseComplete(true, szProductCode, Payload);

					// Besides the native report, the activity receives the combined code and
					// payload along with the SKU, order ID, raw JSON and signature as separate
					// values.
					mGameActivity.OnSavePurchaceData( szProductCode, Payload, purchase.getSku(), szOrderID, purchase.getOriginalJson(), purchase.getSignature() );

					Logger.LogOut("Payload:" + Payload);
                }
                else
                {
                    Logger.LogOut("ERROR: Could not successfully consume item. Will attempt again on next inventory update.");
					
	    			String Payload = GetPurchasePayload(purchase);

					String szProductCode = purchase.getSku();
					String szOrderID = GetOrderID(purchase);
					szProductCode += ":" + szOrderID;

					mGameActivity.NativeCallback_PurchaseComplete(true, szProductCode, Payload);
                }
		    }
        }; // End mConsumeFinishedCallback

	/**
	 * Builds the developer payload as a fixed prefix, a dot and the product ID, e.g. gem_100 gives
	 * USERNAME.gem_100; equal products always yield equal payloads.
	 */
	private String GeneratePayload(String Product)
	{
		String userName = "USERNAME";
		String payload = userName+"." +Product;

	    Logger.LogOut("Generated Payload: " + payload);
	    return  payload;
	}

    /**
     * The activity's result handler must call this; the helper turns a result for its purchase
     * request into the purchase-finished callback, and the result is dropped while no helper
     * exists, before CreateStore or after onDestroy.
     */
    @Override
    public void OnAppActivityResult(int requestCode, int resultCode, Intent data)
    {
	    // Pass on the activity result to the helper for handling
	    if (mBillingHelper != null)
	    {
	        mBillingHelper.handleActivityResult(requestCode, resultCode, data);
	    }
	}

    @Override
    public void onDestroy()
    {

        // Disposal and the reset of the connected flag happen together, so any purchase requested
        // after this fails immediately.
        if(mIsConnected && mBillingHelper != null)
        {
            mBillingHelper.dispose();
            mBillingHelper = null;
            mIsConnected = false;
        }

        if (mServiceConn != null)
        {
            // Unbinds from the same application context that Init used to bind.
            mGameActivity.getApplicationContext().unbindService(mServiceConn);
        }

    }

    /**
     * Tracks the binder from Init's bindService; onServiceDisconnected clears mService when the
     * service goes away, while the binding itself remains until onDestroy unbinds it.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
           mService = null;
           Logger.LogOut("onServiceDisconnected");
        }

        @Override
        public void onServiceConnected(ComponentName name, 
           IBinder service) {
           mService = IInAppBillingService.Stub.asInterface(service);
           Logger.LogOut("onServiceConnected");
        }
    };
}
