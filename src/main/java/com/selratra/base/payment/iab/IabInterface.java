/*
 * Static entry points that the script side calls to drive billing, and the route results take back
 * to it. Each request looks up the activity's IabBean, returns quietly if there is none, and posts
 * the work to the main or background handler, some after a short delay. Callback function names
 * are registered through the setters. Each result is passed through runOnResume to the GL thread,
 * where scriptCallback builds a call to the registered name and evaluates it through the Cocos2d-x
 * JavaScript bridge.
 */
package com.selratra.base.payment.iab;

import android.util.Log;

import org.cocos2dx.javascript.AppActivity;

public class IabInterface {
    public static String SIG = IabInterface.class.getSimpleName();
    /**
     * Names of the script functions that receive results, set through the setters below. A null or
     * empty name makes scriptCallback log an error instead of calling anything.
     */
    private static String initializeCallback;
    private static String queryIventoryCallback;
    private static String purchaseCallback;
    private static String deliverCallback;
    private static String consumeCallback;

    static public void initIabBean(String base64EncodePublicKey) {
        AppActivity.getContext().initIabBean(base64EncodePublicKey);
    }
    
    /**
     * Returns false when the activity has no IabBean; otherwise returns the bean's stored flag
     * without waiting for setup.
     */
    static public boolean isSupport() {
        IabBean iabBean = AppActivity.getContext().getIabBean();
        return null != iabBean ? iabBean.isSupport() : false;
    }

    static public boolean isInitialized() {
        IabBean iabBean = AppActivity.getContext().getIabBean();
        return null != iabBean ? iabBean.isInitialized() : false;
    }

