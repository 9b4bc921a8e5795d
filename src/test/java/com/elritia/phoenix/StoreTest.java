/*
 * Exercises DDStore end to end: setUp starts the demo activity, routes the billing bind intent to
 * a StandInBillingService object that offers one priced product, and runs Engine.initStore until
 * the store has its service. Tests then set up the product list, buy, restore and complete
 * purchases, and check the engine calls, from nativeDoValidatePurchase with product, payload,
 * token and index to the unlock and process completion after CompleteValidPurchase and
 * DDStore.update. One test posts a receipt to a local server and decrypts the body with DDCrypt.
 */
package com.elritia.phoenix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;
import com.elritia.footballkicks.DDCrypt;
import com.elritia.footballkicks.DemoActivity;
import com.elritia.footballkicks.Engine;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The in-app store, set up by the renderer's javaInitStore against the billing stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreTest
{
	/**
	 * Only index 0 is given a price in setUp; index 1 never is.
	 */
	private static final String[] PRODUCTS = {"com.elritia.coins100", "com.elritia.fkunlock"};

	private DemoActivity m_activity;
	private StandInBillingService m_billing;
	private DDStore m_store;

	@Before
	public void setUp() throws Exception
	{
		m_activity = Engine.start().get();
		// DDStore keeps this state in static fields, so each is set back before the store is
		// built, keeping one test's prices, service and purchase from reaching the next.
		DDStore.m_priceTaskHasExecuted = false;
		DDStore.m_v3BillingService = null;
		DDStore.m_purchaseComplete = false;
		DDStore.m_productBoughtId = -1;
		DDStore.m_productPrices = null;
		m_billing = new StandInBillingService(m_activity);
		m_billing.addProduct(PRODUCTS[0], "0.99");
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// The bind intent for the billing package is answered with m_billing, so DDStore's bind
		// connects to this object.
		shadowOf(m_activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), m_billing);

		Engine.initStore(m_activity);
		// Runs the queued main-thread work, including the service connection, so the billing
		// service is set before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
		m_store = DDStore.m_instance;
		assertNotNull(DDStore.m_v3BillingService);
		assertArrayEquals(new Object[] {"nativeStatusUpdate", 0}, Engine.calls("nativeStatusUpdate").get(0));
	}

	private void setupProducts(String receiptUrl)
	{
		// The 5 comes back as gid=5 in the receipt body; clone hands the store its own copy of the
		// ids.
		m_store.setupProducts(5, PRODUCTS.clone(), receiptUrl, receiptUrl);
	}

	/** What the engine does with a purchase to validate: completes it, then the next update hands on the unlock. */
	private void validateAndComplete(int index, boolean restored)
	{
		// Element [4] of the validation call is the product index.
		assertEquals(index, Engine.calls("nativeDoValidatePurchase").get(0)[4]);
		Engine.clear();
		m_store.CompleteValidPurchase(index);
		DDStore.update();
		// The unlock carries quantity 1 and the restored flag as expected.
		assertArrayEquals(new Object[] {"nativeItemUnlocked", index, 1, restored}, Engine.calls("nativeItemUnlocked").get(0));
		assertEquals(1, Engine.calls("nativeProcessComplete").size());
		Engine.clear();
	}

	@Test
	public void paidPurchaseEndToEnd() throws Exception
	{
		assertEquals("...", m_store.getPrice(0));
		setupProducts("http://127.0.0.1/receipt");
		// Prices fill in after setupProducts; polls in steps of 10 ms, for up to 1000 tries, while
		// product 0 still shows the placeholder.
		for (int i = 0; i < 1000 && m_store.getPrice(0).equals("..."); i++)
			Thread.sleep(10);
		assertEquals("0.99", m_store.getPrice(0));
		assertEquals("...", m_store.getPrice(1));
		assertFalse(m_store.anythingBought());

		Engine.clear();
		m_store.buy(0);
		// purchase records the payload from the getBuyIntent that buy made, and the result comes
		// back as request 1001 with that data.
		String data = m_billing.purchase(PRODUCTS[0]);
		m_activity.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", data));
		Object[] validate = Engine.calls("nativeDoValidatePurchase").get(0);
		assertEquals(PRODUCTS[0], validate[1]);
		assertEquals(new org.json.JSONObject(data).getString("developerPayload"), validate[2]);
		// The payload is 64 characters, and the token comes from the first order: token.1 plus the
		// product id.
		assertEquals(64, ((String)validate[2]).length());
		assertEquals("token.1.com.elritia.coins100", validate[3]);
		validateAndComplete(0, false);

		// The consumable was consumed, and the saved transaction survives a new setup.
		assertEquals(8, m_billing.consumePurchase(3, "", "token.1.com.elritia.coins100"));
		setupProducts("http://127.0.0.1/receipt");
		assertEquals(1, m_store.productQuantity(0));
		assertEquals(0, m_store.productQuantity(1));
		assertTrue(m_store.anythingBought());
	}

	@Test
	public void ownedProductsAreValidatedOnBuyAndRestore() throws Exception
	{
		setupProducts("http://127.0.0.1/receipt");
		// Owning product 1 first makes getBuyIntent answer already owned (7), and buy still leads
		// to validation.
		m_billing.purchase(PRODUCTS[1]);
		Engine.clear();
		m_store.buy(1);
		validateAndComplete(1, false);

		// Restoring finds the same owned order and validates it with restored set true.
		m_store.restore();
		validateAndComplete(1, true);
		// The same order again: its saved transaction is kept once.
		assertEquals(1, m_store.productQuantity(1));
	}

	@Test
	public void failuresReachTheEngine() throws Exception
	{
		setupProducts("http://127.0.0.1/receipt");
		Engine.clear();
		// Four failing calls follow: a cancelled result with no data, a restore, completing index
		// 0 though nothing was bought, and buying with no service; their error codes are compared
		// as one list, in order.
		m_activity.onActivityResult(1001, Activity.RESULT_CANCELED, null);
		m_store.restore();
		m_store.CompleteValidPurchase(0);
		DDStore.m_v3BillingService = null;
		m_store.buy(0);
		assertEquals("[-1, 572662306, -1431655766, -1]", Engine.calls("nativeError").stream().map(c -> c[1]).toList().toString());
	}

	@Test
	public void receiptIsPostedEncrypted() throws Exception
	{
		HttpServer server = Engine.server();
		StringBuffer body = new StringBuffer();
		server.createContext("/receipt", exchange -> {
			body.append(new String(exchange.getRequestBody().readAllBytes()));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		try {
			setupProducts(Engine.url(server, "/receipt"));
			DDStore.setDeviceID("device1");
			m_store.sendReceipt(PRODUCTS[0], "order.7");
		} finally {
			server.stop(0);
		}
		// The body is s= followed by the encrypted text; crypt on the copy turns it back in place.
		assertEquals("s=", body.substring(0, 2));
		StringBuffer plain = new StringBuffer(body.substring(2));
		DDCrypt.setup().crypt(plain);
		// The plain text is 8 capital letters, then time, sid=2, the device id set above, num=1,
		// the gid from setupProducts, the product id and the order id, each ending with &.
		assertTrue(plain.toString(), plain.toString().matches("[A-Z]{8}time=-?\\d+&sid=2&did=device1&num=1&gid=5&pid=com.elritia.coins100&tid=order.7&"));
	}
}
