/*
 * Connects the game's billing interface to Google Play in-app billing through two routes.
 * IabHelper handles setup, inventory queries, purchase flows and consumption, and a separately
 * bound IInAppBillingService answers product detail queries. Setup runs an inventory query right
 * away, and billing counts as available only when that query returns. Each inventory result is
 * replayed to the callback as restored purchases, and consumables are consumed one at a time
 * through a queue. Purchase outcomes go to the callback as a code of 1, 0 or -1, and a consumable
 * is consumed after its callback fires.
 */
package com.pridatro.billing.google;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.pridatro.HgEngine.DebugLog;
import com.pridatro.billing.BillingCallback;
import com.pridatro.billing.BillingHelper;
import com.pridatro.billing.util.IabHelper;
import com.pridatro.billing.util.IabResult;
import com.pridatro.billing.util.Inventory;
import com.pridatro.billing.util.Purchase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// Android Billing Client
public class GoogleBillingHelper implements BillingHelper
{
	/**
	 * Set true only after setup succeeds and the first inventory query returns. Prices, product
	 * info, restores and purchases do nothing until then.
	 */
	private boolean						m_billingAvailable;
	/**
	 * True from setup success until the first inventory result arrives, so that result can enable
	 * billing.
	 */
	private boolean						m_initializingBilling;
	/**
	 * Guarded by m_querySync, so restorePurchases never starts a query while another is in flight.
	 */
	private boolean						m_queryingInventory = false;
	private Object						m_querySync = new Object();
	
	Activity							m_activity;
	/**
	 * Keyed by the SKU after getSku mapping; each entry is an object with a boolean "consumable".
	 */
	JSONObject							m_purchasesJson;
	
	/**
	 * Request code given to launchPurchaseFlow; handleActivityResult forwards results so IabHelper
	 * can match it.
	 */
	static final int 					RC_REQUEST = 9001;
	
	IabHelper 							m_googleHelper;
	/**
	 * Set when m_serviceConn connects and reset to null on disconnect; it stays null until binding
	 * completes.
	 */
	IInAppBillingService				m_service;
	ServiceConnection					m_serviceConn;
	
	BillingCallback						m_callback;
	
	/**
	 * FIFO of consumable purchases waiting for the consumption in progress to finish.
	 */
	LinkedList<Purchase>				m_purchasesToConsume = new LinkedList<Purchase>();
		
	public GoogleBillingHelper( Activity act, String base64PublicKey, JSONObject purchasesJson, BillingCallback callback )
	{
		m_activity = act;
		m_callback = callback;
		m_purchasesJson = purchasesJson;
		
		m_googleHelper = new IabHelper(act, base64PublicKey);

		DebugLog.i("BILLING", "starting iab helper");
		// Setup completes asynchronously; the inventory listener, not this one, makes billing
		// available.
		m_googleHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
		{
        	public void onIabSetupFinished(IabResult result) 
        	{
	            if (!result.isSuccess()) 
	            {
	                // Oh noes, there was a problem.
	                Log.i("BILLING", "Problem setting up In-app Billing: " + result);
	                m_billingAvailable = false;
	                return;
	            }
	            else
	            {
	            	// Must be set before the query starts, so the listener can tell the first
	            	// result from later restores.
	            	m_initializingBilling = true;
	            	Log.i("BILLING", "Billing set up");
	            	synchronized (m_querySync)
	            	{
	            		m_queryingInventory = true;
	            	}
	            	m_googleHelper.queryInventoryAsync(m_gotInventoryListener);
	            }
			}
        });
		