    static public void initialize() {
        Log.d(SIG, "initialize");
        final IabBean iabBean = AppActivity.getContext().getIabBean();
        if (iabBean == null) return;
        // Setup runs 50 ms later on the background handler, so this call returns at once; the
        // outcome comes back through the initialize callback.
        AppActivity.getContext().getBackgroundHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                iabBean.initialize();
            }
        }, 50);
    }


    static public void queryIventory(String productList) {
        final IabBean iabBean = AppActivity.getContext().getIabBean();
        if (iabBean == null) return;

        Log.d(SIG, productList);
        // Ids arrive as one comma-separated string; for example, "gem,coin" becomes ["gem",
        // "coin"]. Spaces are not trimmed, so "gem, coin" yields " coin".
        final String[] productIds = productList.split(",");
        AppActivity.getContext().getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                iabBean.queryIventory(productIds);
            }
        });
    }

    static public void checkPurchase(final String goodsId) {
        final IabBean iabBean = AppActivity.getContext().getIabBean();

        if (iabBean == null) return;

        // Runs 64 ms (8 * 8) later on the main handler. The answer, if there is one, comes through
        // the purchase callback.
        AppActivity.getContext().getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                iabBean.checkPurchase(goodsId);
            }
        }, 8 * 8);

    }

    static public void purchase(final String orderId, final String paymentId, final String goodsId, final String uid, final String channel) {
        final IabBean iabBean = AppActivity.getContext().getIabBean();
        Log.d(SIG, "GooglePlay purchase, paymentId =" + paymentId);
        if (iabBean == null) {
            return;
        }

        // The purchase is launched on the main handler after 64 ms, and all five arguments are
        // passed through unchanged.
        AppActivity.getContext().getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                iabBean.purchase(orderId, paymentId, goodsId, uid, channel);
            }
        }, 8 * 8);
    }

    static public void consume(final String goodsId) {
        final IabBean iabBean = AppActivity.getContext().getIabBean();
        if (iabBean == null) return;
        // Consume runs on the background handler, the same handler its retry in IabBean posts to.
        AppActivity.getContext().getBackgroundHandler().post(new Runnable() {
            @Override
            public void run() {
                iabBean.consume(goodsId);
            }
        });
    }

    static public void delayDispose(final int delay) {
        final IabBean iabBean = AppActivity.getContext().getIabBean();
        if (iabBean == null) {
            return;
        }
        // Posted to the main handler, where the bean schedules its teardown.
        AppActivity.getContext().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                iabBean.delayDispose(delay);
            }
        });
    }

    static public void setInitializeCallback(String funcName) {
        IabInterface.initializeCallback = funcName;
    }

    static public void setQueryIventoryCallback(String funcName) {
        IabInterface.queryIventoryCallback = funcName;
    }

    static public void setPurchaseCallback(String funcName) {
        IabInterface.purchaseCallback = funcName;
    }

    static public void setDeliverCallback(String funcName) {
        IabInterface.deliverCallback = funcName;
    }

    static public void setConsumeCallback(String funcName) {
        IabInterface.consumeCallback = funcName;
    }

    static public void callLuaDeliverCallback(final String jsonString) {

        // Every result takes the same two hops: runOnResume, then the GL thread, where the script
        // engine is called. The callback name is read when the inner runnable runs, not when the
        // result is produced, so a later setter call changes the target.
        AppActivity.getContext().runOnResume(new Runnable() {

            @Override
            public void run() {
                AppActivity.getContext().runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        scriptCallback(deliverCallback, jsonString);
                    }
                });
            }
        });
    }

    static public void callLuaSetupCallback(final boolean isSupport) {
        Log.d(SIG, "callLuaSetupCallback " + isSupport);
        AppActivity.getContext().runOnResume(new Runnable() {

            @Override
            public void run() {
                AppActivity.getContext().runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        // The boolean is passed as the text "true" or "false".
                        scriptCallback(initializeCallback, String.valueOf(isSupport));
                    }
                });
            }
        });
    }

    static public void callLuaQueryIventoryCallback(final String products) {
        Log.d(SIG, "callLuaqueryIventoryCallback " + products);
        AppActivity.getContext().runOnResume(new Runnable() {
            @Override
            public void run() {
                AppActivity.getContext().runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        scriptCallback(queryIventoryCallback, products);
                    }
                });
            }
        });
    }

    static public void callLuaPurchaseCallback(final String result) {
        Log.d(SIG, "callLuaPurchaseCallback "+result);
        AppActivity.getContext().runOnResume(new Runnable() {

            @Override
            public void run() {
                AppActivity.getContext().runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        scriptCallback(purchaseCallback, result);
                    }
                });
            }
        });

    }

    static public void callLuaConsumeCallback(final String result) {
        Log.d(SIG, "callLuaConsumeCallback " + result);
        AppActivity.getContext().runOnResume(new Runnable() {

            @Override
            public void run() {

                AppActivity.getContext().runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        scriptCallback(consumeCallback, result);
                    }
                });

            }
        });
    }

    /**
     * Encodes the string's bytes in the platform default charset with the package's Base64 class.
     * Any exception is logged and an empty string is returned, which then becomes the originalJson
     * value.
     */
    static public String base64EncodeJsonString(String jsonString) {
        try {
            return Base64.encode(jsonString.getBytes());
        } catch (Exception e) {
            Log.e(SIG, e.getMessage());
            return "";
        }
    }

    /**
     * Builds a one-argument call such as cb('...') and evaluates it; with null or empty params it
     * calls cb() instead.
     */
    static protected void scriptCallback(String func, String params) {
        if (null != func && func.length() > 0) {
            if (null != params && params.length() > 0) {
                Log.d(SIG, "scriptCallback in iab interface with params, func =" + func);
                // escape so the value stays inside the single-quoted JS string literal
                String escaped = params.replace("\\", "\\\\").replace("'", "\\'");
                // Backslashes are doubled before quotes are escaped; in the other order, the
                // backslash added before each quote would itself be doubled. For example, a'b\c
                // gives cb('a\'b\\c');.
                org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge.evalString(func+"('"+escaped+"');");
            } else {
                Log.d(SIG, "scriptCallback in iab interface no params, func =" + func);
                org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge.evalString(func+"();");
            }
        } else {
            Log.e(SIG, "scriptCallback error funcName null");
        }
    }
}
