/*
 * Parses the signed purchase JSON once, keeping the raw text and the signature beside the fields
 * read from it, since signature checks need the exact original string.
 */
package com.google.aidl.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase: the purchase data (JSON) that the Play Store signed, and its signature.
 */
public class Purchase {
    String mItemType;
    String mSku;
    String mDeveloperPayload;
    String mToken;
    String mOriginalJson;
    String mSignature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        // Text that is not a JSON object throws JSONException, so no Purchase is made from it.
        JSONObject o = new JSONObject(mOriginalJson);
        // optString yields an empty string, never null, for a missing key.
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        // Falls back from token to purchaseToken, then to an empty string; consume refuses an
        // empty token.
        mToken = o.optString("token", o.optString("purchaseToken"));
        mSignature = signature;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
