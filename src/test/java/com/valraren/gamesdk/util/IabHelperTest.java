package com.valraren.gamesdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.BillingStandInService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {
    private Activity activity;
    private IabHelper helper;
    /**
     * Slot 0 takes the IabResult, slot 1 the inventory or purchase; the final array lets the
     * anonymous listeners write back.
     */
    private final Object[] answer = new Object[2];

    @Before
    public void bindStandInService() {
        // Robolectric does not start bound services itself: hand it the manifest's stand-in billing service.
        Application app = RuntimeEnvironment.getApplication();
        // Must equal the intent IabHelper binds with, or the shadow has no service for it.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(app.getPackageName());
        IBinder binder = Robolectric.setupService(BillingStandInService.class).onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, BillingStandInService.class), binder);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // As InAppPurchaseFragment does with the manifest's ggkey, which is absent: no key.
        helper = new IabHelper(activity, "");
        helper.startSetup(new IabHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(IabResult result) {
                answer[0] = result;
            }
        });
        // The setup result arrives only once the main looper runs the service connection.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((IabResult) answer[0]).isSuccess());
    }

    private Inventory queryInventory() throws InterruptedException {
        // Cleared so the loop waits for this query, not a leftover result.
        answer[0] = null;
        helper.queryInventoryAsync(true, Arrays.asList("kc100", "kc500"), new IabHelper.QueryInventoryListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                answer[0] = result;
                answer[1] = inventory;
            }
        });
        // The query answers from another thread through the main looper: up to 500 rounds of 10
        // ms, about 5 s.
        for (int i = 0; i < 500 && answer[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(((IabResult) answer[0]).isSuccess());
        return (Inventory) answer[1];
    }

    @Test
    public void unpaidServiceGivesDetailsNoPurchasesAndPurchaseEndsUnpaid() throws Exception {
        Inventory inventory = queryInventory();
        assertEquals("kc500", inventory.getSkuDetails("kc500").getSku());
        assertFalse(inventory.getSkuDetails("kc100").getPrice().isEmpty());
        assertNull(inventory.getPurchase("kc100"));

        answer[0] = null;
        helper.launchPurchaseFlow(activity, "kc100", 10001, new IabHelper.PurchaseFinishedListener() {
            @Override
            public void onPurchaseFinished(IabResult result, Purchase purchase) {
                answer[0] = result;
                answer[1] = purchase;
            }
        }, "");
        // Read without idling: the refused buy request ends the flow inside launchPurchaseFlow,
        // before any activity starts.
        IabResult result = (IabResult) answer[0];
        assertNotNull(result);
        assertTrue(result.isFailure());
        assertEquals(IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED, result.getResponse());
        assertNull(answer[1]);
        assertFalse(helper.isAsyncInProgress());
        // No flow is pending, so the request code is not taken.
        assertFalse(helper.handleActivityResult(10001, Activity.RESULT_OK, new Intent()));
    }

    @Test
    public void ownedPurchaseDoesNotPassWithoutKey() throws Exception {
        BillingStandInService.recordPurchaseForTest(activity.getPackageName(), "kc100", "c2lnbmF0dXJl");
        Inventory inventory = queryInventory();
        // With an empty key the recorded purchase is left out, while its SKU details still come.
        assertNull(inventory.getPurchase("kc100"));
        assertNotNull(inventory.getSkuDetails("kc100"));
    }
}
