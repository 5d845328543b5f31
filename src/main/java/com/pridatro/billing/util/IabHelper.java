/*
 * Talks to the store through a bound IInAppBillingService: startSetup binds it and sets m_service,
 * which every other call uses directly, so the setup listener must have reported success before
 * queries, consumes or purchases start. Inventory queries and consumes run on new background
 * threads and post their listeners back through m_mainHandler. A purchase runs in two halves:
 * launchPurchaseFlow records a request code and listener and starts the store's screen, and
 * handleActivityResult later matches and finishes it. Purchase data from both inventory and buy
 * results passes verifiedPurchase, which checks its RSA signature against m_publicKey.
 */
package com.pridatro.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.pridatro.HgEngine.DebugLog;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Client of the store's billing service, API version 3, "inapp" products. Listeners are called on
 * the main thread.
 */
public class IabHelper
{
	public static final int				BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	/**
	 * The helper's own codes are negative so they cannot clash with the store's response codes;
	 * every code except 0 counts as failure in IabResult.
	 */
	public static final int				IABHELPER_USER_CANCELLED = -1;
	public static final int				IABHELPER_REMOTE_EXCEPTION = -2;
	public static final int				IABHELPER_BAD_RESPONSE = -3;

	public static final int				API_VERSION = 3;
	static final String					ITEM_TYPE = "inapp";

	Context								m_context;
	String								m_publicKey;
	IInAppBillingService				m_service;
	/**
	 * Built with the helper, so listener calls land on the main thread whichever thread ran the
	 * work.
	 */
	Handler								m_mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * The running purchase flow's request code and listener; the listener is null when none runs.
	 */
	int									m_requestCode;
	OnIabPurchaseFinishedListener		m_purchaseListener;

	public interface OnIabSetupFinishedListener
	{
		public void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		public void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnConsumeFinishedListener
	{
		public void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener
	{
		public void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public IabHelper(Context context, String base64PublicKey)
	{
		m_context = context;
		m_publicKey = base64PublicKey;
	}

	/**
	 * Binds the billing service; once it is connected, the listener learns whether it supports
	 * in-app products.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		ServiceConnection conn = new ServiceConnection()
		{
			public void onServiceDisconnected(ComponentName name)
			{
				// Calls below use m_service without a null check, so they need the connection to
				// be live.
				m_service = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service)
			{
				m_service = IInAppBillingService.Stub.asInterface(service);
				IabResult result;
				try
				{
					// The store answers 0 when in-app products are supported; ServiceConnection
					// callbacks run on the main thread, so the listener does too.
					result = new IabResult(m_service.isBillingSupported(API_VERSION, m_context.getPackageName(), ITEM_TYPE), "Billing support");
				}
				catch (RemoteException e)
				{
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, e.toString());
				}
				listener.onIabSetupFinished(result);
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package makes the intent explicit, which bindService requires on current
		// Android.
		serviceIntent.setPackage("com.android.vending");
		m_context.bindService(serviceIntent, conn, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Asks for the owned purchases on a background thread; those whose signature does not verify
	 * are left out of the Inventory.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				final Inventory inventory = new Inventory();
				IabResult result;
				try
				{
					// A null continuation token asks for the first page of owned purchases.
					Bundle owned = m_service.getPurchases(API_VERSION, m_context.getPackageName(), ITEM_TYPE, null);
					result = new IabResult(owned.getInt("RESPONSE_CODE"), "Inventory");
					if (result.isSuccess())
					{
						ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
						// The two lists are parallel: entry i of the data pairs with entry i of
						// the signatures. A purchase that fails verification is dropped without
						// failing the query.
						for (int i = 0; i < data.size(); i++)
						{
							Purchase p = verifiedPurchase(data.get(i), signatures.get(i));
							if (p != null)
							{
								inventory.m_purchases.add(p);
							}
						}
					}
				}
				catch (RemoteException e)
				{
					// The listener still hears back, with the error code and whatever inventory
					// was built, here empty.
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, e.toString());
				}

				// The anonymous Runnable can capture only final locals, and result is assigned on
				// two paths.
				final IabResult r = result;
				m_mainHandler.post(new Runnable()
				{
					public void run()
					{
						listener.onQueryInventoryFinished(r, inventory);
					}
				});
			}
		}).start();
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				IabResult result;
				try
				{
					result = new IabResult(m_service.consumePurchase(API_VERSION, m_context.getPackageName(), purchase.getToken()), "Consume " + purchase.getSku());
				}
				catch (RemoteException e)
				{
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, e.toString());
				}

				final IabResult r = result;
				m_mainHandler.post(new Runnable()
				{
					public void run()
					{
						listener.onConsumeFinished(purchase, r);
					}
				});
			}
		}).start();
	}

	/**
	 * Starts the store's buy intent on the main thread; its result reaches handleActivityResult.
	 */
	public void launchPurchaseFlow(final Activity act, final String sku, final int requestCode, final OnIabPurchaseFinishedListener listener)
	{
		// Posted to the main thread, where onActivityResult also runs, so m_requestCode and
		// m_purchaseListener are written and read on one thread.
		m_mainHandler.post(new Runnable()
		{
			public void run()
			{
				try
				{
					Bundle buy = m_service.getBuyIntent(API_VERSION, m_context.getPackageName(), sku, ITEM_TYPE, "");
					int response = buy.getInt("RESPONSE_CODE");
					// A refused buy returns before the flow state is set, so no later activity
					// result can be taken for it.
					if (response != 0)
					{
						listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
						return;
					}
					DebugLog.d("BILLING", "Launching purchase flow for " + sku);
					// Stored only once a buy intent exists; handleActivityResult needs both the
					// code and a non-null listener to claim a result.
					m_requestCode = requestCode;
					m_purchaseListener = listener;
					PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
					act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				}
				catch (Exception e)
				{
					// Clears a listener that was stored before startIntentSenderForResult threw,
					// so a later result with the same code is not taken as this flow's.
					m_purchaseListener = null;
					listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, e.toString()), null);
				}
			}
		});
	}

