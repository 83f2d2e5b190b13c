/*
 * Runs whole purchases and restores through IapDevice in three countries. The US uses
 * PlayBillingService, Korea with a saved choice of MARKET_ID_LOCAL_ONESTORE uses IapPlugin, and
 * China uses the Lebi wallet funded through LebiWalletServer. Each store starts out refusing
 * payment; setPaying(true) or funding the wallet makes it pay. After a verified purchase the
 * stored PURCHASE_TRANSACTION_PROPERTY reads purchase_transaction_none. A purchase that was paid
 * but never verified leaves a store value there, which blocks new purchases until restore sends it
 * to the gateway.
 */
package com.daldavel.module.hiveiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.android.vending.PlayBillingService;
import com.daldavel.module.hiveiap.lebi.LebiStoreHelper;
import com.daldavel.module.hiveiap.lebi.LebiStoreProduct;
import com.daldavel.module.hiveiap.onestore.OneStoreProduct;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;
import com.skplanet.dodo.helper.PaymentParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

import stubserver.LebiWalletServer;

/**
 * Purchases and restores on each store through HiveIAP as C2SModuleHiveIAP calls it: the
 * gateway's check, the store's flow, the gateway's verification of the receipt.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Key of the stored marker for a paid purchase that the gateway has not confirmed yet.
     */
    private static final String PENDING = HiveIAPProperties.PURCHASE_TRANSACTION_PROPERTY;

    /**
     * Index 0 of the array returned by IapDevice.purchase and restore.
     */
    private static HiveIAPResult result(Object[] outcome) {
        return (HiveIAPResult) outcome[0];
    }

    @Test
    public void gatewaysSubscriptionNoticeIsShownBeforeThePurchaseResult() throws Exception {
        IapDevice device = new IapDevice("US");
        device.initialize();
        // Each purchase test loads the shop first; the pids it buys are looked up among the loaded
        // products.
        device.shop();
        PlayBillingService.setPaying(true);

        AtomicReference<HiveIAPResult> outcome = new AtomicReference<>();
        device.hiveIAP.purchase(device.user(), "monthly_pass", (result, product) -> outcome.set(result));
        // The purchase result is held back while the notice is up: outcome stays null until the
        // left of the three buttons is clicked.
        device.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog notice = ShadowDialog.getLatestDialog();
        // Views are found by resource name at run time through id(), because the dialog's layout
        // comes from the app's resources.
        assertEquals("Monthly pass", text(notice, "hivedialog_title"));
        assertEquals("support@yxzg.example", text(notice, "hivedialog_icon_email_input"));
        assertNull(outcome.get());

        notice.findViewById(id(notice, "hivedialog_3button_1_left")).performClick();
        device.await(() -> outcome.get() != null);
        assertTrue(outcome.get().isSuccess());
    }

    @Test
    public void lebiPurchaseUnpaidOffersTheChargePageThenEndsInTheWalletsRefusal() throws Exception {
        IapDevice device = new IapDevice("CN");
        device.initialize();
        device.shop();

        AtomicReference<Object[]> outcome = new AtomicReference<>();
        device.hiveIAP.purchase(device.user(), "gem_100", (result, product) -> outcome.set(new Object[] {result, product}));
        // With an empty wallet the module first asks whether to charge, and the positive button
        // opens the charge page.
        device.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HiveIAPActivity chargePage = device.awaitActivity();
        // Pausing, closing the page and resuming is the game going to the background while the
        // charge page is on top. The answer comes only after resume, and because the wallet is
        // still empty it is a refusal.
        device.hiveIAP.pause();
        chargePage.mCloseButton.performClick();
        device.hiveIAP.resume();

        device.await(() -> outcome.get() != null);
        assertEquals(HiveIAP.HIVEIAP_RESPONSE_FAIL, result(outcome.get()).getResultCode());
        // The wallet's own refusal text is passed through in the result message.
        assertTrue(result(outcome.get()).getResultMsg().contains("not enough Lebi"));
    }

    @Test
    public void lebiPurchasePaidFromTheBalanceIsVerifiedByTheGateway() throws Exception {
        IapDevice device = new IapDevice("CN");
        device.initialize();
        device.shop();
        // Funding the wallet before buying lets it pay without showing the charge page.
        LebiWalletServer.fund(device.uid, 10);

        Object[] outcome = device.purchase(device.user(), "gem_100");
        assertTrue(result(outcome).toString(), result(outcome).isSuccess());
        LebiStoreProduct product = (LebiStoreProduct) outcome[1];
        // 9001 is the bill item id that the pending test also passes to LebiStoreHelper for
        // gem_100.
        assertEquals("9001", product.getBillItemId());
        assertTrue(product.getReceipt().contains("\"uid\":" + device.uid));
        // Verification by the gateway resets the pending marker.
        assertEquals("purchase_transaction_none", device.property(PENDING));
    }

    @Test
    public void oneStorePurchaseUnpaidEndsInTheStoresRefusal() throws Exception {
        IapDevice device = new IapDevice("KR");
        // Korea offers two markets; saving the OneStore choice before initialize makes initialize
        // select it without the market-select page.
        device.savedChoice(HiveIAP.MARKET_ID_LOCAL_ONESTORE);
        device.initialize();
        device.shop();

        Object[] outcome = device.purchase(device.user(), "gem_100");
        // IapPlugin was set not to pay in newProcess, so its refusal code shows up in the message
        // of a RESPONSE_FAIL.
        assertEquals(HiveIAP.HIVEIAP_RESPONSE_FAIL, result(outcome).getResultCode());
        assertTrue(result(outcome).getResultMsg().contains(IapPlugin.PAYMENT_REFUSED));
    }

    @Test
    public void oneStorePurchasePaidIsVerifiedByTheGatewayAndReportedWithItsReceipt() throws Exception {
        IapDevice device = new IapDevice("KR");
        device.savedChoice(HiveIAP.MARKET_ID_LOCAL_ONESTORE);
        device.initialize();
        device.shop();
        IapPlugin.setPaying(true);

        Object[] outcome = device.purchase(device.user(), "gem_100");
        assertTrue(result(outcome).toString(), result(outcome).isSuccess());
        OneStoreProduct product = (OneStoreProduct) outcome[1];
        // 0910042001 is the OneStore product id for gem_100, used directly in the pending test as
        // well.
        assertEquals("0910042001", product.getId());
        // The receipt carries the store's transaction id, which begins with TX.
        assertTrue(product.getReceipt().contains("\"txid\":\"TX"));
        assertEquals("purchase_transaction_none", device.property(PENDING));
    }

    @Test
    public void purchaseResultArrivingWhilePausedIsDeliveredOnResume() throws Exception {
        IapDevice device = new IapDevice("KR");
        device.savedChoice(HiveIAP.MARKET_ID_LOCAL_ONESTORE);
        device.initialize();
        device.shop();
        IapPlugin.setPaying(true);

        AtomicReference<HiveIAPResult> outcome = new AtomicReference<>();
        // Paused before the purchase: the store flow activity runs and finishes, but the listener
        // is not called until resume.
        device.hiveIAP.pause();
        device.hiveIAP.purchase(device.user(), "gem_100", (result, product) -> outcome.set(result));
        HiveIAPActivity storeFlow = device.awaitActivity();
        device.await(storeFlow::isFinishing);
        assertNull(outcome.get());

        device.hiveIAP.resume();
        device.await(() -> outcome.get() != null);
        assertTrue(outcome.get().isSuccess());
    }

    @Test
    public void unknownPidAndMissingLoginAreRefused() throws Exception {
        IapDevice device = new IapDevice("US");
        device.initialize();
        device.shop();

        // An unknown pid gives INVALID_ARGUMENT. A null vid session gives NEED_LOGIN, whose
        // description is the constant's own name.
        assertEquals(HiveIAP.HIVEIAP_INVALID_ARGUMENT, result(device.purchase(device.user(), "no_such_pid")).getResultCode());
        HiveIAPResult noLogin = result(device.purchase(new HiveIAPUser(device.uid, "uidsession", device.vid, null), "gem_100"));
        assertEquals(HiveIAP.HIVEIAP_NEED_LOGIN, noLogin.getResultCode());
        assertEquals("HIVEIAP_NEED_LOGIN", noLogin.getResultDesc());
    }

    @Test
    public void pendingLebiPurchaseBlocksPurchasesUntilRestoreSendsItAgain() throws Exception {
        IapDevice device = new IapDevice("CN");
        device.initialize();
        device.shop();
        LebiWalletServer.fund(device.uid, 10);
        // The wallet pays, and the app stops before the gateway has the purchase
        AtomicReference<HiveIAPResult> paid = new AtomicReference<>();
        // Calling LebiStoreHelper directly pays the wallet and stores the pending marker, without
        // the gateway step that HiveIAP.purchase adds.
        new LebiStoreHelper(RuntimeEnvironment.getApplication()).purchase(device.user(), "gem_100", "9001", (result, pid, marketPid, info) -> paid.set(result));
        device.await(() -> paid.get() != null);
        assertEquals(HiveIAPProperties.PURCHASE_TRANSACTION_VALUE_DALDAVEL_LEBI, device.property(PENDING));

        // While the marker is set, every purchase is answered NEED_RESTORE.
        assertEquals(HiveIAP.HIVEIAP_NEED_RESTORE, result(device.purchase(device.user(), "gem_100")).getResultCode());
        // Restore sends the pending purchase to the gateway, returns its product and clears the
        // marker.
        Object[] restored = device.restore();
        assertTrue(result(restored).toString(), result(restored).isSuccess());
        assertEquals("9001", ((LebiStoreProduct) ((MarketProduct[]) restored[1])[0]).getBillItemId());
        assertEquals("purchase_transaction_none", device.property(PENDING));

        // A second restore finds nothing pending and gives RESTORE_NOT_OWNED.
        assertEquals(HiveIAP.HIVEIAP_RESTORE_NOT_OWNED, result(device.restore()).getResultCode());
    }

    @Test
    public void pendingOneStorePurchaseIsSentAgainByRestore() throws Exception {
        IapDevice device = new IapDevice("KR");
        device.savedChoice(HiveIAP.MARKET_ID_LOCAL_ONESTORE);
        device.initialize();
        device.shop();
        // The store pays and saves the purchase, and the app stops before the gateway has it
        IapPlugin.setPaying(true);
        AtomicReference<String> paid = new AtomicReference<>();
        // Pays through IapPlugin itself, so that the store's response string can be saved the way
        // the module saves it before verification.
        IapPlugin.getPlugin(RuntimeEnvironment.getApplication(), "release").sendPaymentRequest(new IapPlugin.RequestCallback() {
            @Override
            public void onResponse(IapResponse response) {
                paid.set(response.getContentToString());
            }

            @Override
            public void onError(String identifier, String code, String msg) {
            }
        }, new PaymentParams.Builder(IapDevice.ONESTORE_APP, "0910042001").build());
        device.await(() -> paid.get() != null);
        HiveIAPProperties properties = HiveIAPProperties.getInstance(RuntimeEnvironment.getApplication());
        // Restore reads these three values: which store, which pid and the raw OneStore response.
        // storeProperties writes them before restore runs.
        properties.setProperty(PENDING, HiveIAPProperties.PURCHASE_TRANSACTION_VALUE_LOCAL_ONESTORE);
        properties.setProperty(HiveIAPProperties.PURCHASE_TRANSACTION_PID_PROPERTY, "gem_100");
        properties.setProperty(HiveIAPProperties.PURCHASE_TRANSACTION_ONESTORE_RESPONSE_PROPERTY, paid.get());
        properties.storeProperties();

        Object[] restored = device.restore();
        assertTrue(result(restored).toString(), result(restored).isSuccess());
        assertEquals("0910042001", ((OneStoreProduct) ((MarketProduct[]) restored[1])[0]).getId());
        assertEquals("purchase_transaction_none", device.property(PENDING));
    }

    private static int id(Dialog dialog, String name) {
        // getIdentifier returns 0 when no id of that name exists in the package.
        return dialog.getContext().getResources().getIdentifier(name, "id", dialog.getContext().getPackageName());
    }

    private static String text(Dialog dialog, String name) {
        return ((TextView) dialog.findViewById(id(dialog, name))).getText().toString();
    }
}
