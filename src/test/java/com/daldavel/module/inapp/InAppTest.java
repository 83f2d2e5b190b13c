/*
 * Drives InApp for several store targets in Robolectric, with HTTP going to stub servers and each
 * store library's setPaying switch deciding whether a payment goes through. Every InApp callback
 * is appended as an array to a blocking queue. next() runs the main looper while polling that
 * queue, and asserts the kind of each result in the order it arrives. Each test starts a fresh
 * GameActivity with every paying switch off. start() initializes one target, and buy() restarts
 * the store session before buying, the same order C2SModuleInapp uses.
 */
package com.daldavel.module.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.daldavel.module.C2SModuleArgument;
import com.daldavel.module.C2SModuleError;
import com.daldavel.module.helper.C2SModuleInappHelper;
import com.daldavel.module.inapp.amazon.BillingDatabase;
import com.daldavel.module.inapp.InAppCallback.ErrorStateValue;
import com.daldavel.module.inapp.InAppCallback.ItemList;
import com.daldavel.module.inapp.ozstore.OZstoreBillingView;
import com.feelingk.lguiab.LguIAPLib;
import com.garratix.yxzg.GameActivity;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.PaymentActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.StoreBillingServer;
import stubserver.StubServer;

/** The store libraries' jobs, through InApp and its callbacks as C2SModuleInapp calls them. */
@RunWith(RobolectricTestRunner.class)
public class InAppTest {
    /**
     * Application id passed to every initialize call and to the third-party payment server. It
     * equals the GameActivity package.
     */
    private static final String APP = "com.garratix.yxzg";
    /**
     * A thread-safe queue, because results may be added from store worker threads as well as from
     * the main thread.
     */
    private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
    private Activity activity;

    /**
     * Each entry has the layout {kind, pid, quantity, third argument, fourth argument, obj}. For
     * buy results slot 4 holds the order id passed to buy. For GET_ITEM_LIST, slots 3 and 4 hold
     * the currency and the price, and slot 5 holds the ItemList array.
     */
    private final InAppCallback recorder = new InAppCallback() {
        public void GET_ITEM_LIST(String pid, int quantity, String currency, String price, Object obj) { results.add(new Object[] {"GET_ITEM_LIST", pid, quantity, currency, price, obj}); }
        public void BUY_SUCCESS(String pid, int quantity, String uid, String info, Object obj) { results.add(new Object[] {"BUY_SUCCESS", pid, quantity, uid, info, obj}); }
        public void BUY_FAILED(String pid, int quantity, String uid, String info, Object obj) { results.add(new Object[] {"BUY_FAILED", pid, quantity, uid, info, obj}); }
        public void RESTORE_SUCCESS(String pid, int quantity, String uid, String info, Object obj) { results.add(new Object[] {"RESTORE_SUCCESS", pid, quantity, uid, info, obj}); }
        public void PURCHASE_UPDATED(String pid, int quantity, String uid, String info, Object obj) { results.add(new Object[] {"PURCHASE_UPDATED", pid, quantity, uid, info, obj}); }
        public void BUY_CANCELED(String pid, int quantity, String uid, String info, Object obj) { results.add(new Object[] {"BUY_CANCELED", pid, quantity, uid, info, obj}); }
    };

