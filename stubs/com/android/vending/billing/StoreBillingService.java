/*
 * Stand-in for the store's in-app billing service, which is not rebuilt here. It answers unpaid:
 * billing v3 is supported, nothing is owned, the buy intent opens a purchase screen that takes no
 * payment, and consuming anything answers "item not owned". Only a test's own call to own() may
 * add an owned item. A run hands it to the app in place of the installed store (see the README).
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class StoreBillingService extends IInAppBillingService.Stub {
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    private static final int OK = 0;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_NOT_OWNED = 8;

    private final Context context;
    private final ArrayList<String> ownedData = new ArrayList<String>();
    private final ArrayList<String> ownedSignatures = new ArrayList<String>();

    public StoreBillingService(Context context) {
        this.context = context;
    }

    /** A test's own call: the store then reports this purchase as owned. */
    public void own(String purchaseData, String signature) {
        ownedData.add(purchaseData);
        ownedSignatures.add(signature);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // The store also accepts later API versions and the "subs" type, but here only version 3
        // with "inapp" is supported.
        return apiVersion == 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = new Bundle();
        // Unlike the store, the type and continuation token are ignored, and no
        // INAPP_PURCHASE_ITEM_LIST is given.
        bundle.putInt("RESPONSE_CODE", OK);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(ownedData));
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(ownedSignatures));
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent screen = new Intent(ACTION_PURCHASE).putExtra("sku", sku);
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", OK);
        bundle.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return ITEM_NOT_OWNED;
    }

    // Not called by the app.
    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
        return null;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus,
                                            String newSku, String type, String developerPayload) {
        return null;
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type,
                                          String developerPayload, Bundle extraParams) {
        return null;
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type,
                                     String continuationToken, Bundle extraParams) {
        return null;
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return BILLING_UNAVAILABLE;
    }
}
