/*
 * Bridges in-app purchasing between a native game layer and the Android in-app billing service,
 * and keeps a local count of bought products in preferences. setup creates a singleton, binds the
 * billing service and stores the activity, handler and preferences in static fields that the other
 * methods read, so it has to run first; setupProducts must then supply product IDs before buying,
 * pricing or counting. A purchase goes from buy or restore (or onActivityResult) into a
 * TransientPurchase keyed by product index and is handed to nativeDoValidatePurchase.
 * CompleteValidPurchase then consumes the item where needed, saves the transaction and raises
 * flags that update reports on its next call. postData exchanges receipts and a key with a server
 * over HTTP, with the payload passed through the crypt object.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.SparseArray;

import com.android.vending.billing.IInAppBillingService;
import com.elritia.footballkicks.DDCrypt;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONObject;

/**
 * All state except the pending purchase fields is static, so the singleton in m_instance and the
 * static helpers see the same data; the constructor alone leaves those statics unset.
 */
public class DDStore {
	
	public static DDStore m_instance;
	
	/**
	 * Number of preference slots for saved transactions; when all are taken by other IDs, a new
	 * transaction finds no slot and nothing is written.
	 */
	protected static final int TRANSACTION_COUNT_MAX = 32; 
	protected static final int ANDROID_SYSTEM_ID = 2;
	/**
	 * Default for absent preference keys; a slot holding it counts as free when saving and ends
	 * the scan when loading.
	 */
	protected static final String PREFERENCES_NONE = "_NONE";
	protected static String m_deviceID = "";
	
	protected static Activity m_activity;
	protected static SharedPreferences m_preferences;
	protected static String[] m_products;
	protected static String m_duBerry;
	protected static int m_gameId;
	protected static URL m_receiptUrl;
	protected static URL m_restoreUrl;
	protected static URL m_keyUrl;
	protected static DDCrypt m_crypt;
	protected static int[] m_productQuantities;
	protected static String[] m_productPrices;
	protected static Handler m_handler;
	protected static IInAppBillingService m_v3BillingService;
	protected static ServiceConnection m_serviceConnection;
	/**
	 * Product index waiting to be reported by update; -1 means none.
	 */
	protected static int m_productBoughtId = -1;
	/**
	 * Set by CompleteValidPurchase and cleared by update, so each completion is reported once.
	 */
	protected static boolean m_purchaseComplete = false;
	protected static boolean m_restore = false;
	
	/**
	 * Codes found under RESPONSE_CODE in billing service bundles; buy compares them through the
	 * value field.
	 */
	public enum RESPONSE_CODES {
		BILLING_RESPONSE_RESULT_OK(0), BILLING_RESPONSE_RESULT_USER_CANCELED(1),
		BILLING_RESPONSE_RESULT_THIS_ONES_UNDOCUMENTED_OR_NOT_USED(2), 
		BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE(3),
		BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE(4),
		BILLING_RESPONSE_RESULT_DEVELOPER_ERROR(5),
		BILLING_RESPONSE_RESULT_ERROR(6),
		BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED(7), BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED(8);
		private int value;
		private RESPONSE_CODES(int value) {
			this.value = value;
		}
	}
	
	protected static boolean m_priceTaskHasExecuted = false;
	
	/**
	 * Calls the required internal native initialization function.
	 * @param activity
	 * @param handler
	 */
	public DDStore(Activity activity, Handler handler) {
		// Native initialisation runs here for a new instance and again in setup whenever the
		// singleton is reused.
		nativeInit();
		m_transientPurchases = new SparseArray<DDStore.TransientPurchase>();
	}
	
