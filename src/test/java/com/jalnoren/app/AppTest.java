/*
 * Starts the application and MainActivity under Robolectric and drives the purchases plug-in
 * through the IGooglePlayPurchases interface taken from PluginManager, with BillingClient's
 * products and purchases set per test. Results reach the test three ways: the observer given to
 * pay stores its answer, PurchaseReporter's listener appends text lines to reports, and
 * ResultPlugin keeps the result codes PluginManager hands on for request 9009. Each test first
 * clears billing state so products and purchases start empty.
 */
package com.jalnoren.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.billingclient.api.BillingClient;
import com.jalnoren.aiolos.AiolosGlobals;
import com.jalnoren.base.BasePlugin;
import com.jalnoren.debug.DebugActivity;
import com.jalnoren.managers.PluginManager;
import com.jalnoren.plugin.googleplaypurchases.PluginGooglePlayPurchases;
import com.jalnoren.plugin.googleplaypurchases.service.PurchaseReporter;
import com.jalnoren.plugins.interfaces.IGooglePlayPurchases;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import rx.Observer;

/**
 * The app's start and the purchases plug-in as App and PluginManager join them, on the billing
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * One day in milliseconds, 86,400,000, used to backdate purchase times.
     */
    static final long DAY = 24 * 3600 * 1000L;

    /** Records the 9009 results that PluginManager hands to every plug-in */
    static class ResultPlugin extends BasePlugin {
        /**
         * Result codes in arrival order. Tests expect 1 while a no-ad SKU is owned and 0 after a
         * restore finds none.
         */
        List<Integer> results = new ArrayList<>();

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            if (requestCode == 9009) results.add(resultCode);
        }
    }

    ResultPlugin plugin = new ResultPlugin();
    List<String> reports = new ArrayList<>();
    IGooglePlayPurchases purchases;
    Object answer;

    @Before
    public void setUp() {
        // Empties BillingClient's products and purchases before each test.
        BillingClient.clear();
        // Registers the recorder so it receives onActivityResult calls alongside the real
        // plug-ins.
        PluginManager.get().addPlugin(plugin);
        purchases = PluginManager.get().getPlugin(IGooglePlayPurchases.class);
        PurchaseReporter.setListener(new PurchaseReporter.Listener() {
            @Override
            public void onProducts(String json) {
                // Lines take the forms "products <json>", "owned <status> <skus>" and "purchase
                // <status> <id>", and tests compare them as text.
                reports.add("products " + json);
            }

            @Override
            public void onOwnedSkus(String status, String detail, ArrayList<String> skus) {
                reports.add("owned " + status + " " + skus);
            }

            @Override
            public void onPurchase(String status, String detail, String productId) {
                reports.add("purchase " + status + " " + productId);
            }
        });
    }

    /**
     * setup runs create, start and resume; owned SKUs are checked during these steps.
     */
    MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    Observer<Boolean> observer() {
        return new Observer<Boolean>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // An error becomes its message plus its cause's message; an unknown product is
                // expected to give "4 unknown product unknown".
                answer = e.getMessage() + " " + e.getCause().getMessage();
            }

            @Override
            public void onNext(Boolean paid) {
                answer = paid;
            }
        };
    }

    /**
     * App.get() is the Robolectric application, and init has made a "bb-" device id with type "2".
     * The started activity is recorded as mainActivity, and outside debug mode the debug button is
     * gone.
     */
    @Test
    public void appStartsAiolosAndThePlugins() {
        assertSame(RuntimeEnvironment.getApplication(), App.get());
        assertTrue(AiolosGlobals.deviceId.startsWith("bb-"));
        assertEquals("2", AiolosGlobals.deviceType);
        assertTrue(purchases instanceof PluginGooglePlayPurchases);
        MainActivity activity = start();
        assertSame(activity, App.get().mainActivity);
        assertEquals(View.GONE, activity.findViewById(R.id.debug_button).getVisibility());
    }

    /**
     * After onApplicationCreate, the second BillingManager log line is expected to name the 7-day
     * SKU and the $2 price.
     */
    @Test
    public void applicationCreateLogsBothProducts() {
        BillingClient.addProduct("remove_ads", "$2");
        BillingClient.addProduct("remove_ads_7days", "$1");
        PluginManager.get().onApplicationCreate();
        String logged = ShadowLog.getLogsForTag("BillingManager").get(1).msg;
        assertTrue(logged, logged.contains("remove_ads_7days") && logged.contains("$2"));
    }

    // owned SKUs on create, resume and restore set and clear the no-ad flag
    @Test
    public void ownedSkusFollowTheStore() {
        // A purchase of the permanent SKU made just now. Create and resume each hand on result 1
        // and report nothing.
        BillingClient.addPurchase("remove_ads", System.currentTimeMillis());
        start();
        assertTrue(purchases.isNoAd());
        assertTrue(purchases.checkIsPaid("remove_ads"));
        assertFalse(purchases.checkIsPaid("remove_ads_7days"));
        assertEquals(List.of(1, 1), plugin.results);
        assertTrue(reports.isEmpty());
        // With the store empty, restore clears the flag, hands on 0 and reports status 1 with an
        // empty SKU list.
        BillingClient.clear();
        purchases.restorePurchase();
        assertFalse(purchases.isNoAd());
        assertEquals(List.of(1, 1, 0), plugin.results);
        assertEquals(List.of("owned 1 []"), reports);
    }

    // the purchase flow and its error paths
    @Test
    public void payAnswersFromThePurchaseFlow() {
        start();
        BillingClient.addProduct("remove_ads", "$2");
        // With no purchase granted, the flow answers false.
        purchases.pay("remove_ads", observer());
        assertEquals(false, answer);
        // Once granted, pay answers true. answer is reset before the third pay, so its true must
        // be a fresh answer.
        BillingClient.grantPurchase("remove_ads");
        purchases.pay("remove_ads", observer());
        assertEquals(true, answer);
        answer = null;
        purchases.pay("remove_ads", observer());
        assertEquals(true, answer);
        purchases.pay("unknown", observer());
        assertEquals("4 unknown product unknown", answer);
        // With no observer, each outcome goes to the listener instead: status 4 for the unknown
        // product and 1 for the granted one.
        purchases.pay("unknown", null);
        purchases.pay("remove_ads", null);
        assertEquals(List.of("purchase 4 unknown", "purchase 1 remove_ads"), reports);
    }

    // the flag stays on while a 7-day pass is owned
    @Test
    public void payNoAdShowsTheDialogAndTheResult() {
        start();
        BillingClient.addProduct("remove_ads", "$2");
        // The loading dialog shows during the flow and is closed after it, then a toast reports
        // the result.
        purchases.payNoAd();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Purchase failed", ShadowToast.getTextOfLatestToast());
        assertFalse(purchases.isNoAd());
        BillingClient.grantPurchase("remove_ads");
        purchases.payNoAd();
        assertEquals("Purchase succeeded", ShadowToast.getTextOfLatestToast());
        assertTrue(purchases.isNoAd());
        BillingClient.clear();
        BillingClient.addProduct("remove_ads", "$2");
        // With only a fresh 7-day pass owned, paying for the permanent SKU fails, yet the flag
        // stays on and the last hand-on is 1.
        BillingClient.addPurchase("remove_ads_7days", System.currentTimeMillis());
        start();
        purchases.payNoAd();
        assertEquals("Purchase failed", ShadowToast.getTextOfLatestToast());
        assertTrue(purchases.isNoAd());
        assertEquals(1, (int) plugin.results.get(plugin.results.size() - 1));
    }

    @Test
    public void skuDetailsAreReportedAsJson() {
        BillingClient.addProduct("remove_ads", "$2");
        // "other" has no product, so it is left out of the JSON.
        purchases.getSkuDetails(List.of("remove_ads", "other"));
        assertEquals(List.of("products [{\"sku\":\"remove_ads\",\"price\":\"$2\"}]"), reports);
    }

    /** The buttons that DebugActivity shows */
    static List<Button> debugButtons() {
        // The button layout sits one level inside the content view's first child, so the buttons
        // are two children down. Child views that are not buttons are skipped.
        ViewGroup content = Robolectric.buildActivity(DebugActivity.class).setup().get().findViewById(android.R.id.content);
        ViewGroup layout = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        List<Button> buttons = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof Button) buttons.add((Button) layout.getChildAt(i));
        }
        return buttons;
    }

    // five working buttons in debug mode, none otherwise
    @Test
    public void debugPageOnlyInDebugMode() {
        start();
        // Outside debug mode the page shows no buttons.
        assertTrue(debugButtons().isEmpty());
        App.get().debug = true;
        MainActivity main = start();
        main.findViewById(R.id.debug_button).performClick();
        assertEquals(DebugActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        List<Button> buttons = debugButtons();
        assertEquals(5, buttons.size());
        BillingClient.addProduct("remove_ads", "$2");
        // Expected toast for each button. The first button reports SKU details instead of
        // toasting, checked after the loop through reports; the second one's pay fails.
        String[] toasts = {null, "Purchase failed", "恢复购买:[]", "检查是否付费:false", "查询预注册:false"};
        for (int i = 0; i < 5; i++) {
            buttons.get(i).performClick();
            if (toasts[i] != null) assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        assertEquals("products [{\"sku\":\"remove_ads\",\"price\":\"$2\"}]", reports.get(0));
    }

    // an expired 7-day pass is consumed on resume, a fresh one kept
    @Test
    public void expiredWeekPassIsConsumed() {
        // An 8-day-old pass, 8 × 86,400,000 ms back, is past its week, so resume consumes it.
        BillingClient.addPurchase("remove_ads_7days", System.currentTimeMillis() - 8 * DAY);
        start();
        assertFalse(purchases.checkIsPaid("remove_ads_7days"));
        assertFalse(purchases.isNoAd());
        // A 6-day-old pass is still within the week, so it is kept.
        BillingClient.addPurchase("remove_ads_7days", System.currentTimeMillis() - 6 * DAY);
        start();
        assertTrue(purchases.checkIsPaid("remove_ads_7days"));
        assertTrue(purchases.isNoAd());
    }
}
