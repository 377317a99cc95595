/*
 * Tests in-app billing through a script-facing interface that reports results to named callbacks.
 * Setup starts the app, registers five callbacks and passes a key string. Tests that need a store
 * first bind a local StoreBillingService to the billing intent, then await setup. The checks cover
 * setup with and without a store, purchases whose signature fails, a cancelled buy screen,
 * consuming with nothing owned, and delayed disposal.
 */
package com.selratra.base.payment.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.StoreBillingService;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.TestApp;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class IabInterfaceTest {
    private AppActivity activity;
    private StoreBillingService store;

    @Before
    public void start() {
        activity = TestApp.start().get();
        IabInterface.setInitializeCallback("onSetup");
        IabInterface.setQueryIventoryCallback("onQuery");
        IabInterface.setDeliverCallback("onDeliver");
        IabInterface.setPurchaseCallback("onPurchase");
        IabInterface.setConsumeCallback("onConsume");
        IabInterface.initIabBean("no-key-of-ours");
    }

    /** Gives the app the store stand-in in place of the installed store, then sets billing up. */
    private void setUpWithStore() {
        store = new StoreBillingService(activity);
        // A bind to this action in the store package is routed to the local service, so setup
        // talks to it.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "BillingService"), store);
        IabInterface.initialize();
        assertEquals("onSetup('true');", TestApp.awaitScript("onSetup"));
    }

    @Test
    public void setupIsSupportedWithTheStore() {
        setUpWithStore();
        assertTrue(IabInterface.isSupport());
        assertTrue(IabInterface.isInitialized());
    }

    @Test
    public void setupFailsAfterRetriesWithoutAStore() {
        IabInterface.initialize();
        // With nothing bound, setup ends with 'false' after its retries, yet still counts as
        // initialised.
        assertEquals("onSetup('false');", TestApp.awaitScript("onSetup"));
        assertFalse(IabInterface.isSupport());
        assertTrue(IabInterface.isInitialized());
    }

    @Test
    public void queryDeliversNoPurchaseWhoseSignatureFails() {
        setUpWithStore();
        // The owned purchase carries a signature that fails the check, so it must not be
        // delivered.
        store.own("{\"productId\":\"a\",\"purchaseToken\":\"t\"}", "bm90IHNpZ25lZA==");

        IabInterface.queryIventory("a,b");
        // The failing purchase is left out, so the result is an empty list.
        assertEquals("onQuery('[]');", TestApp.awaitScript("onQuery"));
        IabInterface.checkPurchase("a");
        TestApp.run(200);

        // Checking the purchase adds no script call: only the setup and query calls appear.
        assertEquals("[onSetup('true');, onQuery('[]');]", TestApp.scriptCalls().toString());
    }

    @Test
    public void cancelledBuyScreenFailsAndANewPurchaseCanStart() {
        setUpWithStore();
        IabInterface.purchase("order", "payment", "gem", "uid", "channel");
        TestApp.run(100);
        // The buy screen is launched as an intent sender, and its request code is used to send
        // back the result.
        ShadowActivity.IntentSenderRequest screen = shadowOf(activity).getLastIntentSenderRequest();

        shadowOf(activity).callOnActivityResult(screen.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("onPurchase('fail');", TestApp.awaitScript("onPurchase"));

        IabInterface.purchase("order2", "payment", "gem", "uid", "channel");
        TestApp.run(100);
        // A second buy screen starts, which shows that the cancel freed the purchase in progress.
        assertNotSame(screen, shadowOf(activity).getLastIntentSenderRequest());
    }

    @Test
    public void consumeOfNothingOwnedSucceeds() {
        setUpWithStore();
        IabInterface.consume("gem");
        assertEquals("onConsume('success');", TestApp.awaitScript("onConsume"));
    }

    @Test
    public void delayDisposeResetsUnlessInitializeComesFirst() {
        setUpWithStore();
        // Calling initialize before the delayed disposal is due keeps billing initialised after
        // 1500 ms more.
        IabInterface.delayDispose(1);
        TestApp.run(300);
        IabInterface.initialize();
        TestApp.run(1500);
        assertTrue(IabInterface.isInitialized());

        // Left alone, the same delay resets billing to uninitialised within 1500 ms.
        IabInterface.delayDispose(1);
        TestApp.run(1500);
        assertFalse(IabInterface.isInitialized());
    }
}
