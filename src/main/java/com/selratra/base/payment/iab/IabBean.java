/*
 * Connects the Google Play in-app billing helper to the script layer and keeps the billing state
 * in between. Setup is started by initialize, and a failed setup is retried. Queries, purchases
 * and consumes run only after setup has succeeded. The inventory from a successful query is
 * cached; checkPurchase and consume read that cache, and the purchase and consume listeners add to
 * it or remove from it. Every result goes back to the script through IabInterface. Boolean flags
 * block a second setup, query or purchase while one is running, and destroyRunnable clears all of
 * them when the helper is disposed.
 */
package com.selratra.base.payment.iab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.selratra.base.framework.IBean;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IabBean implements IBean {
    /**
     * Request code handed to launchPurchaseFlow; the result comes back through onActivityResult,
     * which forwards it to the helper.
     */
    private static final int REQUEST_CODE = 485451345;
    private static final String SIG = IabBean.class.getSimpleName();
    private IabHelper iabHelper;
    private String base64EncodePublicKey;
    private boolean isDebug;
    /**
     * Inventory from the last successful query. The purchase listener adds to it, the consume
     * listener erases from it, and destroyRunnable leaves it in place.
     */
    private Inventory inventory;
    /**
     * Set when setup finishes, whether it succeeded or gave up; isSupport tells which. Queries,
     * purchases and consumes need both flags true and a non-null helper.
     */
    private boolean isInitialized = false;
    /**
     * Keeps initialize from starting a second setup while one is running.
     */
    private boolean isSetuping = false;
    private boolean isSupport = false;
    private boolean isQueryingIventory = false;
    /**
     * Ids of the current query. Retries resend this same list, and the result listener walks it in
     * order.
     */
    private List<String> goodsList = null;
    private boolean isPurchasing = false;
    /**
     * One retry budget shared by setup and inventory queries, reset to 4 at each start. On each
     * failure a retry happens while it is above zero (4, 3, 2, 1), and the attempt made at 0 is
     * the last, so there are at most five attempts.
     */
    private int retry = 4;
    /**
     * Sku of the purchase in flight; it is used only to find an already-owned purchase when the
     * flow fails with response 7.
     */
    private String purchasingGoodsId = null;
    /**
     * Tears billing down: clears the flags, disposes and drops the helper, then removes itself
     * from the main handler so a teardown scheduled by delayDispose cannot run again later. With
     * no helper it only resets the flags.
     */
    private Runnable destroyRunnable = new Runnable() {
        @Override
        public void run() {
            isInitialized = false;
            isQueryingIventory = false;
            isPurchasing = false;
            isSetuping = false;
            isSupport = false;
            if (iabHelper != null) {
                iabHelper.dispose();
            }
            iabHelper = null;
            AppActivity.getContext().getMainHandler().removeCallbacks(destroyRunnable);
        }
    };

    public IabBean(String base64EncodePublicKey, boolean isDebug) {
        this.base64EncodePublicKey = base64EncodePublicKey;
        this.isDebug = isDebug;
    }

    /**
     * An existing helper is torn down first so stale flags do not carry over. Setup is not started
     * here; initialize has to be called afterwards.
     */
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        if (iabHelper != null) {
            destroyRunnable.run();
        }
        iabHelper = new IabHelper(activity, base64EncodePublicKey);
        iabHelper.enableDebugLogging(isDebug, SIG);
    }

    /**
     * Schedules teardown on the main handler after delay seconds; for example, 30 gives 30000 ms.
     * A later initialize cancels it.
     */
    public void delayDispose(int delay) {
        AppActivity.getContext().getMainHandler().postDelayed(destroyRunnable, delay * 1000);
    }

    public void onStart(Activity activity) {

    }

    public void onRestart(Activity activity) {

    }

    public void onResume(Activity activity) {

    }

    public void onPause(Activity activity) {

    }

    public void onStop(Activity activity) {

    }

    public void onDestroy(Activity activity) {
        destroyRunnable.run();
    }

    /**
     * Forwarded so the helper can finish a purchase flow and call iabPurchaseFinishedListener;
     * once the helper is disposed the result is ignored.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (iabHelper != null) {
            iabHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    public void onSaveInstanceState(Activity activity, Bundle outState) {

    }

    public void onRestoreInstanceState(Activity activity, Bundle savedInstanceState) {

    }

    public boolean isInitialized() {
        return isInitialized;
    }

    public boolean isSupport() {
        return isSupport;
    }

    public void initialize() {
        // Cancels any pending delayed teardown first, so it cannot dispose the helper this call is
        // about to reuse or set up.
        AppActivity.getContext().getMainHandler().removeCallbacks(destroyRunnable);
        if (iabHelper != null) {
            // With an existing helper there are three cases. If setup is neither done nor running,
            // it is started. If it is running, nothing happens and the listener reports later. If
            // it is done, the stored isSupport is reported at once. A setup that gave up counts as
            // done, so it is not retried until teardown.
            if (!isInitialized) {
                if (!isSetuping) {
                    isSetuping = true;
                    retry = 4;
                    iabHelper.startSetup(iabSetupFinishedListener);
                }
            } else {
                IabInterface.callLuaSetupCallback(isSupport);
            }
            return;
        }

        // No helper, because it was never created or has been disposed: reset the flags, build a
        // helper on the app context and start setup.
        destroyRunnable.run();
        iabHelper = new IabHelper(AppActivity.getContext(), base64EncodePublicKey);
        iabHelper.enableDebugLogging(isDebug, "GooglePlayPlugin");
        retry = 4;
        iabHelper.startSetup(iabSetupFinishedListener);
    }

    public void queryIventory (String[] productIds) {
        Log.d("jswrapper", "queryIventory from java");
        Log.d("jswrapper", "iabHelper =" + iabHelper);
        Log.d("jswrapper", "isInitialized" + isInitialized);
        Log.d("jswrapper", "isSupport" + isSupport);
        // Ignored until setup has succeeded. While a query is in flight, further calls are
        // dropped, not queued.
        if (iabHelper == null || !isInitialized || !isSupport) return;

        Log.d("jswrapper", "queryIventory, isQueryingIventory =" + isQueryingIventory);
        if (!isQueryingIventory) {
            isQueryingIventory = true;
            retry = 4;
            goodsList = Arrays.asList(productIds);
            iabHelper.queryInventoryAsync(true, goodsList, queryInventoryFinishedListener);
        }
    }

    /**
     * Answers from the cached inventory only. If no query has succeeded yet, or the id has no
     * purchase, nothing is sent to the script.
     */
    public void checkPurchase(String goodsId) {
        if (inventory == null) return;
        if (inventory.hasPurchase(goodsId)) {
            Purchase purchase = inventory.getPurchase(goodsId);

            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("purchaseTime", purchase.getPurchaseTime());
                jsonObj.put("developerPayload", purchase.getDeveloperPayload());
                jsonObj.put("itemType", purchase.getItemType());
                jsonObj.put("orderId", purchase.getOrderId());
                // originalJson is Base64-encoded so it travels as one plain string inside the
                // outer JSON.
                jsonObj.put("originalJson", IabInterface.base64EncodeJsonString(purchase.getOriginalJson()));
                jsonObj.put("packageName", purchase.getPackageName());
                jsonObj.put("signature", purchase.getSignature());
                jsonObj.put("sku", purchase.getSku());
                jsonObj.put("token", purchase.getToken());
                jsonObj.put("purchaseState", purchase.getPurchaseState());
            } catch (JSONException e) {
                Log.e(SIG, e.getMessage(), e);
            }

            IabInterface.callLuaPurchaseCallback(jsonObj.toString());
        }
    }

    /**
     * Ignored unless setup has succeeded, and ignored while another purchase is in flight. The
     * developer payload is the four fields URL-encoded; for example, uid u1, paymentId p9, sku gem
     * and channel c give uid=u1&paymentId=p9&sku=gem&channel=c.
     */
    public void purchase(String orderId, String paymentId, String goodsId, String uid, String channel) {
        Log.d(SIG, "GooglePlay IabBean purchase");
        if (iabHelper == null || !isInitialized || !isSupport) return;
        if (!isPurchasing) {
            List<NameValuePair> extraInfo = new ArrayList<NameValuePair>();
            extraInfo.add(new BasicNameValuePair("uid", uid));
            extraInfo.add(new BasicNameValuePair("paymentId", paymentId));
            extraInfo.add(new BasicNameValuePair("sku", goodsId));
            extraInfo.add(new BasicNameValuePair("channel", channel));
            Log.d(SIG, "GooglePlay IabBean start purchase");
            try {
                // The flags are set before launching so a second request sees the purchase as in
                // progress. The catch undoes them and reports fail to the script.
                isPurchasing = true;
                purchasingGoodsId = goodsId;
                iabHelper.launchPurchaseFlow(
                        AppActivity.getContext(),
                        goodsId,
                        REQUEST_CODE,
                        iabPurchaseFinishedListener,
                        URLEncodedUtils.format(extraInfo, "UTF-8")
                );
            } catch (Exception e) {
                isPurchasing = false;
                Log.d(SIG, e.getMessage());
                purchasingGoodsId = null;
                IabInterface.callLuaPurchaseCallback("fail");
            }
        }
    }

    /**
     * An id missing from the cached inventory is reported as success without contacting the store.
     * A null purchase despite hasPurchase is reported as fail.
     */
    public void consume(String goodsId) {
        if (iabHelper == null || !isInitialized || !isSupport) return;
        if (inventory == null || !inventory.hasPurchase(goodsId)) {
            IabInterface.callLuaConsumeCallback("success");
            return;
        }

        Purchase purchase = inventory.getPurchase(goodsId);
        if (purchase != null) {
            try {
                iabHelper.consumeAsync(purchase, consumeFinishedListener);
            } catch (IllegalStateException e) {
                if (iabHelper.isDisposed() || !iabHelper.isSetupDone()) {
                    return;
                }
                AppActivity.getContext().getBackgroundHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        consume(goodsId);
                    }
                }, 8 * 8);
            }
        } else {
            IabInterface.callLuaConsumeCallback("fail");
        }
    }

    private IabHelper.OnIabSetupFinishedListener iabSetupFinishedListener
            = new IabHelper.OnIabSetupFinishedListener() {

        @Override
        public void onIabSetupFinished(IabResult result) {
            // A failed setup is retried while retry is above zero. Once the budget is spent,
            // billing is marked initialized but unsupported so callers stop waiting, and the
            // script receives false.
            if (!result.isSuccess()) {
                if (retry > 0) {
                    retry--;
                    iabHelper.startSetup(iabSetupFinishedListener);
                } else {
                    isInitialized = true;
                    isSetuping = false;
                    isSupport = false;
                    IabInterface.callLuaSetupCallback(false);
                }
            } else {
                isInitialized = true;
                isSetuping = false;
                isSupport = true;
                IabInterface.callLuaSetupCallback(true);
            }
        }
    };

    private IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener
            = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            // A result that arrives after teardown is dropped without any callback.
            if (iabHelper == null) return;

            if (result.isFailure()) {
                // A failure resends the same query with the saved goodsList and keeps
                // isQueryingIventory set, so other queries stay blocked. When the budget runs out,
                // the flag is cleared and the script receives fail.
                if (retry > 0) {
                    iabHelper.queryInventoryAsync(true, goodsList, queryInventoryFinishedListener);
                    retry--;
                } else {
                    isQueryingIventory = false;
                    IabInterface.callLuaQueryIventoryCallback("fail");
                }
                Log.d(SIG, "result.isFailure()" + result.getMessage());
                return;
            }

            // On success the cache is replaced by the new inventory, which later checkPurchase and
            // consume calls read.
            isQueryingIventory = false;
            inventory = inv;

            JSONArray retJson = new JSONArray();
            if (goodsList != null) {
                // Each requested id that owns a purchase gets its own deliver callback carrying
                // the purchase JSON. Ids with no purchase are skipped, and the query callback is
                // sent after all of them.
                for (String goodsId : goodsList) {
                    Purchase purchase = inv.getPurchase(goodsId);
                    if (purchase == null) {
                        continue;
                    }

                    JSONObject jsonObj = new JSONObject();
                    try {
                        jsonObj.put("purchaseTime", purchase.getPurchaseTime());
                        jsonObj.put("developerPayload", purchase.getDeveloperPayload());
                        jsonObj.put("itemType", purchase.getItemType());
                        jsonObj.put("orderId", purchase.getOrderId());

                        jsonObj.put("originalJson", IabInterface.base64EncodeJsonString(purchase.getOriginalJson()));
                        jsonObj.put("packageName", purchase.getPackageName());
                        jsonObj.put("signature", purchase.getSignature());
                        jsonObj.put("sku", purchase.getSku());
                        jsonObj.put("token", purchase.getToken());
                        jsonObj.put("purchaseState", purchase.getPurchaseState());
                    } catch (JSONException e) {
                        Log.e(SIG, e.getMessage(), e);
                    }
                    IabInterface.callLuaDeliverCallback(jsonObj.toString());
                }
            }

            IabInterface.callLuaQueryIventoryCallback(retJson.toString());
        }
    };

    private IabHelper.OnIabPurchaseFinishedListener iabPurchaseFinishedListener
            = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            // Cleared before the disposal check, so the guard in purchase is released even when
            // the result arrives after teardown.
            isPurchasing = false;

            Log.d(SIG, "iab finished");
            if (iabHelper == null) {
                return;
            }

            // The new purchase is added to the cache so consume can find it without a fresh query;
            // an sku already present is left as it is.
            if (inventory != null && info != null && !inventory.hasPurchase(info.getSku())) {
                inventory.addPurchase(info);
            }

            if (result.isFailure()) {
                Log.d(SIG, result.mMessage);

                // 7: item already owned
                if (result.mResponse == 7) {

                    // On response 7, info is replaced by the cached purchase for the sku being
                    // bought. Without a cache or a recorded sku, info stays as it was passed in.
                    if (purchasingGoodsId != null && inventory != null) {
                        info = inventory.getPurchase(purchasingGoodsId);
                        purchasingGoodsId = null;
                    }

                    if (info != null) {
                        JSONObject jsonObj = new JSONObject();
                        try {
                            jsonObj.put("purchaseTime", info.getPurchaseTime());
                            jsonObj.put("developerPayload", info.getDeveloperPayload());
                            jsonObj.put("itemType", info.getItemType());
                            jsonObj.put("orderId", info.getOrderId());

                            jsonObj.put("originalJson", IabInterface.base64EncodeJsonString(info.getOriginalJson()));
                            jsonObj.put("packageName", info.getPackageName());
                            jsonObj.put("signature", info.getSignature());
                            jsonObj.put("sku", info.getSku());
                            jsonObj.put("token", info.getToken());
                            jsonObj.put("purchaseState", info.getPurchaseState());
                        } catch (JSONException e) {
                            Log.e(SIG, e.getMessage(), e);
                        }

                        IabInterface.callLuaPurchaseCallback(jsonObj.toString());
                    }
                }

                // Reached on every failure. So on response 7 with a purchase found, the script
                // receives the purchase JSON and then fail.
                IabInterface.callLuaPurchaseCallback("fail");
                return;
            }

            // Success path: info is the new purchase, sent in the same JSON shape that
            // checkPurchase builds.
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("purchaseTime", info.getPurchaseTime());
                jsonObj.put("developerPayload", info.getDeveloperPayload());
                jsonObj.put("itemType", info.getItemType());
                jsonObj.put("orderId", info.getOrderId());

                jsonObj.put("originalJson", IabInterface.base64EncodeJsonString(info.getOriginalJson()));
                jsonObj.put("packageName", info.getPackageName());
                jsonObj.put("signature", info.getSignature());
                jsonObj.put("sku", info.getSku());
                jsonObj.put("token", info.getToken());
                jsonObj.put("purchaseState", info.getPurchaseState());
            } catch (JSONException e) {
                Log.e(SIG, e.getMessage(), e);
            }

            IabInterface.callLuaPurchaseCallback(jsonObj.toString());
        }
    };

    private IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {

        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (iabHelper == null) {
                return;
            }

            // Only success is reported. The sku is erased from the cache, so a later consume of it
            // reports success without calling the store.
            if (result.isSuccess()) {
                inventory.erasePurchase(purchase.getSku());
                IabInterface.callLuaConsumeCallback("success");
            }
        }
    };
}
