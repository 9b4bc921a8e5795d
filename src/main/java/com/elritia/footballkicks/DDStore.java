/*
 * Handles in-app purchases, stores them in private preferences, and reports them to native code
 * and a tracking server. setup creates the single instance, wires a BillingService and registers
 * the instance for billing responses. setupProducts must run before buy, restore or a purchase
 * callback, because those read productIds and the URLs. Each purchase takes one of up to 32
 * preference slots, each holding a transaction id and a product id, and countPurchases rebuilds
 * per-product counts from those slots. Requests to the server carry an 8-letter random prefix and
 * are scrambled, and replies are unwrapped the reverse way.
 */
package com.elritia.footballkicks;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;

import com.elritia.footballkicks.billing.BillingResponseHandler;
import com.elritia.footballkicks.billing.BillingService;
import com.elritia.footballkicks.billing.PurchaseConstants;
import com.elritia.footballkicks.billing.ResponseRegistry;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

public class DDStore extends BillingResponseHandler
{
	public static DDStore instance = null;
	protected static Activity activity;
	protected static Handler handler;
	protected static BillingService billingService;
	
	protected static Scrambler scrambler;
	protected static SharedPreferences preferences;
	
	/**
	 * Short ids holding the text after the last dot, and a product's index here is the item index
	 * passed to native code.
	 */
	protected static String[] productIds;
	/**
	 * Parallel to productIds; entry i counts the stored slots whose product id equals
	 * productIds[i].
	 */
	protected static int[] productCounts;
	
	protected static int gameId;
	protected static URL trackUrl;
	protected static URL restoreUrl;
	protected static URL aidUrl;
	
	
	public DDStore(Activity ca,
					Handler h)
	{
		// nativeInit runs here, before setup has registered the instance or set scrambler and
		// preferences.
		super(ca, h);
		
		System.out.println("Store nativeInit in");
		this.nativeInit();
		System.out.println("Store nativeInit in");
	}
	