    @BeforeClass
    public static void servers() throws Exception {
        StubServer.useFromThisJvm();
    }

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // All three store switches are reset here, so a buy stays unpaid unless the test turns its
        // store's switch on.
        IapPlugin.setPaying(false);
        PurchasingService.setPaying(false);
        LguIAPLib.setPaying(false);
    }

    // The next result, as {kind, pid, quantity, uid, additionalInfo, obj}. The main thread runs
    // meanwhile; after a result the worker that gave it is let end, since a store starts no second
    // worker while one runs.
    private Object[] next(String kind) throws InterruptedException {
        // 400 polls of 50 ms give about 20 seconds before failing. The main looper is idled before
        // each poll so callbacks posted to it can reach the queue.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Object[] result = results.poll(50, TimeUnit.MILLISECONDS);
            if (result != null) {
                Thread.sleep(100);
                // Results are checked strictly in order: a result of another kind fails the test
                // instead of being skipped.
                assertEquals(kind, result[0]);
                return result;
            }
        }
        throw new AssertionError("no " + kind);
    }

    /**
     * Linear search by productID. A missing product fails the test.
     */
    private static ItemList item(ItemList[] items, String pid) {
        for (ItemList item : items) {
            if (item.productID.equals(pid)) {
                return item;
            }
        }
        throw new AssertionError("no item " + pid);
    }

    private InApp start(int target, boolean autoVerify, String... pids) {
        InApp inApp = new InApp(activity, recorder);
        inApp.iapInitialize(target, pids, APP, autoVerify);
        // Runs any main-thread work posted during iapInitialize before the test acts. The return
        // code is ignored here.
        shadowOf(Looper.getMainLooper()).idle();
        return inApp;
    }

    // As C2SModuleInapp's Purchase: the store session restarted, then the buy.
    private void buy(InApp inApp, String pid, int quantity, String orderId) {
        inApp.iapStoreEnd();
        inApp.iapStoreStart();
        inApp.iapBuyItem(pid, quantity, "uid-1", orderId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initializeSetsUpEachStoreAndReportsItsItems() throws Exception {
        start(2, false, "gold");
        // Slot 5 of the item-list result is the ItemList array.
        ItemList[] items = (ItemList[]) next("GET_ITEM_LIST")[5];
        // Prices come back already formatted by each store: "1200" here and "$2.99" for target 10.
        // A product the store does not know still appears in the list, with an empty string.
        assertEquals("1200", item(items, "gold").formattedString);

        start(10, false, "gem", "unknown");
        items = (ItemList[]) next("GET_ITEM_LIST")[5];
        assertEquals("$2.99", item(items, "gem").formattedString);
        assertEquals("", item(items, "unknown").formattedString);

        // Target 5 reports success with 1. Neither this target nor target 4 queues an item list,
        // otherwise the BUY_FAILED awaited below would meet a GET_ITEM_LIST first.
        assertEquals(1, new InApp(activity, recorder).iapInitialize(5, new String[] {"coin"}, APP, false));

        // The test server asked for before the library is built is applied to it.
        InApp uplus = new InApp(activity, recorder);
        uplus.iapUseTestServer();
        assertEquals(1, uplus.iapInitialize(4, new String[] {"ruby"}, APP, false));
        buy(uplus, "ruby", 1, "order-1");
        // The test-server choice reaches the started billing activity as the boolean extra
        // "isUseTestServer".
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("isUseTestServer", false));

        // A target whose library is not in this build, and its licence, are refused.
        InApp kddi = new InApp(activity, recorder);
        final String[] licence = new String[1];
        kddi.iapAuthorizeLicense(new LicenseCallback() {
            public void AUTHORIZE_LICENSE_SUCCESS(Object obj) { licence[0] = "granted"; }
            public void AUTHORIZE_LICENSE_FAILED(Object obj) { licence[0] = "refused"; }
        });
        // Target 11 makes iapInitialize return -1. The licence callback has already run when it
        // returns, because the refusal is checked straight after.
        assertEquals(-1, kddi.iapInitialize(11, new String[] {"coin"}, APP, false));
        assertEquals("refused", licence[0]);
        // A buy on an InApp whose initialize failed still answers, with BUY_FAILED and error code
        // "-1".
        kddi.iapBuyItem("coin", 1, "uid-1", "order-2");
        assertEquals("-1", ((ErrorStateValue) next("BUY_FAILED")[5]).errorCode);

        C2SModuleError error = new C2SModuleError();
        // An empty C2SModuleArgument has no target, so getTarget returns -1 and sets InvalidArg on
        // the error passed in.
        assertEquals(-1, new C2SModuleInappHelper(new C2SModuleArgument()).getTarget(error));
        assertEquals(C2SModuleError.Code.InvalidArg, error.getCode());
    }

    @Test
    public void aTstorePurchaseNotFinishedIsToldAgainAtTheNextStoreStart() throws Exception {
        InApp inApp = start(2, false, "gold");
        next("GET_ITEM_LIST");
        IapPlugin.setPaying(true);
        buy(inApp, "gold", 2, "order-2");
        // The payment activity is built from the intent that buy started, and it completes the
        // paid purchase. onActivityResumed then tells InApp the game is back in front, after which
        // BUY_SUCCESS arrives.
        Robolectric.buildActivity(PaymentActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        inApp.onActivityResumed();
        next("BUY_SUCCESS");

        // The next store start shows a dialog about the earlier purchase. Accepting it reports
        // BUY_SUCCESS again, carrying that purchase's order id, "order-2".
        inApp.iapStoreStart();
        AlertDialog previous = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(previous.isShowing());
        previous.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("order-2", next("BUY_SUCCESS")[4]);
    }

    @Test
    public void amazonPurchaseFailsUnpaidAndAPaidOneIsVerifiedByTheServer() throws Exception {
        InApp inApp = start(10, true, "gold");
        next("GET_ITEM_LIST");

        buy(inApp, "gold", 1, "order-1");
        // An unpaid Amazon buy fails with errorValue "amazon" and errorCode "3".
        ErrorStateValue failed = (ErrorStateValue) next("BUY_FAILED")[5];
        assertEquals("amazon", failed.errorValue);
        assertEquals("3", failed.errorCode);

        PurchasingService.setPaying(true);
        buy(inApp, "gold", 1, "order-2");
        Object[] bought = next("BUY_SUCCESS");
        assertEquals("order-2", bought[4]);
        // The receipt is a String array. Slot 0 holds the target as text ("10"), slot 21 the
        // product id, and slot 23 must not be empty.
        String[] receipt = (String[]) bought[5];
        assertEquals("10", receipt[0]);
        assertEquals("gold", receipt[21]);
        assertFalse(receipt[23].isEmpty());

        // With autoVerify on, the verified buy leaves exactly one row in getSendedData until
        // iapBuyFinish removes it. So iapBuyFinish must come after BUY_SUCCESS.
        BillingDatabase database = new BillingDatabase(activity);
        assertEquals(1, database.getSendedData().length);
        inApp.iapBuyFinish();
        assertEquals(0, database.getSendedData().length);
        // Closes the database handle that the test itself opened.
        database.close();
    }

    @Test
    public void uplusPurchaseIsCanceledUnpaidAndPaidInItsBillingView() throws Exception {
        InApp inApp = start(4, false, "ruby");

        buy(inApp, "ruby", 1, "order-1");
        // Target 4 buys through OZstoreBillingView, started as an activity. An unpaid pass through
        // it followed by a resume gives BUY_CANCELED with the order id.
        Intent billingView = shadowOf(activity).getNextStartedActivity();
        assertEquals(OZstoreBillingView.class.getName(), billingView.getComponent().getClassName());
        Robolectric.buildActivity(OZstoreBillingView.class, billingView).setup();
        shadowOf(Looper.getMainLooper()).idle();
        inApp.onActivityResumed();
        assertEquals("order-1", next("BUY_CANCELED")[4]);

        LguIAPLib.setPaying(true);
        buy(inApp, "ruby", 1, "order-2");
        Robolectric.buildActivity(OZstoreBillingView.class, shadowOf(activity).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        inApp.onActivityResumed();
        Object[] bought = next("BUY_SUCCESS");
        assertEquals("order-2", bought[4]);
        String[] receipt = (String[]) bought[5];
        assertEquals("4", receipt[0]);
        // Slot 0 holds the target "4", and slot 8 holds a timestamp in the form yyyy-MM-dd
        // HH:mm:ss.
        assertTrue(receipt[8].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void thirdPartyPurchaseEndsWhenThePagesOrderIsPaid() throws Exception {
        InApp inApp = start(5, false, "coin");
        buy(inApp, "coin", 3, "order-1");
        // Only the payment server is told the order is paid; no activity step follows. InApp still
        // reports BUY_SUCCESS, with quantity 3 in slot 2 and the order id at receipt index 9.
        StoreBillingServer.pay(APP, "uid-1", "coin", 3, "order-1");
        Object[] bought = next("BUY_SUCCESS");
        assertEquals(3, bought[2]);
        assertEquals("order-1", ((String[]) bought[5])[9]);
    }
}
