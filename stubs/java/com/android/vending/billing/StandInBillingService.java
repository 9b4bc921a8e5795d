/*
 * STAND-IN for the Play Store's billing service, a host service that is not here. DDStore binds
 * it through the real IInAppBillingService.Stub. It answers unpaid: nothing is owned and no
 * purchase happens by itself. Only a test's own call to purchase() makes one; products and prices
 * exist only once a test's call to addProduct() adds them.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInBillingService extends IInAppBillingService.Stub
{
	private static final int RESULT_OK = 0;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context m_context;
	private final Map<String, String> m_prices = new LinkedHashMap<String, String>();
	// The owned products and their INAPP_PURCHASE_DATA.
	private final Map<String, JSONObject> m_owned = new LinkedHashMap<String, JSONObject>();
	private String m_lastPayload = "";
	private int m_orderCount = 0;

	public StandInBillingService(Context context)
	{
		m_context = context;
	}

	/** A test's call: offers a product at a price. */
	public void addProduct(String productId, String price)
	{
		m_prices.put(productId, price);
	}

	/**
	 * A test's call: records the product as bought with the payload that the last getBuyIntent
	 * got, and gives back its INAPP_PURCHASE_DATA.
	 */
	public String purchase(String productId) throws JSONException
	{
		m_orderCount++;
		JSONObject data = new JSONObject();
		data.put("orderId", "order." + m_orderCount);
		data.put("productId", productId);
		data.put("purchaseToken", "token." + m_orderCount + "." + productId);
		data.put("developerPayload", m_lastPayload);
		m_owned.put(productId, data);
		return data.toString();
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (m_prices.containsKey(sku)) {
				try {
					details.add(new JSONObject().put("productId", sku).put("price", m_prices.get(sku)).toString());
				} catch (JSONException e) {
				}
			}
		}
		Bundle result = response(RESULT_OK);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		if (m_owned.containsKey(sku))
			return response(RESULT_ITEM_ALREADY_OWNED);
		m_lastPayload = developerPayload;
		Bundle result = response(RESULT_OK);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(m_context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		return result;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		ArrayList<String> items = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		for (Map.Entry<String, JSONObject> owned : m_owned.entrySet()) {
			items.add(owned.getKey());
			data.add(owned.getValue().toString());
		}
		Bundle result = response(RESULT_OK);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		return result;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		for (Map.Entry<String, JSONObject> owned : m_owned.entrySet()) {
			if (owned.getValue().optString("purchaseToken").equals(purchaseToken)) {
				m_owned.remove(owned.getKey());
				return RESULT_OK;
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return RESULT_BILLING_UNAVAILABLE;
	}

	public int stub(int apiVersion, String packageName, String type)
	{
		return RESULT_BILLING_UNAVAILABLE;
	}

	public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload)
	{
		return new Bundle();
	}

	public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams)
	{
		return new Bundle();
	}

	public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams)
	{
		return new Bundle();
	}

	public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams)
	{
		return RESULT_BILLING_UNAVAILABLE;
	}

	private static Bundle response(int code)
	{
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", code);
		return result;
	}
}
