/*
 * Wraps IabHelper to run in-app billing for Unity. Init creates the helper, and once setup
 * succeeds it registers a receiver for purchase-update broadcasts. BuyItem launches the purchase
 * flow and, on success, consumes the purchase at once, then reports the consume outcome.
 * QueryPurchase and the broadcast both query owned purchases through the same inventory listener.
 * QuerySkuDetails fetches product details on a background thread. The mHelper field is the shared
 * state: null means billing is unavailable, and a failed setup resets it to null. Results go to
 * Unity as JSON strings, and exceptions as "Exception:" plus the exception text.
 */
package com.google.aidl;

import android.content.Intent;
import android.content.IntentFilter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.game.gamelib.event.IAction;
import com.google.GoogleSdk;
import com.google.aidl.util.IabBroadcastReceiver;
import com.google.aidl.util.IabHelper;
import com.google.aidl.util.IabHelper.IabAsyncInProgressException;
import com.google.aidl.util.IabResult;
import com.google.aidl.util.Inventory;
import com.google.aidl.util.Purchase;
import com.google.aidl.util.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class GooglePay implements IabBroadcastReceiver.IabBroadcastListener {
    // All the SKUs:
    static final String SKU_INFINITE_GAS_MONTHLY = "infinite_gas_monthly";
    static final String SKU_INFINITE_GAS_YEARLY = "infinite_gas_yearly";

    IabHelper mHelper;// 支付对象
    /**
     * Created on the first successful setup and kept across later Init calls, so at most one
     * receiver is registered.
     */
    IabBroadcastReceiver mBroadcastReceiver;

    /**
     * 初始化支付
     *
     * @param base64EncodedPublicKey
     * @param isDebug
     */
    public void Init(String base64EncodedPublicKey, boolean isDebug) {
        try {
            // Calling Init again releases the previous helper before a new one is set up.
            if (mHelper != null) {
                mHelper.dispose();
                mHelper = null;
            }
            mHelper = new IabHelper(UnityPlayer.currentActivity, base64EncodedPublicKey);
            mHelper.enableDebugLogging(isDebug);
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    try {
                        // The result is serialized with fastjson before the success check, so both
                        // the success and failure callbacks get the same JSON form of the
                        // IabResult.
                        String jsonResult = JSON.toJSONString(result);
                        if (result != null && result.isSuccess()) {
                            if (mBroadcastReceiver == null) {
                                // 监听购买更新的广播
                                mBroadcastReceiver = new IabBroadcastReceiver(GooglePay.this);
                                UnityPlayer.currentActivity.registerReceiver(mBroadcastReceiver, new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED"));
                            }
                            GoogleSdk.self().listener.OnPayInitSuc(jsonResult);
                        } else {
                            // Clearing the helper makes isGooglePayOK false, so later buy and
                            // query calls report not-initialized instead of using a helper whose
                            // setup failed.
                            mHelper = null;
                            GoogleSdk.self().listener.OnPayInitFail(jsonResult);
                        }
                    } catch (Exception e) {
                        GoogleSdk.self().listener.OnPayInitFail("Exception:" + e);
                    }
                }
            });
        } catch (Exception e) {
            // Catches exceptions thrown while constructing or starting setup; asynchronous setup
            // failures arrive through the listener above.
            GoogleSdk.self().listener.OnPayInitFail("Exception:" + e);
        }
    }

    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        /*
         * 验证该项购买是否是由此用户发起的。（即创建时添加payload。）
         *
         * WARNING: 对于生产环境中App这边的每个项目，必须
         * 创建一个独特的或者只有应用内充值到服务器上和
         * 然后再核对一下。否则，恶意用户可以“伪造”您的紧缩
         * 电话购买与GP经填入任意payload字符串。
         * 只有通过验证后才发放内容.
         */
        return true;
    }


    /**
     * Shared by BuyItem and ConsumePurchase. The purchase's original JSON gets itemType and
     * signature added. It is then nested as a string under purchase, beside the serialized result,
     * e.g. {"result":"{...}","purchase":"{...,\"itemType\":\"inapp\",\"signature\":\"...\"}"}. The
     * consume result, not the payment result, decides between OnPayOK and OnPayFail.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            JSONObject json_p = JSON.parseObject(purchase.getOriginalJson());
            json_p.put("itemType", purchase.getItemType());
            json_p.put("signature", purchase.getSignature());

            JSONObject json = new JSONObject();
            json.put("result", JSON.toJSONString(result));
            json.put("purchase", json_p.toJSONString());
            // 支付与消耗成功了
            if (result.isSuccess()) {
                GoogleSdk.self().listener.OnPayOK(json.toString());
            } else {
                GoogleSdk.self().listener.OnPayFail(json.toString());
            }
        }
    };

    @Override
    public void receivedBroadcast() {
        // Broadcasts are ignored while billing is uninitialized. If another async helper operation
        // is running, the query is skipped and only logged, and Unity is not notified.
        if (!isGooglePayOK())
            return;
        // 发现可能引入了一个新的购买
        try {
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    boolean isGooglePayOK() {
        return mHelper != null;
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            try {
                // The result is turned into a mutable JSON object so the other key can sit beside
                // its serialized fields.
                JSONObject json = JSON.parseObject(JSON.toJSONString(result));// 查询结果
                // 查询查询结果返回
                if (result.isSuccess()) {
                    List<Purchase> purchases = inventory.getAllPurchases();
                    List<String> purchaseJsons = new ArrayList<String>();
                    for (Purchase p : purchases) {
                        JSONObject json_p = JSON.parseObject(p.getOriginalJson());
                        json_p.put("itemType", p.getItemType());
                        json_p.put("signature", p.getSignature());
                        purchaseJsons.add(json_p.toJSONString());
                    }
                    // other holds a JSON array string whose items are purchase JSON strings with
                    // itemType and signature added. When the query fails, the key is absent and
                    // Unity sees only the result fields.
                    json.put("other", JSON.toJSONString(purchaseJsons));
                }
                // 发放查询的结果
                GoogleSdk.self().listener.OnQueryPurchase(json.toString());
            } catch (Exception e) {
                e.printStackTrace();
                // The exception text is sent instead of JSON, so the Unity handler has to tell the
                // two forms apart.
                GoogleSdk.self().listener.OnQueryPurchase("Exception:" + e);
            }
        }
    };

    public void handlePayResult(Integer requestCode, Integer resultCode, Intent data) {
        if (!isGooglePayOK())
            return;
        // IabHelper uses this activity result to complete the pending launchPurchaseFlow and call
        // its purchase-finished listener.
        mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    public void QueryPurchase() {
        if (!isGooglePayOK()) {
            GoogleSdk.self().listener.OnQueryPurchase("Exception:支付未初始化");
            return;
        }
        try {
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabAsyncInProgressException e) {
            e.printStackTrace();
            GoogleSdk.self().listener.OnQueryPurchase("Exception:" + e);
        }
    }

    public void BuyItem(String productId, String payload) {
        // A helper whose service is still null has not finished connecting, so the purchase is
        // refused with the same not-initialized message.
        if (!isGooglePayOK() || mHelper == null || mHelper.getService() == null) {
            GoogleSdk.self().listener.OnPayFail("Exception:支付未初始化");
            return;
        }
        try {
            mHelper.launchPurchaseFlow(UnityPlayer.currentActivity, productId, GoogleSdk.requestCode_pay, new IabHelper.OnIabPurchaseFinishedListener() {
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                    // A successful purchase is consumed immediately, which lets the same product
                    // be bought again; Unity gets OnPayOK only after the consume succeeds.
                    if (purchase != null && result.isSuccess()) {
                        try {
                            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                        } catch (IabAsyncInProgressException e) {
                            e.printStackTrace();
                            GoogleSdk.self().listener.OnPayFail("Exception:" + e);
                        }
                    } else {
                        // The failure payload carries the serialized result, plus the purchase
                        // details when the flow returned a purchase despite failing.
                        JSONObject json = new JSONObject();
                        json.put("result", JSON.toJSONString(result));
                        if (purchase != null) {
                            JSONObject json_p = JSON.parseObject(purchase.getOriginalJson());
                            json_p.put("itemType", purchase.getItemType());
                            json_p.put("signature", purchase.getSignature());
                            json.put("purchase", json_p.toJSONString());
                        }
                        GoogleSdk.self().listener.OnPayFail(json.toString());
                    }
                }
            }, payload);
        } catch (IabAsyncInProgressException e) {
            e.printStackTrace();
            GoogleSdk.self().listener.OnPayFail("Exception:" + e);
        }
    }

    /**
     * Tracks the latest SKU query thread; volatile so that a thread started by one caller is
     * visible to the next caller.
     */
    static volatile Thread m_thQuerySkuDetails;

    public void QuerySkuDetails(final String keyStr, final IAction.Two<Boolean, String> callback) {
        if (!isGooglePayOK()) {
            callback.Invoke(false, "Exception:支付未初始化");
            return;
        }
        // Interrupting the previous thread does not stop it from posting its own callback, since
        // that thread's run always ends by posting, so one callback may receive results from both
        // queries.
        if (m_thQuerySkuDetails != null) {
            try {
                m_thQuerySkuDetails.interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                m_thQuerySkuDetails = null;
            }
        }
        m_thQuerySkuDetails = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                String keyJson = "";
                try {
                    // keyStr is split on commas without trimming. For example, "gem_10,gem_50"
                    // gives two SKUs, while "gem_10, gem_50" keeps a leading space on the second.
                    String[] strKeys = keyStr.split(",");
                    List<String> skus = new ArrayList<String>();
                    for (int i = 0; i < strKeys.length; i++) {
                        skus.add(strKeys[i]);
                    }
                    Inventory inv = new Inventory();
                    // Runs synchronously on this worker thread and returns the billing response
                    // code, filling inv with the details found.
                    int r = mHelper.querySkuDetails("inapp", inv, skus);
                    // 0 means the billing request succeeded
                    if (r == IabHelper.BILLING_RESPONSE_RESULT_OK) {
                        List<SkuDetails> skuDetailsList = inv.getAllSkuDetails();
                        List<String> keys = new ArrayList<String>();
                        for (SkuDetails sd : skuDetailsList) {
                            keys.add(sd.getOriginalJson());
                        }
                        keyJson = JSON.toJSONString(keys);
                        ok = true;
                    } else {
                        // A non-OK code produces an object-like string with an unquoted key; for
                        // example, code 3 gives {response:3}.
                        keyJson = "{response:" + r + "}";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    keyJson = "Exception:" + e;
                }
                final boolean finalOK = ok;
                final String finalKeyJson = keyJson;
                // The callback runs on the UI thread. ok is true only when details were fetched;
                // otherwise the string holds the response code or the exception text.
                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        callback.Invoke(finalOK, finalKeyJson);
                    }
                });
            }
        });
        m_thQuerySkuDetails.start();
    }

    public void ConsumePurchase(String jsonPurchaseInfo, String signature) { // 消耗
        try {
            // The item type is fixed to inapp. There is no isGooglePayOK check here, so a null
            // helper surfaces as an exception that is reported through OnPayFail.
            Purchase purchase = new Purchase("inapp", jsonPurchaseInfo, signature);
            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
        } catch (Exception e) {
            e.printStackTrace();
            GoogleSdk.self().listener.OnPayFail("Exception:" + e);
        }
    }
}
