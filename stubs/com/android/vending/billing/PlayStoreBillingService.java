// Stand-in for the Play Store's in-app billing service (API 3): billing is not rebuilt here. It lists
// the products it is given and answers unpaid: it sells nothing and signs nothing. Only a test's own
// call (addPurchase) puts a purchase in the owned list.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayStoreBillingService extends IInAppBillingService.Stub {
    public static final String ACTION_PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";
    static final int OK = 0, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ITEM_NOT_OWNED = 8;

    private final Context context;
    private final Map<String, String> products = new LinkedHashMap<>(); // productId -> details JSON
    private final Map<String, String[]> owned = new LinkedHashMap<>(); // purchaseToken -> {purchase JSON, signature}

    public PlayStoreBillingService(Context context) {
        this.context = context;
    }

    public void addProduct(String productId, String title, String price) throws JSONException {
        // Details here carry only productId, type, title and price. The real service's JSON also
        // has fields such as description and price_amount_micros.
        products.put(productId, new JSONObject().put("productId", productId).put("type", "inapp")
                .put("title", title).put("price", price).toString());
    }

    public void addPurchase(String purchaseJson, String signature) throws JSONException {
        owned.put(new JSONObject(purchaseJson).getString("purchaseToken"), new String[]{purchaseJson, signature});
    }

    public boolean owns(String purchaseToken) {
        return owned.containsKey(purchaseToken);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String productId : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (products.containsKey(productId)) details.add(products.get(productId));
        }
        Bundle answer = answer(OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!products.containsKey(sku)) return answer(ITEM_UNAVAILABLE);
        Intent screen = new Intent(ACTION_PURCHASE_SCREEN).setPackage("com.android.vending")
                .putExtra("ITEM_ID", sku).putExtra("DEVELOPER_PAYLOAD", developerPayload);
        Bundle answer = answer(OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Unlike the real billing service, this answer has no INAPP_PURCHASE_ITEM_LIST or
        // INAPP_CONTINUATION_TOKEN. It also ignores type and continuationToken, so every owned
        // purchase comes back in one page.
        ArrayList<String> data = new ArrayList<>(), signatures = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle answer = answer(OK);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
    }

    private static Bundle answer(int responseCode) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", responseCode);
        return answer;
    }
}