		// A second connection used only for getSkuDetails calls in getProductPrice and
		// getProductInfo.
		m_serviceConn = new ServiceConnection() 
		{
			@Override
		   	public void onServiceDisconnected(ComponentName name) 
			{
				m_service = null;
		   	}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) 
			{
				m_service = IInAppBillingService.Stub.asInterface(service);
			}
		};
			
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		act.bindService(serviceIntent, m_serviceConn, Context.BIND_AUTO_CREATE);
	}
	
	private String getSku(Purchase p)
	{
		// Maps one fixed SKU prefix to another before looking up m_purchasesJson; callbacks still
		// receive the raw SKU.
		return p.getSku().replace("ff0000.kwazycupcakes", "grab.cupcake");
	}
	
	public boolean billingAvailable()
	{
		return m_billingAvailable;
	}
	
	public void onDestroy()
	{
        // Always non-null once the constructor has run, so unbinding pairs with the bindService
        // call.
        if (m_serviceConn != null)
        {
            m_activity.unbindService(m_serviceConn);
        }
	}

	// Listener that's called when we finish querying the items owned
	IabHelper.QueryInventoryFinishedListener m_gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() 
	{
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
		{
			DebugLog.d("BILLING", "Query inventory finished.");

			synchronized (m_querySync)
			{
				m_queryingInventory = false;
			}
			
	        // the first successful query finishes billing setup
	        if ( m_initializingBilling )
	        {
	        	m_billingAvailable = true;
	        	m_initializingBilling = false;
	        }
	        
	        // Failure or no owned items is reported as a single restore callback with an empty
	        // product id.
	        if (result.isFailure() || inventory.getAllPurchases().size() == 0)
	        {
	            m_callback.billingRestorePurchaseCallback("");
	            return;
	        }
	        
	        DebugLog.d("BILLING", "Query inventory was successful.");
	 		    
			// Starts at most one consumeAsync per query; further consumables queue until
			// mConsumeFinishedListener pulls them.
			boolean alreadyConsuming = false;
			// Check for items we own; consumables are consumed one after another
			List<Purchase> l = inventory.getAllPurchases();
			for ( int i = 0; i < l.size(); i++ )
			{
				Purchase p = l.get(i);
				Boolean consumable = false;
				
				String sku = getSku(p);
				
				try
				{
					// SKUs missing from the JSON, or with malformed entries, stay non-consumable.
					if ( m_purchasesJson.has(sku) )
					{
						DebugLog.w("BILLING", "purchasesJsonObject " + m_purchasesJson.getJSONObject(sku).toString());
						
						consumable = m_purchasesJson.getJSONObject(sku).getBoolean("consumable");
					}
				}
				catch (JSONException e) 
				{
					e.printStackTrace();
				}

				// The static test SKU is always consumed. For example, with consumables A, B and
				// C, A is consumed now, B and C are queued, and each completion starts the next.
				if ( consumable == true || p.getSku().compareToIgnoreCase("android.test.purchased") == 0 )
				{
					if ( alreadyConsuming )
					{
						m_purchasesToConsume.add(p);
					}
					else
					{
						m_googleHelper.consumeAsync(p, mConsumeFinishedListener);
						alreadyConsuming = true;
					}
				}
				
				// Every owned purchase, consumable or not, is reported as restored.
				m_callback.billingRestorePurchaseCallback(p.getSku());
				
	 		    m_googleHelper.handledPurchase(p);
			}
		}
	};
	
	/**
	 * Ignored while a query is in flight. After a 150 ms delay the query starts on the UI thread,
	 * and only if billing is available.
	 */
	public void restorePurchases()
	{
		// dont allow us to overlap
		synchronized (m_querySync)
		{
			if ( m_queryingInventory )
			{
				return;
			}
		}
		
		// Runs on a worker thread so the 150 ms sleep never blocks the caller; the query itself is
		// posted back to the UI thread.
		Thread t = new Thread(new Runnable() 
		{
			public void run() 
			{
			
				if ( m_googleHelper != null )
				{
					try {
						Thread.sleep(150);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					// Checked after the delay; before setup completes, the restore is dropped and
					// no callback fires.
					if ( m_billingAvailable )
					{
						m_activity.runOnUiThread( new Runnable(){
							public void run(){
								synchronized (m_querySync)
								{
									m_queryingInventory = true;
								}
								
								m_googleHelper.queryInventoryAsync(m_gotInventoryListener);
							}
						});						
					}
				}
			}
		});
		
		t.start();
	}
		
	// Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener m_purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
    {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
		{
			DebugLog.d("BILLING", "Purchase finished: " + result + ", purchase: " + purchase);

			// Code mapping: user cancellation gives -1, other failures give 0, and a success with
			// a null purchase gives 1 with an empty product id.
			if ( result.isFailure() || purchase == null ) 
			{
				m_callback.billingCompletePurchaseCallback("", result.getMessage(), result.isSuccess() ? 1 : (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED || result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) ? -1 : 0, "", null);
				return;
			}
			else
			{		        
				DebugLog.d("BILLING", "Purchase successful.");

				try 
				{
					JSONObject j = new JSONObject(purchase.getOriginalJson());
					// The callback fires before consumption, so it gets the purchase even if
					// consumption later fails.
					m_callback.billingCompletePurchaseCallback(purchase.getSku(), result.getMessage(), result.isSuccess() ? 1 : 0, purchase.getSignature(), j);
					
					// A SKU with no JSON entry throws here, and the catch below skips consumption.
					Boolean consumable = m_purchasesJson.getJSONObject(getSku(purchase)).getBoolean("consumable");
					if ( consumable )
					{
						DebugLog.d("BILLING", "Is consumable");

						m_googleHelper.consumeAsync(purchase, mConsumeFinishedListener);
					}
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
			

		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() 
	{
		public void onConsumeFinished(Purchase purchase, IabResult result) 
		{
			DebugLog.d("BILLING", "Consumption finished. Purchase: " + purchase + ", result: " + result);

			if (result.isSuccess()) 
			{
				DebugLog.d("BILLING", "Consumption successful. Provisioning.");
			}

			// query for more items to consume
			if ( !m_purchasesToConsume.isEmpty() )
			{
				Purchase p = m_purchasesToConsume.removeFirst();
				if ( p != null )
					m_googleHelper.consumeAsync(p, mConsumeFinishedListener);				
			}
		}
	};

	public void onResume()
	{		
	}
			
	public void enableDebugLogging(boolean b)
	{
	}
	
	/**
	 * Makes a synchronous remote call on the caller's thread. Returns "N/A" if billing is
	 * unavailable, an empty string on error or empty details, or otherwise the store's formatted
	 * price.
	 */
	public String getProductPrice(String productId)
	{
		String ret = "";
		
        if (!m_billingAvailable)
        {
        	return "N/A";
        }
        
		ArrayList<String> skuList = new ArrayList<String> ();
		skuList.add(productId);
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		
		try 
		{
			// "inapp" limits the query to in-app products.
			Bundle skuDetails = m_service.getSkuDetails(IabHelper.API_VERSION, m_activity.getPackageName(), "inapp", querySkus);
			int response = skuDetails.getInt("RESPONSE_CODE");
			if (response == 0)
			{
				ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
				
				Iterator<String> iterator = responseList.iterator();
				// Only the first details entry is read, matching the single SKU requested.
				if (iterator.hasNext()) 
				{
					String thisResponse = iterator.next();
					JSONObject object = new JSONObject(thisResponse);
					ret = object.getString("price");
				}
			}
		} 
		catch (RemoteException e) 
		{
			e.printStackTrace();
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
				
		return ret;
	}
	
	public void getProductInfo(final String[] productIds)
	{
        if (!m_billingAvailable)
        {
        	return;
        }

        // getSkuDetails is a synchronous binder call, so it runs off the caller's thread; results
        // arrive through the callback.
        Thread t = new Thread(new Runnable()
        {
			public void run() 
			{

				// If the service has not connected yet, the request ends with no callback.
				if ( m_service != null )
				{
					// query item data
					ArrayList<String> skuList = new ArrayList<String> ();
					for ( int i = 0; i < productIds.length; i++ )
					{
						DebugLog.w("BILLING", "getProductInfo [" + i + "]: " + productIds[i]);

						skuList.add(productIds[i]);
					}
					Bundle querySkus = new Bundle();
					querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
					
					try 
					{
						Bundle skuDetails = m_service.getSkuDetails(IabHelper.API_VERSION, m_activity.getPackageName(), "inapp", querySkus);
						int response = skuDetails.getInt("RESPONSE_CODE");
						if (response == 0)
						{
							ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
							
							// One callback per product the store returns; unknown IDs simply
							// produce none.
							for ( String thisResponse : responseList )
							{
								JSONObject object = new JSONObject(thisResponse);
								
								// A JSON error stops the loop, so products after a malformed entry
								// are not reported.
								String sku = object.getString("productId");
								String price = object.getString("price");
							
								m_callback.billingGotProductInfoCallback(sku, price);
							}
						}
					} 
					catch (RemoteException e) 
					{
						e.printStackTrace();
					}
					catch (JSONException e) 
					{
						e.printStackTrace();
					}
				}
			}
        });
        
        t.start();
		
	}
	
	public void startPurchase(final String productId)
	{
		try
		{
	        // The purchase flow starts from this worker thread after a 150 ms delay.
	        Thread t = new Thread(new Runnable()
	        {
				public void run() 
				{
					try {
						Thread.sleep(150);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					// When billing is unavailable the purchase is dropped silently, with no
					// failure callback.
					if ( m_billingAvailable )
					{
						m_googleHelper.launchPurchaseFlow(m_activity, productId, RC_REQUEST, m_purchaseFinishedListener);
					}
				}
	        });
	        
	        t.start();
			
		}
		catch(Exception e )
		{
			DebugLog.e("BILLINGERROR", e.toString());
			e.printStackTrace();
		}
		
	}
	
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		 // Returns IabHelper's answer, which tells the activity whether the result belonged to the
		 // purchase flow.
		 return m_googleHelper.handleActivityResult(requestCode, resultCode, data);
	}
}
