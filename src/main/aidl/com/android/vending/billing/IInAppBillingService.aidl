package com.android.vending.billing;

import android.os.Bundle;

/**
 * The Play Store's in-app billing service, API version 3: the calls that IabHelper and GoogleInAppPay make.
 * Every Bundle answer carries RESPONSE_CODE (0 is OK).
 */
interface IInAppBillingService {
    /** 0 when billing of this type ("inapp") is supported for the package. */
    int isBillingSupported(int apiVersion, String packageName, String type);

    /** skusBundle: ITEM_ID_LIST; answer: DETAILS_LIST, a JSON string per product. */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, in Bundle skusBundle);

    /** Answer: BUY_INTENT, the PendingIntent of the purchase screen. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);

    /** Answer: INAPP_PURCHASE_DATA_LIST and INAPP_DATA_SIGNATURE_LIST of the owned items. */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

    /** 0 when the purchase of that token was consumed. */
    int consumePurchase(int apiVersion, String packageName, String purchaseToken);
}
