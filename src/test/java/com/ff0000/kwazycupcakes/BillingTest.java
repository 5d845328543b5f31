package com.ff0000.kwazycupcakes;

import static com.ff0000.kwazycupcakes.GameStart.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.StandInBillingService;
import com.pridatro.billing.google.GoogleBillingHelper;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
	StandInBillingService				m_store;
	ActivityController<mango>			m_controller;
	mango								m_game;
	KeyPair								m_keys;

	@Before
	public void setUp() throws Exception
	{
		// Bound before the activity is built, so the binding made in its onCreate finds the store.
		m_store = GameStart.bindStore();
		m_controller = Robolectric.buildActivity(mango.class).setup();
		m_game = m_controller.get();
		m_keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
	}

	List<String> logged(String prefix)
	{
		List<String> found = new ArrayList<String>();
		// Only the tag the activity's callbacks use; the prefix picks purchase, price or restore
		// lines.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAME"))
		{
			if (item.msg.startsWith(prefix))
			{
				found.add(item.msg);
			}
		}
		return found;
	}

	String[] signed(KeyPair keys, String sku, String token) throws Exception
	{
		String data = "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\"}";
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign(keys.getPrivate());
		s.update(data.getBytes());
		// NO_WRAP keeps the signature on one line; the helper decodes it with Base64.DEFAULT,
		// which accepts that form.
		return new String[] { data, Base64.encodeToString(s.sign(), Base64.NO_WRAP) };
	}

	void own(String[] purchase) throws Exception
	{
		m_store.addPurchase(purchase[0], purchase[1]);
	}

	GoogleBillingHelper billing(String key)
	{
		return new GoogleBillingHelper(m_game, key, mango.readPurchases(m_game), m_game);
	}

	GoogleBillingHelper billingWithTestKey() throws Exception
	{
		GoogleBillingHelper billing = billing(Base64.encodeToString(m_keys.getPublic().getEncoded(), Base64.NO_WRAP));
		// A helper's calls need its service connected, so the test waits until it reports billing
		// available.
		await(() -> billing.billingAvailable());
		return billing;
	}

	/**
	 * Starts buying sku and hands the store's answer to the game's onActivityResult.
	 */
	void buy(String sku, int resultCode, Intent data) throws Exception
	{
		ShadowActivity game = shadowOf(m_game);
		// The launch runs later through the main handler, so the old request lets the wait below
		// see when the new one arrives.
		ShadowActivity.IntentSenderRequest before = game.getLastIntentSenderRequest();
		m_game.m_billing.startPurchase(sku);
		await(() -> game.getLastIntentSenderRequest() != before);
		// Uses the request code the helper launched with, so handleActivityResult claims this
		// result.
		m_game.onActivityResult(game.getLastIntentSenderRequest().requestCode, resultCode, data);
	}

	Intent paid(String[] purchase)
	{
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase[0]).putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
	}

	List<String> owned()
	{
		return m_store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
	}

	@Test
	public void startSetsUpBillingAndRestoresNothingUnpaid() throws Exception
	{
		await(() -> m_game.m_billing.billingAvailable());
		// With nothing owned, the expected log is one restore line with an empty product id.
		assertEquals(List.of("restore "), logged("restore"));
	}

	@Test
	public void pricesComeFromTheStore() throws Exception
	{
		GoogleBillingHelper billing = billing(mango.PUBLIC_KEY);
		// "N/A" before the service connects. bindStore prices the i-th catalogue key at "$i.99",
		// so these expectations put gems_pack at index 0 and extra_levels at 2; a SKU the store
		// does not sell gives "".
		assertEquals("N/A", billing.getProductPrice("gems_pack"));
		await(() -> billing.billingAvailable());
		assertEquals("$0.99", billing.getProductPrice("gems_pack"));
		assertEquals("", billing.getProductPrice("unsold"));

		billing.getProductInfo(new String[] { "gems_pack", "unsold", "extra_levels" });
		// Two lines, because the unsold SKU gets no price callback.
		await(() -> logged("price").size() == 2);
		assertEquals(List.of("price gems_pack $0.99", "price extra_levels $2.99"), logged("price"));
	}

	@Test
	public void restoreReportsVerifiedPurchasesAndConsumesConsumables() throws Exception
	{
		GoogleBillingHelper billing = billingWithTestKey();
		own(signed(m_keys, "gems_pack", "t1"));
		own(signed(m_keys, "android.test.purchased", "t2"));
		own(signed(m_keys, "extra_levels", "t3"));
		// Signed by another key pair, so this purchase fails verification.
		own(signed(KeyPairGenerator.getInstance("RSA").generateKeyPair(), "gold_pack", "t4"));
		ShadowLog.clear();

		billing.restorePurchases();
		// The expected lists say the two other verified purchases are consumed, extra_levels is
		// reported but kept, and gold_pack is neither reported nor consumed.
		await(() -> owned().equals(List.of("extra_levels", "gold_pack")));
		assertEquals(List.of("restore gems_pack", "restore android.test.purchased", "restore extra_levels"), logged("restore"));
	}

	@Test
	public void buyReportsTheSignedPurchaseAndConsumesIt() throws Exception
	{
		// Replaces the game's helper, so onActivityResult reaches one that trusts the test key.
		m_game.m_billing = billingWithTestKey();
		String[] purchase = signed(m_keys, "gems_pack", "t1");
		// The store must own the purchase so the consume that follows has a token to remove,
		// emptying owned().
		own(purchase);

		buy("gems_pack", Activity.RESULT_OK, paid(purchase));
		String reported = logged("purchase").get(0);
		// This success reaches the callback with code 1.
		assertTrue(reported, reported.startsWith("purchase gems_pack 1 " + purchase[1] + " {"));
		assertTrue(reported, reported.contains("\"purchaseToken\":\"t1\""));
		await(() -> owned().isEmpty());
	}

	@Test
	public void buyFailuresReportCancelAndFailure() throws Exception
	{
		await(() -> m_game.m_billing.billingAvailable());
		buy("gems_pack", Activity.RESULT_CANCELED, null);
		// Signed with the test key, while the game's helper holds the placeholder key:
		// verification fails, so response 0 becomes -3 and the purchase fails.
		buy("gems_pack", Activity.RESULT_OK, paid(signed(m_keys, "gems_pack", "t1")));
		// The store's code 7 is not success, so no purchase is read.
		buy("gems_pack", Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 7));
		m_game.m_billing.startPurchase("unsold");
		await(() -> logged("purchase").size() == 4);
		// Every failure has an empty id and signature and null JSON; only the cancel carries -1.
		assertEquals(List.of("purchase  -1  null (Purchase failed)", "purchase  0  null (Purchase failed)", "purchase  0  null (Purchase failed)", "purchase  0  null (Unable to buy unsold)"), logged("purchase"));
	}

	@Test
	public void shutDownUnbindsTheService() throws Exception
	{
		await(() -> m_game.m_billing.billingAvailable());
		m_controller.pause().stop().destroy();
		// Destroying the activity must unbind exactly the one connection startSetup bound.
		assertEquals(1, shadowOf(m_game.getApplication()).getUnboundServiceConnections().size());
	}
}