	protected native void nativeInit();
	protected native void nativeItemUnlocked(int itemId, int quantity);
	protected native void nativeStatusUpdate(int status);
	protected native void nativeProcessComplete();
	protected native void nativeRestored();

	
	public static DDStore setup(Activity activ, Handler h)
	{
		// A repeat call only reruns nativeInit and ignores its activity and handler arguments.
		if (instance != null)
		{
			instance.nativeInit();
		}
		else
		{
			activity = activ;
			billingService = new BillingService();
			billingService.setContext(activity);
			
			handler = h;
			
			instance = new DDStore(activity, handler);
			ResponseRegistry.register(instance);
		
			scrambler = Scrambler.getInstance();
			preferences = activity.getPreferences(Activity.MODE_PRIVATE);
		}
		
		return instance;
	}

	
	/**
	 * Pairs with "DDStore.Transaction.Id." + i, so slot i holds both the transaction id and the
	 * product id.
	 */
	private static String productKey(int i)
	{
		return "DDStore.Transaction.ProductId." + i;
	}

	
	// Reverses addRandomPrefix: unscrambles the payload and drops the 8 character prefix
	private static String unwrapPayload(String encodedPayload)
	{
		// Empty input gives empty output, so a failed request, which httpRequest returns as "",
		// yields "". An unscrambled string shorter than 8 characters also yields "".
		String payload = "";
		
		if (!encodedPayload.equals(""))
		{
			String encrypted = Scrambler.transform(encodedPayload);
			
			StringBuffer sb = new StringBuffer();
			sb.append(encrypted);
			
			scrambler.scramble(sb);
			
			String stripped = Scrambler.transform(sb.toString());
			
			if (stripped.length() >= 8)
				payload = stripped.substring(8);
		}
		
		return payload;
	}
	
	
	/**
	 * Changes sb in place: each letter is inserted at index 0, so the last letter drawn ends up
	 * first, and the whole buffer is scrambled after that.
	 */
	private static String addRandomPrefix(StringBuffer sb)
	{
		// Prefix with 8 random A-Z characters
		Random r = new Random();
		for (int i = 0; i <8; i ++)
			sb.insert(0, (char)((byte)('A' + java.lang.Math.abs(r.nextInt()) % 26)));
		
		scrambler.scramble(sb);
		
		return sb.toString();
	}
	
	
	/**
	 * Sends a POST with content as the body, or a GET when content is null. Any exception is
	 * printed and "" is returned, and the connection is closed in every case.
	 */
	private static String httpRequest(URL url, String content)
	{
		HttpURLConnection uc = null;
		String content_ = "";
		
		try
		{
			byte[] res;
			
			uc = (HttpURLConnection)url.openConnection();
			
			if (content != null)
			{
				byte[] bytes = content.getBytes();

				uc.setDoOutput(true);
				uc.setRequestMethod("POST");
				uc.setRequestProperty("Content-Length", "" + bytes.length);
				OutputStream os = uc.getOutputStream();
				os.write(bytes);
				os.flush();
			}
			else
			{
				uc.setRequestMethod("GET");
			}
			
			// Sends the request and reads the status before the body is read.
			uc.getResponseCode();

			byte[] buffer = new byte[10*1024];
			InputStream is = uc.getInputStream();
			int bytesRecv = 0;
			int bytesRecv2;
			
			while (true)
			{
				// Reads into the space that is left in the buffer. Once the buffer is full the
				// length asked for is 0, read returns 0 and the loop ends, so replies are cut at
				// 10240 bytes.
				bytesRecv2 = is.read(buffer, bytesRecv, buffer.length - bytesRecv);
				if (bytesRecv2 >= 0)
					bytesRecv += bytesRecv2;
				else
					break;
				
				if (bytesRecv2 <= 0)
					break;
			}
			
			is.close();
			
			res = new byte[bytesRecv];
			System.arraycopy(buffer, 0, res, 0, bytesRecv);
			
			content_ = new String(res);
		}
		catch (Exception e)
		{
			System.out.println(e);
		}
		finally
		{
			if (uc != null)
				uc.disconnect();
		}
		
		return content_;
	}
	
	
	/**
	 * Rebuilds the counts from scratch and stops at the first empty slot. For example, slots "a",
	 * "b", "a" with productIds {"a","b"} give counts {2,1}. Ids not in productIds are not counted.
	 */
	private static void countPurchases()
	{
		productCounts = new int[productIds.length];
		
		// At most 32 transaction slots are checked
		for (int i=0; i<32; i++)
		{		
			String key = productKey(i);
			String productId = preferences.getString(key, "_NONE");

			// No more products recorded
			if (productId.equals("_NONE"))
				break;
			
			for (int pid=0; pid<productIds.length; pid++)
			{
				if (productIds[pid].equals(productId))
					productCounts[pid]++;
			}
		}
	}
	
	
	/**
	 * Scans from slot 0 and writes into the first slot that matches transactionId or, with
	 * onlyNew, is empty. With onlyNew false, only a matching slot is overwritten. If all 32 slots
	 * are full and none matches, nothing is stored.
	 */
	private static void recordTransaction(String productId, String transactionId, boolean onlyNew)
	{
		boolean purchased = false;
		
		// At most 32 transaction slots are checked
		for (int i=0; i<32 && !purchased; i++)
		{
			String idKey = "DDStore.Transaction.Id." + i;
			String tid = preferences.getString(idKey, "_NONE");
			
			if (tid.equals(transactionId) || (onlyNew && tid.equals("_NONE")))
			{
				String key = productKey(i);
				
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString(idKey, transactionId);
				editor.putString(key, productId);
				editor.commit();
				
				purchased = true;
			}
		}

		// Not recorded yet, so store it in the first free slot
		if (!purchased && !onlyNew)
			recordTransaction(productId, transactionId, true);
		
		// Counts are rebuilt even when nothing was written.
		countPurchases();
	}

	
	/**
	 * Each overload appends "name=val&", so a built string always ends with '&', for example
	 * "sid=2&gid=5&".
	 */
	private static void appendParam(StringBuffer sb, String name, int val)
	{
		sb.append(name)
			.append('=')
			.append(val)
			.append('&');
	}

	
	private static void appendParam(StringBuffer sb, String name, long val)
	{
		sb.append(name)
			.append('=')
			.append(val)
			.append('&');
	}

	
	private static void appendParam(StringBuffer sb, String name, String val)
	{
		sb.append(name)
			.append('=')
			.append(val)
			.append('&');
	}

	
	public static String getKey()
	{
		// Returns "" when the request fails, including when setupProducts has not set aidUrl.
		String res = unwrapPayload(httpRequest(aidUrl, null));
		
		return res;
	}

	
	protected int productQuantity(int pid)
	{
		// Returns 0 before the counts exist or when pid is past the end.
		if (productCounts == null || productCounts.length <= pid)
			return 0;
		else
			return productCounts[pid];
	}
	
	
	protected boolean anythingBought()
	{
		if (productCounts == null || productCounts.length == 0)
			return false;
		
		for (int i = 0; i < productCounts.length; i ++)
			if (productCounts[i] > 0)
				return true;

		return false;
	}
	
	
	public void buy(int pid)
	{
		// Does nothing until setupProducts has set the ids or when pid is out of range; the
		// developer payload is always empty.
		if ((productIds != null) && (productIds.length > pid) && (productIds[pid] != null))
		{
			System.out.println(productIds[pid]);
			billingService.requestPurchase(productIds[pid], "");
		}
	}
	
	
	@Override
	public void onBillingSupported(boolean supported)
	{
		// Native code gets 0 when billing is supported and -3 when it is not.
		if (supported)
			nativeStatusUpdate(0);
		else
			nativeStatusUpdate(-3);
	}

	
	@Override
	public void onPurchaseStateChange(PurchaseConstants.PurchaseState purchaseState, String productId, String orderId, long purchaseTime, String developerPayload)
	{		
		// Other purchase states are ignored. A purchase is stored first, then reported to the
		// tracking server, whose reply is discarded, and then unlocked in native code.
		if (purchaseState == PurchaseConstants.PurchaseState.PURCHASED)
		{
			recordTransaction(productId, orderId, true);
			
			StringBuffer sb = new StringBuffer();
			// nanoTime is a monotonic counter, not wall-clock time.
			appendParam(sb, "time", System.nanoTime());
			appendParam(sb, "sid", 2);
			appendParam(sb, "did", ((DemoActivity)activity).deviceId);
			appendParam(sb, "num", 1);
			appendParam(sb, "gid", gameId);
			appendParam(sb, "pid", productId);
			appendParam(sb, "tid", orderId);
			
			httpRequest(trackUrl, "s=" + addRandomPrefix(sb));
			
			// Only the first matching product index is unlocked, always with quantity 1.
			for (int i = 0; i < productIds.length; i ++)
			{
				if (productIds[i].equals(productId))
				{
					nativeItemUnlocked(i, 1);
					break;
				}
			}
		}
	}

	
	@Override
	public void onRequestPurchaseResponse(BillingService.PurchaseRequest request, PurchaseConstants.ResponseCode responseCode)
	{
		// Runs for every response code, success or not.
		nativeProcessComplete();
	}
	
	
	public void setupProducts(int gameid, String[] pids, String track, String restore)
	{
		// Changes the caller's array in place, for example "com.game.coins" becomes "coins". An id
		// with no dot stays the same, since lastIndexOf gives -1 and the substring starts at 0.
		for (int i = 0; i < pids.length; i ++)
		{
			String pid = pids[i];
			pids[i] = pid.substring(pid.lastIndexOf('.') + 1);
		}
		
		productIds = pids;
		
		gameId = gameid;

		track = track.replace("www.store.example", "http://www.store.example");
		restore = restore.replace("www.store.example", "http://www.store.example");

		// If a URL is malformed, that URL and the ones after it keep their earlier values.
		try
		{
			trackUrl = new URL(track);
			restoreUrl = new URL(restore);
			aidUrl = new URL("http://www.store.example/purchasetrack/getAID.php");
		}
		catch (MalformedURLException e)
		{ }
		
		countPurchases();
	}

	
	@Override
	public void onRestoreTransactionsResponse(BillingService.RestoreRequest request, PurchaseConstants.ResponseCode responseCode)
	{
	}

	
	/**
	 * Posts the device and game to restoreUrl and unwraps the reply into lines of the form
	 * "transactionId,productId,number". Each line is recorded so that known ids are overwritten
	 * and new ones take free slots, and the first blank line ends the loop.
	 */
	protected void restore()
	{
		StringBuffer sb = new StringBuffer();
		
		appendParam(sb, "time", System.nanoTime());
		appendParam(sb, "sid", 2);
		appendParam(sb, "gid", gameId);
		appendParam(sb, "did", ((DemoActivity)activity).deviceId);
		
		String res = unwrapPayload(httpRequest(restoreUrl, "s=" + addRandomPrefix(sb)).trim());
		
		// split never returns an empty array, so nativeRestored runs even when the reply is empty.
		String[] transactions = res.split("\n");
		
		if (transactions.length > 0)
		{
			for (int i = 0; i < transactions.length; i ++)
			{
				String transaction = transactions[i].trim();
				
				if (transaction.equals(""))
					break;
				
				String[] parts = transactions[i].split(",");
				
				if (parts.length > 0)
				{
					String transactionIds = parts[0];
					String productId = parts[1];
					// The third field must be an integer, or a NumberFormatException leaves
					// restore before nativeRestored.
					Integer.parseInt(parts[2]);
					
					recordTransaction(productId, transactionIds, false);
					
					for (int pid = 0; pid < productIds.length; pid ++)
					{
						if (productIds[pid].equals(productId))
						{
							break;
						}
					}
				}
			}

			nativeRestored();
		}
	}
}
