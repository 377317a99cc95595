/*
 * Wraps the store's in-app billing service behind a callback API. startSetup binds the service and
 * must succeed, setting mSetupDone, before launchPurchaseFlow, queryInventoryAsync or consumeAsync
 * will run; otherwise they throw IllegalStateException, and dispose() makes every later call throw
 * as well. A purchase flow, an inventory query and a consume each claim a single async slot
 * through flagStartAsync and release it through flagEndAsync, so starting a second one before the
 * first ends throws. Purchases reported by the service after a buy and those returned by an
 * inventory query pass through verifiedPurchase, which drops any whose RSA signature does not
 * check against the app's public key. The inventory query and the consume run on new threads and
 * post their answers to the main looper.
 */
package com.selratra.base.payment.iab;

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
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the store's in-app billing service (version 3): setup, owned items, the purchase flow
 * and consumption. Every purchase's signature is checked against the app's public key, and one
 * that fails is refused. One asynchronous operation runs at a time.
 */
public class IabHelper {
    /**
     * Store response codes used here: 0 is success, and 3 is reported when the billing service
     * cannot be reached or used.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * The helper's own negative codes, reported through IabResult for failures detected on this
     * side of the service call.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    /**
     * Application context taken in the constructor; used for binding and for the package name sent
     * on each service call.
     */
    private Context mContext;
    /**
     * Base64 text of the X.509-encoded RSA public key that verify() checks signatures against; if
     * it is empty, every check fails.
     */
    private String mSignatureBase64;
    private String mDebugTag = "IabHelper";
    private boolean mDebugLog = false;
    private boolean mSetupDone = false;
    private boolean mDisposed = false;
    /**
     * Single async slot; read and written only inside the synchronized flag methods, together with
     * mAsyncOperation.
     */
    private boolean mAsyncInProgress = false;
    /**
     * Name of the running operation, used in the message when a second start is refused.
     */
    private String mAsyncOperation = "";
    /**
     * Service stub, set when the binding connects and cleared on disconnect or dispose.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Request code of the pending buy screen, matched against incoming results in
     * handleActivityResult.
     */
    private int mRequestCode;
    /**
     * Listener of the pending purchase; non-null only between a launched flow and its handled
     * result.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;
    /**
     * Posts the async answers back to the main thread.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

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

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable, String tag) {
        mDebugLog = enable;
        mDebugTag = tag;
    }

    /** Binds the store's billing service and asks it whether in-app billing v3 is supported. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");
        // Drops any binding left from an earlier, unfinished setup before a new connection is
        // made.
        unbind();
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after dispose() is ignored, and the listener is never
                // called.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                try {
                    // Asks about API version 3 for the in-app item type; a nonzero code goes to
                    // the listener as the failure, and setup stays not done.
                    int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Billing v3 is not supported."));
                        return;
                    }
                    // Set before the listener runs, so the listener can start other operations
                    // from inside its callback.
                    mSetupDone = true;
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                }
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When bindService returns false, no service matched the intent, and the listener hears
        // BILLING_UNAVAILABLE at once on the caller's thread.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            // Nulled so that unbind() won't try to release a connection that was never bound.
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        logDebug("Disposing.");
        // Callbacks posted after this point check mDisposed and stay silent.
        mSetupDone = false;
        unbind();
        mDisposed = true;
        mService = null;
        mPurchaseListener = null;
    }

    public boolean isDisposed() {
        return mDisposed;
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        checkSetupDone("launchPurchaseFlow");
        // Claims the async slot; it stays claimed until handleActivityResult runs or one of the
        // failure paths below frees it.
        flagStartAsync("launchPurchaseFlow");
        IabResult failure;
        try {
            // The service answers with a bundle holding a response code and, on success, the
            // pending intent that opens its buy screen.
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku,
                    ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                // Request code and listener are stored before the buy screen starts, since its
                // result arrives later through handleActivityResult.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            failure = new IabResult(response, "Unable to buy item");
        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // Each failure path frees the slot before reporting, so the caller can retry from inside
        // the listener.
        flagEndAsync();
        listener.onIabPurchaseFinished(failure, null);
    }

    /** Handles the buy screen's result; returns false for another request code. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false without touching any state for other request codes, or when no flow is
        // pending, so an activity can forward every result here.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        checkSetupDone("handleActivityResult");
        // The slot is freed and the listener cleared before reporting, so each launched flow is
        // answered once.
        flagEndAsync();
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        IabResult result;
        Purchase purchase = null;
        // A missing bundle or RESPONSE_CODE reads as OK; the null-data case is handled by the
        // checks below.
        int response = data == null ? BILLING_RESPONSE_RESULT_OK : getResponseCode(data.getExtras());
        // Checks run in order: cancel, other result code, missing data, store error, then
        // signature. For example, RESULT_OK with RESPONSE_CODE 7 reports 7 with "Problem
        // purchasing item."
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else {
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            try {
                // A null purchase means the signature check failed, which is reported as
                // IABHELPER_VERIFICATION_FAILED with no purchase.
                purchase = verifiedPurchase(purchaseData, signature);
                result = purchase == null
                        ? new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.")
                        : new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        logDebug("Purchase result: " + result.getMessage());
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /** Reads the owned in-app items on a worker thread and answers on the main thread. */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inv = new Inventory();
                try {
                    // Fills inv page by page; any error discards everything read so far, and the
                    // listener gets a null Inventory.
                    queryPurchases(inv);
                } catch (IabException e) {
                    result = e.getResult();
                    inv = null;
                }
                // Freed on the worker thread before the answer is posted, so the listener can
                // start another operation.
                flagEndAsync();
                answer(result, inv, listener);
            }
        }).start();
    }

    private void answer(final IabResult result, final Inventory inv,
                        final QueryInventoryFinishedListener listener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The answer is dropped if the helper was disposed of while the query ran.
                if (!mDisposed) listener.onQueryInventoryFinished(result, inv);
            }
        });
    }

    private void queryPurchases(Inventory inv) throws IabException {
        String continueToken = null;
        // Pages through the owned items: each response may carry a continuation token, and the
        // loop asks again with it until the token is null or empty.
        do {
            try {
                Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
                int response = getResponseCode(owned);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    throw new IabException(response, "Error refreshing inventory (querying owned items).");
                }
                ArrayList<String> purchaseDataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
                // Both lists must be present; they are read in step, so the data at index i pairs
                // with the signature at index i.
                if (purchaseDataList == null || signatureList == null) {
                    throw new IabException(IABHELPER_BAD_RESPONSE, "Owned items are missing from the response.");
                }
                for (int i = 0; i < purchaseDataList.size(); i++) {
                    // A purchase whose signature fails is logged and left out, and the query goes
                    // on with the rest.
                    Purchase purchase = verifiedPurchase(purchaseDataList.get(i), signatureList.get(i));
                    if (purchase != null) {
                        inv.addPurchase(purchase);
                    }
                }
                continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
            } catch (RemoteException e) {
                throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
            } catch (JSONException e) {
                throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
            }
        } while (!TextUtils.isEmpty(continueToken));
    }

    /** Consumes the purchase on a worker thread and answers on the main thread. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkSetupDone("consume");
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
                try {
                    // An empty token is refused before any service call, and the result carries
                    // IABHELPER_MISSING_TOKEN.
                    if (TextUtils.isEmpty(purchase.getToken())) {
                        throw new IabException(IABHELPER_MISSING_TOKEN, "No token for sku " + purchase.getSku());
                    }
                    // The service reports the consume's outcome as a bare response code; anything
                    // but 0 becomes the failure result.
                    int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        throw new IabException(response, "Error consuming sku " + purchase.getSku());
                    }
                } catch (IabException e) {
                    result = e.getResult();
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
                }
                // Freed before the answer is posted, so the main-thread listener can start the
                // next operation.
                flagEndAsync();
                final IabResult finalResult = result;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mDisposed) listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    /** The purchase, when its signature verifies against the app's public key; else null. */
    private Purchase verifiedPurchase(String purchaseData, String signature) throws JSONException {
        // The signature is checked before any JSON is parsed; JSON that still fails to parse
        // throws to the caller, which reports a bad response.
        if (!verify(purchaseData, signature)) {
            Log.w(mDebugTag, "Purchase signature verification FAILED: " + purchaseData);
            return null;
        }
        return new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
    }

    private boolean verify(String signedData, String signature) {
        // Empty data, an empty signature or an empty key each count as a failed check.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(mSignatureBase64)) {
            return false;
        }
        try {
            // On every call, the key text is Base64-decoded into X.509 bytes and turned into an
            // RSA public key; the signature is then Base64-decoded and checked as SHA1withRSA over
            // the data's bytes.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(android.util.Base64.decode(mSignatureBase64, android.util.Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes());
            return sig.verify(android.util.Base64.decode(signature, android.util.Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    private int getResponseCode(Bundle bundle) {
        // A null bundle or an absent RESPONSE_CODE counts as OK (0).
        Object code = bundle == null ? null : bundle.get(RESPONSE_CODE);
        if (code == null) return BILLING_RESPONSE_RESULT_OK;
        // The code can arrive as a Long or an Integer; both are narrowed to int.
        return code instanceof Long ? (int) ((Long) code).longValue() : (Integer) code;
    }

    private void unbind() {
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
            mServiceConn = null;
        }
    }

    private void checkNotDisposed() {
        if (mDisposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    private void checkSetupDone(String operation) {
        checkNotDisposed();
        if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    /**
     * Synchronized, so a start on the caller's thread and an end on a worker thread see the same
     * slot state.
     */
    private synchronized void flagStartAsync(String operation) {
        if (mAsyncInProgress) {
            // For example, calling consume while "refresh inventory" runs throws, and the message
            // names both operations.
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    private synchronized void flagEndAsync() {
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(mDebugTag, msg);
    }
}
