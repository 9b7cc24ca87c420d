/*
 * Keeps one billing-service binding and a single async-operation slot. startSetup binds the Play
 * Store's billing service and sets mSetupDone only when inapp billing at API 3 is supported; later
 * calls check that flag and mDisposed before they touch mService. A purchase starts in
 * launchPurchaseFlow, which stores the request code and listener, and ends in
 * handleActivityResult, to which the owning activity must pass its results. Inventory and consume
 * calls do their blocking work on new threads and post back to the main looper, where the slot is
 * freed before the listener runs; disposeWhenFinished waits for that slot.
 */
package com.google.aidl.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing (API 3) through the Play Store's billing service: setup, the inventory and
 * product details queries, the purchase flow and consumption. Async operations run off the UI
 * thread and answer on it, one at a time. Every purchase's signature is checked against the
 * app's base64 public key (RSA, SHA1withRSA); a purchase that does not verify is refused.
 */
public class IabHelper {
    /**
     * Codes from the billing service are zero or positive, while the helper's own failures count
     * down from -1001, so the two ranges never collide.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;

    /**
     * Every call uses this item type except querySkuDetails, which takes its type from the caller.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Keys under which the billing service puts its answers, in Bundles and in Intent extras.
     */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface PurchaseLog {
        void logMsg(String msg);
    }

    /** Thrown when an async operation is asked for while another one is in progress. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    boolean mDebugLog = false;
    boolean mSetupDone = false;
    boolean mDisposed = false;
    /**
     * Set by disposeWhenFinished while an operation runs; flagEndAsync then performs the disposal.
     */
    boolean mDisposeAfterAsync = false;
    /**
     * Read and written only inside methods synchronized on this helper.
     */
    String mAsyncOperation = null; // the async operation in progress, null when there is none

    Context mContext;
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    String mSignatureBase64;
    /**
     * Bound to the main looper, so results of background work reach listeners on the UI thread.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Stays 0 until the first purchase is launched; handleActivityResult claims only results that
     * carry this code.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context is kept rather than the caller's, and binding and unbinding both
        // go through it.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public IInAppBillingService getService() {
        return mService;
    }

    // 绑定 Play 商店的支付服务, 检查是否支持 inapp 支付
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Throws IllegalStateException after dispose, so a disposed helper cannot be set up again.
        checkNotDisposed();
        ServiceConnection serviceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after dispose is dropped, and the listener is never
                // called.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    // Any nonzero answer, or -1001 on RemoteException, leaves mSetupDone false,
                    // and the listener receives that code.
                    response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                logDebug("Setup finished: " + response);
                listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful." : "Error checking for billing v3 support."));
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Pinning the package to com.android.vending stops another app that declares the same
        // action from being bound.
        serviceIntent.setPackage("com.android.vending");
        // When no service matches or binding fails, the listener gets code 3 synchronously, inside
        // this call; mServiceConn is kept only after a successful bind, so dispose unbinds only a
        // real binding.
        if (!mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
                && mContext.bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = serviceConn;
        } else {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * Clears the service and the purchase listener; a later handleActivityResult with the matching
     * request code then throws from checkNotDisposed.
     */
    public void dispose() {
        mSetupDone = false;
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mDisposed = true;
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    // 异步操作结束后再释放
    public synchronized void disposeWhenFinished() {
        // With no operation running, disposal happens at once; otherwise the next flagEndAsync
        // performs it.
        if (mAsyncOperation == null) {
            dispose();
        } else {
            mDisposeAfterAsync = true;
        }
    }

    // 启动购买界面, 结果由 handleActivityResult 处理
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        // Setup is checked before the slot is taken, so a setup error leaves the slot free;
        // dispose clears mSetupDone, so an IllegalStateException still follows after disposal.
        checkSetupDone("launchPurchaseFlow");
        // Throws IabAsyncInProgressException while an inventory, consume or purchase operation
        // holds the slot; a purchase holds it until handleActivityResult.
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        try {
            // extraData is passed to the service as the purchase's developer payload.
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                // The purchase screen comes from the PendingIntent under BUY_INTENT, and its
                // answer returns through the activity's onActivityResult with requestCode.
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                // Returning here keeps the slot taken; handleActivityResult frees it.
                return;
            }
            result = new IabResult(response, "Unable to buy item " + sku);
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // On any failure to start, the slot is freed and the listener is told at once, with no
        // purchase; for example, a getBuyIntent answer with RESPONSE_CODE 7 gives result 7,
        // "Unable to buy item gems_100".
        flagEndAsync();
        if (listener != null) listener.onIabPurchaseFinished(result, null);
    }

