/*
 * Owned purchases keyed by sku; adding a second purchase with the same sku replaces the first, and
 * an unknown sku gives false or null.
 */
package com.selratra.base.payment.iab;

import java.util.HashMap;
import java.util.Map;

/**
 * The owned purchases, by sku.
 */
public class Inventory {
    private Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }

    public void erasePurchase(String sku) {
        mPurchaseMap.remove(sku);
    }
}
