package com.ff0000.kwazycupcakes;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;

import java.util.Iterator;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (mvn test -Dtest=GameStart): does the device's part, starts mango and shows the log.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart
{
	/**
	 * Binds the stand-in store for the billing intent, selling each SKU of purchases.json.
	 */
	static StandInBillingService bindStore()
	{
		Application app = RuntimeEnvironment.getApplication();
		StandInBillingService store = new StandInBillingService(app);
		Iterator<String> skus = mango.readPurchases(app).keys();
		for (int i = 0; skus.hasNext(); i++)
		{
			// The first SKU gets $0.99, the second $1.99, the third $2.99.
			store.sell(skus.next(), "$" + i + ".99");
		}
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// bindService calls with an equal intent get this binder, so action and package must match
		// IabHelper's.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "StandInBillingService"), store);
		return store;
	}

	/**
	 * Runs the main looper until done, for at most five seconds.
	 */
	static void await(BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
		{
			// Idling runs posted main-thread work; the sleep lets background billing threads
			// finish.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void start() throws InterruptedException
	{
		ShadowLog.stream = System.out;
		// Bound before the activity is built, which binds billing in onCreate.
		bindStore();
		mango game = Robolectric.buildActivity(mango.class).setup().get();
		await(() -> game.m_billing.billingAvailable());
	}
}