	/**
	 * The real constructor. Sometimes you want an object but you don't want it
	 * new. Updates the singleton object reference with a new instance if required.
	 * @param activity
	 * @param handler
	 * @return
	 */
	public static DDStore setup(Activity activity, Handler handler) {
		// A later call keeps the first activity, handler and service binding and only repeats
		// native initialisation.
		if (m_instance != null) {
			m_instance.nativeInit();
			return m_instance;
		} else {
			m_activity = activity;
			m_handler = handler;
			m_instance = new DDStore(m_activity, m_handler);
			m_crypt = DDCrypt.setup();
			m_preferences = m_activity.getPreferences(Activity.MODE_PRIVATE);
			// Reports status 0 (supported) at once, before the service binding has completed.
			m_instance.onBillingSupported(true);
			// The bound service is kept in a static that buy, restore, PriceTask and
			// CompleteValidPurchase use; it is null until connection and again after a disconnect.
			m_serviceConnection = new ServiceConnection() {
				@Override
				public void onServiceDisconnected(ComponentName name) {
					m_v3BillingService = null;
				}
				@Override
				public void onServiceConnected(ComponentName name,
						IBinder service) {
					m_v3BillingService = IInAppBillingService.Stub.asInterface(service);
					if (!m_priceTaskHasExecuted && m_products != null && m_products[0] != null && m_productPrices != null) {
						String price = m_productPrices[0];
					}
				}
			};
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			// Setting the package makes the bind intent explicit; recent Android versions reject
			// binding a service with an implicit intent.
			serviceIntent.setPackage("com.android.vending");
			m_activity.bindService(serviceIntent, m_serviceConnection, Context.BIND_AUTO_CREATE);
			return m_instance;
		}
	}
	
	/**
	 * Runs only when this object is garbage-collected, which cannot happen while m_instance still
	 * refers to it.
	 */
	protected void finalize () {
		if (m_serviceConnection != null) {
			m_activity.unbindService(m_serviceConnection);
		}
	}
	
	/**
	 * Reports a completed purchase, if any, to the native side.
	 */
	public static void update() {
		// Turns the flags left by CompleteValidPurchase into native calls on the caller's thread:
		// one unit of the bought product with its restore flag, then the completion signal.
		if (m_instance != null && m_purchaseComplete)
		{
			if (m_productBoughtId > -1) {
				m_instance.nativeItemUnlocked(m_productBoughtId, 1, m_restore);
				m_productBoughtId = -1;
			}
			m_instance.nativeProcessComplete();
			m_purchaseComplete = false;
		}
	}
	
	/**
	 * To send unique data from the game in the DDStore receipts.
	 * @param value
	 */
	public static void setDeviceID(String value) {
		m_deviceID = value;
	}
	
	public void buyV2(int productIndex) {
		if (m_products != null && m_products.length > productIndex && m_products[productIndex] != null) {
			
			System.out.println(m_products[productIndex]);
		}
	}
	
	/**
	 * Random payload sent with the last buy request; onActivityResult drops, without any error
	 * callback, results whose developerPayload differs.
	 */
	private String m_pendingPayload = null;
	/**
	 * Product index the next result or validation refers to; CompleteValidPurchase sets it to -1
	 * after a completed purchase.
	 */
	private int m_pendingProductIndex = 0;
	/**
	 * Initiate a purchase sequence. Will return details via jni.
	 * @param productIndex
	 */
	public void buy(int productIndex) {
		final String testProduct = "inapp:" + m_activity.getPackageName() + ":android.test.purchased";
		try {
			// The payload is stored before the request so the later result can be matched against
			// it.
			m_pendingPayload = generatePayload();
			m_pendingProductIndex = productIndex;
			// API version 3 request for a managed item; while the service is unbound this throws,
			// and the catch below reports nativeError(-1).
			final Bundle buyIntentBundle = m_v3BillingService.getBuyIntent(3, m_activity.getPackageName(),
					m_products[productIndex], "inapp", m_pendingPayload);
			// A missing code reads as -1 and so takes the failure branch.
			final int response = buyIntentBundle.getInt("RESPONSE_CODE", -1);
			if (response == RESPONSE_CODES.BILLING_RESPONSE_RESULT_OK.value) {
				final PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// Request code 1001 is the one onActivityResult accepts; the activity has to pass
				// its own result on to that method.
				m_activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(),
									Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
			} else if (response == RESPONSE_CODES.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED.value) {
				// For an item already owned, the existing purchase is looked up and sent to
				// validation like a new one, so CompleteValidPurchase can consume and grant it.
				final Bundle ownedItems = m_v3BillingService.getPurchases(3, m_activity.getPackageName(), "inapp", null);
				final int response2 = ownedItems.getInt("RESPONSE_CODE");
				if (response2 == 0) {
					final ArrayList<String> owned = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					final ArrayList<String> ownedData = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					// The item and data lists are parallel: entry i of one describes entry i of
					// the other.
					for (int i = 0; i < owned.size(); i++) {
						if (owned.get(i).equals(m_products[productIndex])) {
							final String data = ownedData.get(i);
							JSONObject ob = new JSONObject(data);
							final String token = ob.getString("purchaseToken");
							final String payload = ob.getString("developerPayload");
							final String productId = ob.getString("productId");
							Random rand = new Random();
							String orderId = "";
							orderId+=(char)Math.abs(rand.nextInt(1000));
							try {
								orderId = ob.getString("orderId");
							} catch(Exception e) {System.out.print("orderId was not set");}
							final TransientPurchase tmp = new TransientPurchase();
							tmp.ID = productId;
							tmp.token = token;
							tmp.payload = payload;
							tmp.orderId = orderId;
							m_pendingProductIndex = productIndex;
							m_transientPurchases.put(m_pendingProductIndex, tmp);
							nativeDoValidatePurchase(productId, payload, token,
									m_pendingProductIndex, orderId);
							// Pushing i past the end stops the loop after the first matching item.
							i = owned.size() + 1;
						}
					}
				}
			} else {
				// -1 is the single code this class reports for any failed request, cancel or
				// exception.
				nativeError(-1);
				System.out.print("Purchase failure, response code = ");
				System.out.println(response);
			}
				
		} catch (Exception e) {
			e.printStackTrace();
			nativeError(-1);
		}
	}
	
