package com.google.aidl.util;

import java.util.ArrayList;
import java.util.List;

/**
 * What an inventory query found: the owned purchases, and the product details asked for.
 */
public class Inventory {
    List<SkuDetails> mSkuDetails = new ArrayList<SkuDetails>();
    List<Purchase> mPurchases = new ArrayList<Purchase>();

    public List<SkuDetails> getAllSkuDetails() {
        return new ArrayList<SkuDetails>(mSkuDetails);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchases);
    }
}
