package com.google.aidl.util;

/**
 * An in-app product's listing details, as the Play Store gives them (JSON).
 */
public class SkuDetails {
    String mJson;

    public SkuDetails(String jsonSkuDetails) {
        mJson = jsonSkuDetails;
    }

    public String getOriginalJson() {
        return mJson;
    }
}