	/**
	 * Purchases awaiting validation keyed by product index; a second purchase of the same index
	 * replaces the first entry.
	 */
	private SparseArray<TransientPurchase> m_transientPurchases = null;
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results carrying other request codes are ignored here.
		if (requestCode == 1001) {
			if (resultCode == Activity.RESULT_OK) {
				final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				try {
					JSONObject jo = new JSONObject(purchaseData);
					// optString does not throw on a missing payload; such a result then fails the
					// match below and is ignored.
					String payload = jo.optString("developerPayload");
					if (payload.equals(m_pendingPayload)) {
						String token = jo.getString("purchaseToken");
						String productId = jo.getString("productId");
						Random rand = new Random();
						String orderId = "";
						orderId+= (char)Math.abs(rand.nextInt(1000));
						try {
							orderId = jo.getString("orderId");
						} catch(Exception e) {System.out.print("orderId was not set");}
						TransientPurchase tmp = new TransientPurchase();
						tmp.ID = productId;
						tmp.token = token;
						tmp.payload = payload;
						tmp.orderId = orderId;
						// Marks a fresh purchase, so update later reports restored as false.
						tmp.restore = false;
						m_transientPurchases.put(m_pendingProductIndex, tmp);
						nativeDoValidatePurchase(productId, payload, token,
								m_pendingProductIndex, orderId);
					}
				} catch (Exception e) {
					nativeError(-1);
				}
			} else {
				// A cancelled or failed purchase flow.
				nativeError(-1);
			}
		}
	}
	
	/**
	 * Takes the index passed earlier to nativeDoValidatePurchase and requires a stored purchase
	 * whose ID equals the configured product ID at that index.
	 */
	public void CompleteValidPurchase(int productIndex) {
			TransientPurchase tmp = m_transientPurchases.get(productIndex);
			try {
			if (tmp != null && tmp.ID.equals(m_products[productIndex])) {
				int consumed = 0;
				// IDs containing any of these substrings are consumed, which lets the item be
				// bought again; for others consumed stays 0. Example: an ID containing "coins" is
				// consumed, one containing "fkunlock" is not.
				if (m_products[productIndex].contains("tokens") || m_products[productIndex].contains("coins") || m_products[productIndex].contains("credits") || m_products[productIndex].contains("positions") || m_products[productIndex].contains("paid") || m_products[productIndex].contains("continue"))    {
					consumed = m_v3BillingService.consumePurchase(3, m_activity.getPackageName(), tmp.token);
				}
				System.out.println("Consumed");
				System.out.println(consumed);
				// The consume call returns 0 on success; an ID containing "fkunlock" is saved even
				// when that call returned another code.
				if (consumed == 0 || m_products[productIndex].contains("fkunlock")) {
					System.out.println("Saving Transaction at time of purchase");
					// The order ID is used as the transaction ID, so a repeated order ID rewrites
					// its existing slot instead of taking a new one.
					transactionSave(m_products[productIndex], tmp.orderId, false);
					m_transientPurchases.remove(productIndex);
					m_pendingProductIndex = -1;
					m_productBoughtId = productIndex;
					// update picks these up; m_restore tells it whether the purchase came from
					// restore.
					m_purchaseComplete = true;
					m_restore = tmp.restore;
				} else {
					nativeError(~0x55555555);
				}
			} else {
				nativeError(~0x55555555);
			}
		} catch (Exception e) {
			nativeError(~0x55555555);
		}
	}
	
	public void onBillingSupported(boolean supported) {
		if (supported) {
			// 0 means supported; -3 equals DDS_SM_FAIL_NOT_AUTHORISED.
			nativeStatusUpdate(0);
		} else {
			nativeStatusUpdate(-3);
		}
	}
	
	/**
	 * Builds 64 characters from SecureRandom, each from code points 48 to 89: digits, the symbols
	 * : ; < = > ? @ and upper-case A to Y.
	 */
	private static String generatePayload() {
		SecureRandom random = new SecureRandom();
		String payload = "";
		for (int i = 0; i < 64; i++) {
			payload+=(char)(random.nextInt(42) + 48);
		}
		return payload;
	}

	/**
	 * Pass in an array of the product IDs for this app, and urls for both
	 * contacting the purchase servers and tracking system.
	 * @param gid
	 * @param products
	 * @param receiptUrl
	 * @param restoreUrl
	 */
	public void setupProducts(int gid, String[] products, String receiptUrl, String restoreUrl)
	{
		// The caller's array is kept by reference; it must hold at least one element, since
		// element 0 is read below.
		m_products = products;
		m_gameId = gid;
		
		// Prefixes the store host with a scheme so the URL constructor accepts it.
		receiptUrl = receiptUrl.replace("www.store.example", "http://www.store.example");
		restoreUrl = restoreUrl.replace("www.store.example", "http://www.store.example");
		
		// If a URL is malformed, that field and the ones after it keep their earlier values, null
		// on the first call.
		try {
			m_receiptUrl = new URL(receiptUrl);
			m_restoreUrl = new URL(restoreUrl);
			m_keyUrl = new URL("http://www.store.example/purchasetrack/getAID.php");
		} catch (MalformedURLException e) {
		}

		// Needs m_preferences from setup; counts are rebuilt against the new product list.
		transactionsLoadAll();
		
		// A fresh array is all null, so the check below passes on the first call and getPrice
		// shows "..." until PriceTask fills it.
		m_productPrices = new String[products.length];
		if (!m_priceTaskHasExecuted && m_products != null && m_products[0] != null && (m_productPrices == null || m_productPrices[0] == null)) {
			try {
				// AsyncTask is created and executed on the UI thread, as Android requires.
				m_activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						m_priceTask = new PriceTask();
						m_priceTask.execute();
					}
				});
			}
			catch (Exception ex)
			{
				System.out.println("javaSetupOpenFeint: ");
				ex.printStackTrace();
			}
		}
	}
	
	protected static PriceTask m_priceTask;
	/**
	 * Fetches display prices in the background; the static flag limits it to a single run per
	 * process.
	 */
	private class PriceTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			if (m_priceTaskHasExecuted) {
				return null;
			}
			m_priceTaskHasExecuted = true;
			for(int i = 0; i < m_products.length; i++) {
				// Placeholder shown while prices load.
				m_productPrices[i] = "...";
			}
			// Polls every 10 ms until the service connection has set the service.
			while(m_v3BillingService==null) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			ArrayList<String> skuList = new ArrayList<String> (Arrays.asList(m_products));
			Bundle querySkus = new Bundle();
			querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
			try {
				final Bundle skuDetails = m_v3BillingService.getSkuDetails(3, m_activity.getPackageName(),
						"inapp", querySkus);
				int response = skuDetails.getInt("RESPONSE_CODE");

				// Only a zero response updates prices; otherwise each entry keeps "...".
				if (response == 0) {
					ArrayList<String> responseList
					   = skuDetails.getStringArrayList("DETAILS_LIST");

					for (String thisResponse : responseList) {
					  JSONObject object;

					  try {
						  object = new JSONObject(thisResponse);

					    String sku = object.getString("productId");
					    String price = object.getString("price");
					     // Each returned SKU is matched against every configured product, so
					     // duplicate IDs all get the price; a detail entry that fails to parse is
					     // skipped.
					     for (int i = 0; i < m_products.length; i++) {
								if (m_products[i].equals(sku)) {
									m_productPrices[i] = price;
								}
					     }
					    } catch (Exception e) {
					  }
					}
				}		
			} catch (RemoteException e) {
			}
			return null;
		}
	}
	
	public String getPrice(int productIndex) {
		// Returns "..." for an index past the end or a price not yet fetched.
		if (m_productPrices != null && productIndex < m_productPrices.length && m_productPrices[productIndex] != null) {
		return m_productPrices[productIndex];
		} else {
			return "...";
		}
	}

	public static String getKey() {
		// A blocking GET, so it must not run on the UI thread; a failed request gives an empty
		// reply and therefore an empty key.
		String encKey = m_instance.postData(m_keyUrl, null);
		String returnKey = decrypt(encKey);
		return returnKey;
	}

	protected void sendReceipt(String productId, String orderId)
	{
		// Builds a body such as "time=123&sid=2&did=abc&num=1&gid=7&pid=coins100&tid=order1&",
		// where time is System.nanoTime and not a wall-clock time, then sends it encrypted as
		// field s.
		StringBuffer data = new StringBuffer();
		addProperty(data, "time", System.nanoTime());
		addProperty(data, "sid", ANDROID_SYSTEM_ID);
		addProperty(data, "did", m_deviceID);
		addProperty(data, "num", 1);
		addProperty(data, "gid", m_gameId);
		addProperty(data, "pid", productId);
		addProperty(data, "tid", orderId);
		postData(m_receiptUrl, "s=" + encrypt(data));
	}
	
	/**
	 * Sends a POST with data when given, otherwise a GET; returns the body as text, or an empty
	 * string after any exception.
	 */
	protected String postData(URL url, String data)
	{
		HttpURLConnection urlConnection = null;
		String returnVal = "";
		try {
			urlConnection = (HttpURLConnection) url.openConnection();
			if (data != null) {
				byte[] dataBytes = data.getBytes();
				urlConnection.setDoOutput(true);
				urlConnection.setRequestMethod("POST");
				urlConnection.setRequestProperty("Content-Length", "" + dataBytes.length);
				OutputStream out = urlConnection.getOutputStream();
				out.write(dataBytes);
				out.flush();
			} else {
				urlConnection.setRequestMethod("GET");
			}
			// getResponseCode forces the request to be sent before the body is read.
			urlConnection.getResponseCode();
			// Reads into one 10 KB buffer with a shrinking read length, so at most 10240 bytes are
			// kept; the loop ends at end of stream or on a zero-length read once the buffer is
			// full.
			byte[] buffer = new byte[10 * 1024];
			int bytesRead = 0;
			int totalRead = 0;
			InputStream socketStream = urlConnection.getInputStream();
			do
			{
				bytesRead = socketStream.read(buffer, totalRead, buffer.length - totalRead);
				if (bytesRead > -1)
					totalRead += bytesRead;
			} while (bytesRead > 0);
			socketStream.close();
			byte[] rxArray = new byte[totalRead];
			System.arraycopy(buffer, 0, rxArray, 0, totalRead);
			// Decoded with the platform default charset.
			returnVal = new String(rxArray);
		} catch (Exception ex)
		{
			System.out.println(ex);
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return returnVal;
	}

	/**
	 * Changes the caller's buffer: eight random letters are inserted at the front and the whole
	 * buffer is crypted in place.
	 */
	protected static String encrypt(StringBuffer data)
	{
		insertRandom(data, 0, 8);
		m_crypt.crypt(data);
		return data.toString();
	}

	/**
	 * The reply goes through stringToHex, the crypt and stringToHex again, then its first eight
	 * characters are dropped, the same count encrypt prepends; a shorter result becomes empty.
	 */
	protected static String decrypt(String data)
	{
		if (data.equals("")) {
			return "";
		} else {
			String xdata = DDCrypt.stringToHex(data);
			StringBuffer sb = new StringBuffer();
			sb.append(xdata);
			m_crypt.crypt(sb);
			xdata = DDCrypt.stringToHex(sb.toString());
			return (xdata.length() < 8) ? "" : xdata.substring(8);
		}
	}

	protected static void addProperty(StringBuffer data, String key, String value)
	{
		// Appended without escaping; each pair, the last included, ends with '&'.
		data.append(key).append('=').append(value).append('&');
	}

	protected static void addProperty(StringBuffer data, String key, int value)
	{
		data.append(key).append('=').append(value).append('&');
	}

	protected static void addProperty(StringBuffer data, String key, long value)
	{
		data.append(key).append('=').append(value).append('&');
	}
	
	/**
	 * Each letter goes in at start, so they end up in reverse order of generation; 65 plus 0 to 25
	 * gives A to Z.
	 */
	protected static void insertRandom(StringBuffer data, int start, int length)
	{
		Random crapRandom = new Random();
		for (int i = 0; i < length; ++i) {
			char c = (char)((Math.abs(crapRandom.nextInt()) % 26) + 65);
			data.insert(start, c);
		}
	}

	/**
	 * Slot i uses two keys, e.g. slot 3 uses DDStore.Transaction.Id.3 and
	 * DDStore.Transaction.ProductId.3.
	 */
	protected static String transactionIdName(int index)
	{
		return "DDStore.Transaction.Id." + index;
	}

	protected static String transactionProductIdName(int index)
	{
		return "DDStore.Transaction.ProductId." + index;
	}
	
	public class ProductTransaction
	{
		public String m_productId;
		public String m_transactionId;
		public int m_amount;
	}

	/**
	 * First looks for a slot already holding this transaction ID; if none, it recurses with erase
	 * true to take the first free slot. Example: slots 0 and 1 used, a new ID goes to slot 2.
	 * Counts are reloaded afterwards.
	 */
	protected static void transactionSave(String productId, String transactionId, boolean erase)
	{
		System.out.println("Saving Transaction");
		System.out.println(productId);
		System.out.println(transactionId);
		System.out.println(erase);
		
		boolean found = false;
		for (int i = 0; i < TRANSACTION_COUNT_MAX; ++i)
		{
			String idName = transactionIdName(i);
			String t = m_preferences.getString(idName, PREFERENCES_NONE);
			if (t.equals(transactionId) || (erase && t.equals(PREFERENCES_NONE))) {
				String productIdName = DDStore.transactionProductIdName(i);
				SharedPreferences.Editor editor = m_preferences.edit();
				editor.putString(idName, transactionId);
				editor.putString(productIdName, productId);
				// commit writes the preferences synchronously.
				editor.commit();
				found = true;
				break;
			}
		}
		
		if (!found && !erase)
			transactionSave(productId, transactionId, true);
		
		transactionsLoadAll();
	}
	
	/**
	 * Counts purchases per product by scanning slots in order and stopping at the first empty one,
	 * so slots after a gap are not counted. Example: slots coins, coins, unlock give coins 2 and
	 * unlock 1.
	 */
	protected static void transactionsLoadAll()
	{
		// Counts are rebuilt from zero on each load.
		m_productQuantities = new int[m_products.length];
		for (int i = 0; i < TRANSACTION_COUNT_MAX; ++i) {
			String productIdName = DDStore.transactionProductIdName(i);
			String productId = m_preferences.getString(productIdName, PREFERENCES_NONE);
			System.out.print("Transaction No. "); 
			System.out.print(i); 
			System.out.print("\n" + productId);
			
			if (productId.equals(PREFERENCES_NONE)) {
					break;
			} else {
				for (int j = 0; j < m_products.length; ++j) {
					if (m_products[j].equals(productId)) {
						++m_productQuantities[j];
					}
				}
			}
		}
	}
	
	public int productQuantity(int product) {
		// Returns 0 when counts are not loaded or the index is past the end.
		if (m_productQuantities != null && m_productQuantities.length > product) {
			return m_productQuantities[product];
		}
		System.out.print("QUANTITY FAILED");
		return 0;
	}
	
	public boolean anythingBought(){
		if (m_productQuantities == null || m_productQuantities.length == 0) {
			return false;
		}
		for (int i = 0; i < m_productQuantities.length; i++) {
			if (m_productQuantities[i] > 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Looks up the purchases the user already owns and starts validation of the
	 * first one that matches a known product. Reports an error if nothing is owned.
	 */
	protected void restore()
	{
		final String testProduct = "inapp:" + m_activity.getPackageName() + ":android.test.purchased";

		try {
			// Throws while the service is unbound, which the catch below reports as
			// nativeError(-1).
			final Bundle ownedItems = m_v3BillingService.getPurchases(3, m_activity.getPackageName(), "inapp", null);
			final int response = ownedItems.getInt("RESPONSE_CODE");
			if (response == 0) {
				final ArrayList<String> owned = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				final ArrayList<String> ownedData = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				// Only the first owned item that matches a configured product is validated:
				// setting i past the end and breaking ends both loops.
				for (int i = 0; i < owned.size(); i++) {
					for (int e = 0; e < m_products.length; e++) {
						if (owned.get(i).equals(m_products[e])) {
							final String data = ownedData.get(i);
							JSONObject ob = new JSONObject(data);
							final String token = ob.getString("purchaseToken");
							final String payload = ob.getString("developerPayload");
							final String productId = ob.getString("productId");
							
							// Unlike buy, a missing orderId throws here and ends the whole restore
							// with nativeError(-1).
							final String orderId = ob.getString("orderId");
							final TransientPurchase tmp = new TransientPurchase();
							tmp.ID = productId;
							tmp.token = token;
							tmp.payload = payload;
							tmp.orderId = orderId;
							// Makes update report the purchase as restored.
							tmp.restore = true;
							m_pendingProductIndex = e;
							m_transientPurchases.put(m_pendingProductIndex, tmp);
							nativeDoValidatePurchase(productId, payload, token,
									m_pendingProductIndex, orderId);
							i = owned.size() + 1;
							break;
						}
					}
				}
				// Reports an error only when nothing is owned; owned items matching no configured
				// product end with no callback.
				if (owned.size() <= 0) {
					nativeError(0x22222222);
				}
			}
		} catch (Exception e) {
			nativeError(-1);
			System.out.print("Restore failure, exception");
			System.out.println(e.getLocalizedMessage());
		}

	}

	protected static String namespaceFix(String s)
	{
		// Keeps the text after the last dot, or the whole string when there is none, since
		// lastIndexOf gives -1; e.g. "a.b.coins" gives "coins".
		int i = s.lastIndexOf('.');
		return s.substring(i + 1);
	}
	
	protected native void nativeInit();
	protected native void nativeItemUnlocked(int productIndex, int productCount, boolean restored);
	protected native void nativeError(int code);
	protected native void nativeStatusUpdate(int status);
	protected native void nativeProcessComplete();
	protected native void nativeRestored();
	/**
	 * Every caller passes product ID, payload, purchase token, product index and order ID in that
	 * order, whatever the parameter names say.
	 */
	protected native void nativeDoValidatePurchase(String packageName, String developerPayload, String signedData, int productIndex, String orderId);
	
	protected static final int DDS_SM_DONE = 0;
	protected static final int DDS_SM_CONNECTING = 1;
	
	protected static final int DDS_SM_FAIL_NOT_REACHABLE = -1;
	protected static final int DDS_SM_FAIL_TIME_OUT = -2;
	protected static final int DDS_SM_FAIL_NOT_AUTHORISED = -3;

	
	/**
	 * One purchase awaiting native validation; restore records whether it came from restore rather
	 * than buy.
	 */
	class TransientPurchase
	{
		String ID;
		String token;
		String payload;
		String orderId;
		boolean restore;
	}
}
