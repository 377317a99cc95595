/*
 * Parses the store's purchase JSON once, at construction, and keeps the original text along with
 * its signature, so the signed data stays available as received. Fields are read with opt getters,
 * so a missing key yields an empty string or zero instead of an exception.
 */
package com.selratra.base.payment.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase, read from the store's purchase JSON and kept with its signature.
 */
public class Purchase {
    private String mItemType;
    private String mOrderId;
    private String mPackageName;
    private String mSku;
    private long mPurchaseTime;
    private int mPurchaseState;
    private String mDeveloperPayload;
    private String mToken;
    private String mOriginalJson;
    private String mSignature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        // Throws JSONException when the text is not a JSON object; IabHelper turns that into a
        // bad-response result.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOrderId = o.optString("orderId");
        mPackageName = o.optString("packageName");
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
        // An absent purchaseToken becomes the empty string, which consumeAsync refuses with
        // IABHELPER_MISSING_TOKEN.
        mToken = o.optString("purchaseToken");
        mSignature = signature;
    }

    public String getItemType() { return mItemType; }
    public String getOrderId() { return mOrderId; }
    public String getPackageName() { return mPackageName; }
    public String getSku() { return mSku; }
    public long getPurchaseTime() { return mPurchaseTime; }
    public int getPurchaseState() { return mPurchaseState; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getToken() { return mToken; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }
}