    // 处理购买界面的结果; 不是购买请求时返回 false
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes go back to the caller before any state check, so
        // non-purchase results never throw here.
        if (requestCode != mRequestCode) return false;
        checkNotDisposed();
        checkSetupDone("handleActivityResult");
        // The slot is freed before the result is examined, even when data is null.
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else {
            // A missing RESPONSE_CODE counts as 0; see getResponseCode.
            int responseCode = getResponseCode(data.getExtras());
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            // Only RESULT_OK together with response 0 can lead to a verified purchase.
            if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
                if (purchaseData == null || dataSignature == null) {
                    result = new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature");
                } else {
                    try {
                        // The Purchase is built before verification, so a failed check can still
                        // name its sku; the listener receives that Purchase object whether the
                        // result is Success or -1003.
                        purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
                        result = verifyPurchase(purchaseData, dataSignature)
                                ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
                                : new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
                    } catch (JSONException e) {
                        result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                    }
                }
            } else if (resultCode == Activity.RESULT_OK) {
                // The screen returned normally but the service reported an error, and that service
                // code is passed on.
                result = new IabResult(responseCode, "Problem purchasing item.");
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // For example, RESULT_CANCELED with RESPONSE_CODE 1 lands here, because the result
                // code is checked, not the response, giving -1005 "User canceled.".
                result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
            } else {
                result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
            }
        }
        logDebug("Purchase finished: " + result);
        // mPurchaseListener is not cleared, so it stays set until the next launch or dispose.
        if (mPurchaseListener != null) mPurchaseListener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    // 异步查询已拥有的商品
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        // The blocking service call runs on a new thread named iab-inventory; only owned purchases
        // are queried, so inv.mSkuDetails stays empty.
        new Thread(new Runnable() {
            public void run() {
                final Inventory inv = new Inventory();
                int response;
                try {
                    response = queryPurchases(inv, ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                } catch (JSONException e) {
                    response = IABHELPER_BAD_RESPONSE;
                }
                final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Inventory refresh successful." : "Error refreshing inventory (querying owned items).");
                mHandler.post(new Runnable() {
                    public void run() {
                        // The slot is freed before the listener runs, so the listener may start
                        // the next operation; after dispose, the listener is skipped.
                        flagEndAsync();
                        if (!mDisposed && listener != null) listener.onQueryInventoryFinished(result, inv);
                    }
                });
            }
        }, "iab-inventory").start();
    }

    // 异步消耗一个购买
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        checkNotDisposed();
        checkSetupDone("consume");
        flagStartAsync("consume");
        new Thread(new Runnable() {
            public void run() {
                IabResult consumeResult;
                try {
                    // consume reports its failures as IabException, whose result is passed on
                    // unchanged.
                    consume(purchase);
                    consumeResult = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
                } catch (IabException e) {
                    consumeResult = e.getResult();
                }
                final IabResult result = consumeResult;
                mHandler.post(new Runnable() {
                    public void run() {
                        flagEndAsync();
                        if (!mDisposed && listener != null) listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }, "iab-consume").start();
    }

    /**
     * Blocking, so callers run it off the UI thread. An empty token fails with -1007 before the
     * service is called, and any nonzero service answer becomes an IabException that carries that
     * code.
     */
    void consume(Purchase itemInfo) throws IabException {
        String token = itemInfo.getToken();
        if (TextUtils.isEmpty(token)) {
            throw new IabException(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + itemInfo.getSku());
        }
        try {
            int response = mService.consumePurchase(3, mContext.getPackageName(), token);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error consuming sku " + itemInfo.getSku());
            }
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + itemInfo.getSku(), e);
        }
    }

    // 查询商品详情(阻塞调用, 不要在UI线程上调用), 返回响应码
    public int querySkuDetails(String itemType, Inventory inv, List<String> moreSkus) throws RemoteException {
        Bundle querySkus = new Bundle();
        // moreSkus is copied into the ArrayList the Bundle needs; a null list throws
        // NullPointerException.
        querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
        Bundle skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), itemType, querySkus);
        int response = getResponseCode(skuDetails);
        // On an error code, inv is left untouched; on success, each JSON string in DETAILS_LIST is
        // appended, so details from several calls accumulate in one Inventory.
        if (response != BILLING_RESPONSE_RESULT_OK) return response;
        for (String json : skuDetails.getStringArrayList("DETAILS_LIST")) {
            inv.mSkuDetails.add(new SkuDetails(json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    int queryPurchases(Inventory inv, String itemType) throws RemoteException, JSONException {
        // A null continuation token asks for the first page of owned items.
        Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), itemType, null);
        int response = getResponseCode(ownedItems);
        if (response != BILLING_RESPONSE_RESULT_OK) return response;
        ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        boolean verificationFailed = false;
        // The data and signature lists pair up by index. Unverified purchases are logged and left
        // out, yet the call returns -1003: three purchases with one bad signature leave two in inv
        // and result -1003.
        for (int i = 0; i < purchaseDataList.size(); ++i) {
            if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
                inv.mPurchases.add(new Purchase(itemType, purchaseDataList.get(i), signatureList.get(i)));
            } else {
                Log.w(TAG, "Purchase signature verification FAILED, not added: " + purchaseDataList.get(i));
                verificationFailed = true;
            }
        }
        return verificationFailed ? IABHELPER_VERIFICATION_FAILED : BILLING_RESPONSE_RESULT_OK;
    }

    // 用应用的公钥验证购买数据的签名
    boolean verifyPurchase(String signedData, String signature) {
        // Empty data, an empty signature or an empty key fails outright, so with no key set, every
        // purchase is refused.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(mSignatureBase64)) {
            return false;
        }
        try {
            // The key is the base64 of an X.509-encoded RSA key and is parsed again on each call;
            // a bad key or bad base64 returns false instead of throwing.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            // The signature covers the exact UTF-8 bytes of the purchase JSON, so the string must
            // be checked exactly as received.
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    static int getResponseCode(Bundle b) {
        // A null bundle or an absent key counts as 0. The value is read as any Number, so an
        // Integer or a Long both work; any other type throws ClassCastException.
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        return o == null ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
    }

    void checkNotDisposed() {
        if (mDisposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    void checkSetupDone(String operation) {
        if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    /**
     * Synchronized with flagEndAsync and disposeWhenFinished, so the check and the claim of the
     * slot happen as one step across threads.
     */
    synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
    }

    /**
     * Runs wherever an operation ends; if disposeWhenFinished was called in the meantime, disposal
     * happens here.
     */
    synchronized void flagEndAsync() {
        mAsyncOperation = null;
        if (mDisposeAfterAsync) dispose();
    }

    void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }
}
