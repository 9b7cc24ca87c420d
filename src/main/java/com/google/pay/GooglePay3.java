/*
 * Bridges Google Play Billing to a Unity game: it builds and connects one BillingClient, queries
 * in-app product details and owned purchases, launches purchase flows, and consumes or
 * acknowledges completed purchases, reporting outcomes as JSON text to GoogleSdk.self().listener
 * or to a caller-supplied callback. The billingClient field is shared by all methods, so Init must
 * have built it before the query, buy and consume methods run. Right after building, Hook swaps
 * the client's internal mService for a proxy that can write the payload stored by BuyItem into
 * buy-intent calls. Purchase results arrive in onPurchasesUpdated, which passes purchased items on
 * to ConsumePurchase, and the connection is ended on the context's destroy event.
 */
package com.google.pay;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.vending.billing.IInAppBillingService;
import com.game.gamelib.event.IAction;
import com.game.gamelib.event.enEventType;
import com.game.gamelib.utils.ContextHelper;
import com.google.GoogleSdk;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class GooglePay3 implements PurchasesUpdatedListener {
    /**
     * Written by BuyItem on the UI thread before launchBillingFlow and read by the Hook proxy when
     * the client asks the service for a buy intent; it keeps the last payload until the next
     * purchase.
     */
    private String mPayload;
    /**
     * Null until the first Init; later Init calls reuse the same client and only reconnect it.
     */
    private BillingClient billingClient;

    public GooglePay3()
    {
        // Ties connection teardown to the shared context's destroy event; the null check covers
        // destruction before Init ever built a client.
        ContextHelper.self().AddEvent(enEventType.eDestroy,new IAction.One() {
            @Override
            public void Invoke(Object obj) {
                if( billingClient == null )return;

                billingClient.endConnection();
            }
        });
    }

    /**
     * True only when a client exists and its connection is set up; a built but disconnected client
     * counts as not ready.
     */
    boolean isGooglePayOK()
    {
        return (billingClient!=null&&  billingClient.isReady());
    }

    /**
     * 用代理替换 mService（保留原对象），在购买请求中注入 mPayload
     */
    private void Hook(BillingClient billingClient)
    {
        // getDeclaredField looks only at the client's runtime class, not its superclasses; if the
        // field is absent, the exception is printed and the client keeps its own service.
        Class<? extends BillingClient> clz = billingClient.getClass();
        try {
            Field field = clz.getDeclaredField("mService");
            field.setAccessible(true);
            // The real service is kept so the proxy can forward each call to it.
            final Object originObj = field.get(billingClient);
            Object newObj = Proxy.newProxyInstance(
                    IInAppBillingService.class.getClassLoader(),
                    new Class[]{IInAppBillingService.class},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            final String methodName = method.getName();
                            if( methodName == "getBuyIntent" )
                            {
                                // Index 4 here and in the extra-params branch, index 5 for the
                                // replace-skus call; the value is whatever BuyItem stored last,
                                // which is null before any purchase.
                                args[4] = mPayload;
                            }else if( methodName == "getBuyIntentToReplaceSkus" )
                            {
                                args[5] = mPayload;
                            }else if( methodName == "getBuyIntentExtraParams" )
                            {
                                args[4] = mPayload;
                            }
                            // Each call, changed or not, goes on to the original service; an
                            // exception thrown there comes back wrapped in
                            // InvocationTargetException by Method.invoke.
                            return method.invoke(originObj, args);
                        }
                    }
            );

            // From here on, calls the client makes through mService pass through the proxy.
            field.set(billingClient,newObj);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public void Init(String gameObject,boolean isPayDebug)
    {
        try
        {
            // Three cases: a ready client reports success at once with the plain text isReady; an
            // existing but unready client is reconnected as is, without a second Hook; with no
            // client, one is built, hooked, then connected.
            if( billingClient != null )
            {
                if( billingClient.isReady() ) {
                    GoogleSdk.self().listener.OnPayInitSuc("isReady");
                    return;
                }
            }else
            {
                billingClient =  BillingClient.newBuilder(UnityPlayer.currentActivity)
                        .setListener(this).build();

                Hook(billingClient);
            }

            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // fastjson serializes the BillingResult through its getters, so the listener
                    // receives its fields as JSON on both success and failure.
                    String JsonString = JSON.toJSONString(billingResult);
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        GoogleSdk.self().listener.OnPayInitSuc(JsonString );
                    } else {
                        GoogleSdk.self().listener.OnPayInitFail(JsonString);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // A dropped connection reports failure with the plain text Disconnected rather
                    // than JSON; nothing here reconnects, so Init has to be called again.
                    GoogleSdk.self().listener.OnPayInitFail("Disconnected");
                }
            });
        } catch (Exception infe) {
            // Any failure while building, hooking or connecting is reported as Exception: followed
            // by the exception text.
            GoogleSdk.self().listener.OnPayInitFail("Exception:" +infe);
        }
    }

    /**
     * keyStr is a comma-separated list of in-app product ids, e.g. "gem1,gem2" gives the list
     * [gem1, gem2]; entries are not trimmed, so " gem2" keeps its leading space.
     */
    public void QuerySkuDetails(final String keyStr,final IAction.Two<Boolean,String> callback)
    {
        // Runs on the UI thread; if Init has not built the client, the null client throws and the
        // outer catch reports false with just the message.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String[] skus = keyStr.split(",");
                    List<String> skuList = new ArrayList<>();
                    for (int i = 0; i < skus.length; i++) {
                        skuList.add(skus[i]);
                    }

                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    billingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                                    try {
                                        JSONObject retJson = JSON.parseObject(JSON.toJSONString(billingResult));
                                        StringBuilder sb = new StringBuilder();
                                        sb.append("[");
                                        for (int i = 0; i < list.size(); i++) {
                                            if (i > 0) sb.append(",");

                                            // getOriginalJson is already JSON text and
                                            // toJSONString encodes it again as a JSON string, so
                                            // the array holds quoted strings like
                                            // "{\"productId\":\"gem1\",...}", which the receiver
                                            // needs to parse twice.
                                            String JsonString = JSON.toJSONString(list.get(i).getOriginalJson());
                                            sb.append(JsonString);
                                        }
                                        sb.append("]");
                                        // other is stored as a string, not a nested array,
                                        // alongside the billing result fields.
                                        retJson.put("other", sb.toString());

                                        callback.Invoke(  true,retJson.toString());
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        // A null detail list throws at list.size and ends here
                                        // with success false.
                                        callback.Invoke(  false,"Exception:" + ex.getMessage());
                                    }
                                }
                            });
                } catch (Exception ex) {
                    callback.Invoke(  false, ex.getMessage());
                }
            }
        });
    }

    //查询购买记录
    public void QueryPurchase() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // queryPurchases returns synchronously, so the whole result is built and sent
                    // within this UI-thread task.
                    Purchase.PurchasesResult purchaseResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    List<Purchase> purchaseList =  purchaseResult.getPurchasesList();
                    int code = purchaseResult.getBillingResult().getResponseCode();

                    // A failed query or a missing list still goes to OnQueryPurchase, carrying
                    // only the billing result with no other key.
                    if( code != BillingClient.BillingResponseCode.OK || purchaseList == null )
                    {
                        try
                        {
                            JSONObject retJson = JSON.parseObject(JSON.toJSONString(purchaseResult.getBillingResult()));
                            GoogleSdk.self().listener.OnQueryPurchase(   retJson.toString());

                        } catch (Exception ex)
                        {
                            ex.printStackTrace();
                            GoogleSdk.self().listener.OnPayFail( "Exception:" + ex.getMessage());
                        }
                        return;
                    }
                    try
                    {
                        JSONObject retJson = JSON.parseObject(JSON.toJSONString(purchaseResult.getBillingResult()));

                        List<String> temp = new ArrayList<>();
                        for (Purchase purchase : purchaseList)
                        {
                            // Each purchase's JSON gets its signature added, so the receiver can
                            // later pass the text and signature together to ConsumePurchase.
                            JSONObject ret = JSONObject.parseObject(purchase.getOriginalJson());
                            ret.put("signature" , purchase.getSignature());

                            temp.add( ret.toString() );
                        }
                        // other becomes a JSON array of strings, each a purchase object in text
                        // form; an empty purchase list gives [].
                        retJson.put("other", JSON.toJSONString( temp)  );

                        GoogleSdk.self().listener.OnQueryPurchase(   retJson.toString());

                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                        GoogleSdk.self().listener.OnPayFail( "Exception:" + ex.getMessage());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    GoogleSdk.self().listener.OnPayFail(  "Exception:" + ex.getMessage());
                }
            }
        });
    }

    public void BuyItem(final String skuJson,final String payload) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Stored before launchBillingFlow so the Hook proxy sees this payload when the
                    // client requests the buy intent.
                    mPayload = payload;
                    // skuJson is one product's original SkuDetails JSON; malformed text throws
                    // JSONException, which is reported as a pay failure.
                    SkuDetails skuDetails = new SkuDetails(skuJson);

                    // The payload is also passed as the developer id in the flow parameters.
                    BillingFlowParams billingFlowParams =  BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetails).setDeveloperId(payload).build();

                    BillingResult billingResult = billingClient.launchBillingFlow(UnityPlayer.currentActivity,billingFlowParams);
                    // Only a failed launch is reported here; the outcome of the purchase itself
                    // arrives later in onPurchasesUpdated.
                    if( billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK ) {
                        String JsonString  = JSON.toJSONString(billingResult);

                        GoogleSdk.self().listener.OnPayFail(JsonString);
                    }
                } catch (JSONException e) {
                    GoogleSdk.self().listener.OnPayFail(  "Exception:" +e.getMessage());
                }
            }
        });

    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        try {
            int responseCode =  billingResult.getResponseCode();
            // OK with a non-null list handles each purchase; OK with a null list falls through to
            // the last branch and is reported to OnPayFail carrying the OK result.
            if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null ) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                // Handle an error caused by a user cancelling the purchase flow.
                String JsonString  = JSON.toJSONString(billingResult);
                // Cancellation takes the same OnPayFail path as other errors; the response code
                // inside the JSON is what tells them apart.
                GoogleSdk.self().listener.OnPayFail(  JsonString);
            } else {
                // Handle any other error codes.
                String JsonString  = JSON.toJSONString(billingResult);
                GoogleSdk.self().listener.OnPayFail(JsonString);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();

            GoogleSdk.self().listener.OnPayFail("Exception:" + ex.getMessage());
        }
    }

    /**
     * Only PURCHASED items go on to consume or acknowledge; pending and any other state produce no
     * listener call here.
     */
    private void handlePurchase(Purchase purchase) throws JSONException {

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            ConsumePurchase(purchase.getOriginalJson(),purchase.getSignature());
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            // Pending purchases are left as they are until they complete.
        }
    }

    /**
     * Public so the game can finish a purchase it got from QueryPurchase by passing back the
     * original JSON and signature; the Purchase is rebuilt from them and JSONException is thrown
     * if the text does not parse.
     */
    public void ConsumePurchase(final String jsonPurchaseInfo,final String signature) throws JSONException {

        Purchase purchase = new Purchase(jsonPurchaseInfo,signature);
        // An unacknowledged purchase is consumed, which lets the product be bought again; one
        // already acknowledged is acknowledged again instead of consumed.
        if( !purchase.isAcknowledged() )
        {
            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .setDeveloperPayload("aaaaaaaaaaaa").build();
            billingClient.consumeAsync(consumeParams,
                    new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult billingResult,String purchaseToken) {
                            try {
                                // The billing result fields sit at the top level and the purchase
                                // with its signature is a string under other, the same item format
                                // QueryPurchase sends.
                                JSONObject retJson = JSON.parseObject(JSON.toJSONString(billingResult));
                                JSONObject ret = JSON.parseObject(jsonPurchaseInfo);
                                ret.put("signature" ,signature);

                                retJson.put("other" , ret.toString() );
                                GoogleSdk.self().listener.OnPayOK( retJson.toString() );
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                GoogleSdk.self().listener.OnPayFail(  "Exception:"+ex.getMessage());
                            }
                        }
                    });
        }else {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .setDeveloperPayload("aaaaaaaaaaaa").build();

            // This branch builds the same OnPayOK message shape as the consume branch above.
            billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                    new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                            try {
                                JSONObject retJson = JSON.parseObject(JSON.toJSONString(billingResult));
                                JSONObject ret = JSON.parseObject(jsonPurchaseInfo);
                                ret.put("signature" , signature);
                                retJson.put("other" , ret.toString());

                                GoogleSdk.self().listener.OnPayOK( retJson.toString() );
                            } catch (Exception ex) {
                                ex.printStackTrace();
                               GoogleSdk.self().listener.OnPayFail("Exception:" + ex.getMessage() );
                            }
                        }
                    });
        }
    }
}