	/**
	 * Finishes the running purchase flow; false when the result is not for it.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A null listener means no flow runs or it already finished, so a second result with the
		// same code returns false and reaches the activity.
		if (requestCode != m_requestCode || m_purchaseListener == null)
		{
			return false;
		}
		OnIabPurchaseFinishedListener listener = m_purchaseListener;
		// Cleared before the listener runs, so each flow is reported once.
		m_purchaseListener = null;

		// A missing extra reads as 0. Trace: RESULT_OK with an intent lacking the purchase extras
		// keeps 0, verifiedPurchase then gets null data, throws inside its try and returns null,
		// and the check below turns that into -3.
		int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", 0);
		Purchase purchase = null;
		if (resultCode == Activity.RESULT_CANCELED)
		{
			// Cancelling wins over any response code, including the -3 given for null data.
			response = IABHELPER_USER_CANCELLED;
		}
		else if (resultCode == Activity.RESULT_OK && response == 0)
		{
			purchase = verifiedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
		}
		// A success code without a verified purchase becomes -3, e.g. a result signed by a key
		// other than m_publicKey, or a resultCode that is neither OK nor cancelled.
		if (purchase == null && response == 0)
		{
			response = IABHELPER_BAD_RESPONSE;
		}
		listener.onIabPurchaseFinished(new IabResult(response, response == 0 ? "Purchase successful" : "Purchase failed"), purchase);
		return true;
	}

	/**
	 * Only logs; nothing is sent to the service.
	 */
	public void handledPurchase(Purchase p)
	{
		DebugLog.d("BILLING", "Handled " + p);
	}

	/**
	 * The purchase, when its data is signed (SHA1withRSA) by the key given to this helper; else null.
	 */
	Purchase verifiedPurchase(String purchaseData, String signature)
	{
		try
		{
			Signature s = Signature.getInstance("SHA1withRSA");
			// The key is decoded and parsed on each call; a key that does not decode or parse
			// throws into the catch below, so that call returns null.
			s.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(m_publicKey, Base64.DEFAULT))));
			// getBytes() uses the default charset, UTF-8 on Android, so the signer must have
			// signed the same bytes.
			s.update(purchaseData.getBytes());
			if (s.verify(Base64.decode(signature, Base64.DEFAULT)))
			{
				// The constructor throws JSONException when productId or purchaseToken is missing,
				// which also ends in null.
				return new Purchase(purchaseData, signature);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		DebugLog.w("BILLING", "Purchase not verified: " + purchaseData);
		return null;
	}
}
