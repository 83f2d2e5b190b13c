/*
 * Runs C2SModuleHiveIAP through PaymentGame, a game started with settings that hold a HiveIAP
 * entry, in a process whose country IapDevice sets. start waits for HiveIapInitialize, checks
 * which market id that country was given, and signs the player in. Each test then issues Info,
 * Purchase, Restore or Show and reads the handler output in order with device.next.
 * PlayBillingService decides whether a Play purchase is paid, and LebiWalletServer holds the
 * balance for the signed-in uid.
 */
package com.daldavel.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.vending.PlayBillingService;
import com.daldavel.module.hiveiap.HiveIAPProperties;
import com.daldavel.module.hiveiap.IapDevice;
import com.daldavel.module.hiveiap.google.PlayStoreProduct;
import com.daldavel.module.tracking.C2STrackingManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubserver.LebiWalletServer;

/**
 * The IAP gateway module as a game calls it from its start, with settings that name "HiveIAP":
 * C2SModuleHiveIAP's Info, Purchase, Restore and Show over HiveIAP, with the stores' billing
 * stand-ins and the gateway's and wallet's stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
public class C2SModuleHiveIAPTest {
    /**
     * The shop request shared by the tests; the badge request reuses it with only its type
     * changed.
     */
    private static final String SHOP = "{\"type\":\"shopInfo\",\"locationCode\":\"main\",\"worldName\":\"world1\",\"gameLanguage\":\"en\"}";

    // The game in a country, started with the IAP gateway, its player signed in.
    private static PaymentGame start(String country, int market) throws Exception {
        // The country is set before the game starts because the market chosen at initialization
        // follows it: CN gives market 3 and US gives market 2 in these tests.
        IapDevice.newProcess(country);
        PaymentGame device = new PaymentGame();
        // The settings fragment is an empty HiveIAP entry.
        device.start("\"HiveIAP\":{}");
        device.await(() -> !PaymentGame.logged(C2SModuleApi.HiveIapInitialize).isEmpty());
        assertEquals(List.of("C2SModuleResult HiveIapInitialize Map:{marketIds:[" + market + "]} null"), PaymentGame.logged(C2SModuleApi.HiveIapInitialize));
        device.signIn();
        return device;
    }

    // A restore's revenue leaves its reference id to tracking, which outlives the test in this JVM.
    @After
    public void noReferenceLeft() {
        C2STrackingManager.SetRefId(null);
    }

    @Test
    public void infoGivesTheShopItsBadgeAndTheLebiBalance() throws Exception {
        PaymentGame device = start("CN", 3);
        // The balance is funded for the signed-in uid, so this must follow start.
        LebiWalletServer.fund(C2SModule.social.uid, 25);
        C2SModuleHiveIAP.Info(SHOP, device.handler("shop"));
        // device.next returns the next handler entry in order, written as name, result and error.
        String shop = device.next();
        assertTrue(shop, shop.matches("shop Map:\\{goodsInfo:Shop Info : \\{.*\"shop_id\":301,.*\"market_pid\":\"9001\".*} null"));
        C2SModuleHiveIAP.Info(SHOP.replace("shopInfo", "badge"), device.handler("badge"));
        String badge = device.next();
        // A badge request reports a badge per shop item, here 0 for shop 301.
        assertTrue(badge, badge.matches("badge Map:\\{badgeInfos:Array\\[Badge Info : \\{.*\"shop_id\":301,.*\"badge\":0,.*} null"));
        C2SModuleHiveIAP.Info("{\"type\":\"balance\"}", device.handler("balance"));
        assertEquals("balance Map:{balance:25.0} null", device.next());
    }

    @Test
    public void purchaseIsRefusedUnpaidAndAPaidOneIsReportedWithItsReceipt() throws Exception {
        PaymentGame device = start("US", 2);
        C2SModuleHiveIAP.Info(SHOP, device.handler("shop"));
        // Every test that buys loads the shop first and discards the result.
        device.next();
        C2SModuleHiveIAP.Purchase("{\"pid\":\"gem_100\"}", device.handler("purchase"));
        // The store page opens even when payment is refused. The refusal arrives with the billing
        // error code and ServerResponseFail, and by then the page is finishing.
        Activity store = device.awaitPage();
        String refused = device.next();
        assertTrue(refused, refused.startsWith("purchase null ") && refused.endsWith("code-" + PlayBillingService.ERROR
                + ", PlayStoreResult: Problem purchasing item. (response: " + PlayBillingService.ERROR + ") : ServerResponseFail"));
        assertTrue(store.isFinishing());

        PlayBillingService.setPaying(true);
        // From here on the billing service accepts payment, and this handler pulls the Play
        // receipt out of the marketProduct in the result.
        C2SModuleHiveIAP.Purchase("{\"pid\":\"gem_100\"}", (result, error) -> device.got.add(error + " " + result.getObject("marketProduct", PlayStoreProduct.class).getReceipt()));
        String paid = device.next();
        assertTrue(paid, paid.startsWith("null {") && paid.contains("\"productId\":\"" + IapDevice.PLAY_GEM + "\"") && paid.contains("\"orderId\":\"GPA.")
                && paid.contains("\"developerPayload\":\"{\\\"pid\\\":\\\"gem_100\\\""));
        // verified by the gateway: consumed, and no longer pending
        assertTrue(PlayBillingService.getService().getPurchases(RuntimeEnvironment.getApplication().getPackageName()).isEmpty());
        assertEquals(HiveIAPProperties.PURCHASE_TRANSACTION_VALUE_NONE,
                HiveIAPProperties.getInstance(RuntimeEnvironment.getApplication()).getProperty(HiveIAPProperties.PURCHASE_TRANSACTION_PROPERTY));
    }

    @Test
    public void restoreSendsAnUnfinishedPurchaseAgainWithItsRevenueOrFindsNothing() throws Exception {
        PaymentGame device = start("US", 2);
        C2SModuleHiveIAP.Info(SHOP, device.handler("shop"));
        device.next();
        // paid in an earlier run, which stopped before the gateway had it
        PlayBillingService.setPaying(true);
        // Buying on the billing service directly leaves a paid purchase that the gateway never
        // received, and Restore is what picks it up.
        PlayBillingService.getService().purchase(RuntimeEnvironment.getApplication().getPackageName(), IapDevice.PLAY_GEM, "{\"pid\":\"gem_100\"}");

        C2SModuleHiveIAP.Restore("", device.handler("restore"));
        // Restore answers with a null result and no error, and the purchase's revenue is logged to
        // tracking with its GPA order reference and the player's VID.
        assertEquals("restore null null", device.next());
        List<String> revenue = PaymentGame.logs("MobileAppTracker", "event");
        assertEquals(1, revenue.size());
        assertTrue(revenue.get(0), revenue.get(0).matches("event purchase revenue 0.99 USD items \\[1 x A pouch of 100 gems] ref GPA\\.\\d+ user " + C2SModule.getVID()));
        // A second Restore finds nothing, because the first one completed the purchase.
        C2SModuleHiveIAP.Restore("", device.handler("restore"));
        assertEquals("restore null There is no item to restore. : RestoreNotOwnedItem", device.next());
    }

    @Test
    public void showTakesTheOnlyMarketAndOpensTheLebiChargePage() throws Exception {
        PaymentGame device = start("CN", 3);
        // With a single market, payment needs no choice and completes at once with a null result
        // and no error.
        C2SModuleHiveIAP.Show("{\"type\":\"payment\",\"gameLanguage\":\"zh\"}", device.handler("payment"));
        assertEquals("payment null null", device.next());

        C2SModuleHiveIAP.Show("{\"type\":\"charge\",\"gameLanguage\":\"zh\"}", device.handler("charge"));
        Activity chargePage = device.awaitPage();
        // The charge page's intent body carries the signed-in uid.
        assertTrue(chargePage.getIntent().getStringExtra("show_charge_body_data").contains(C2SModule.social.uid));
        // the page covers the game until the player closes it
        device.game.pause();
        chargePage.finish();
        device.game.resume();
        // The charge result arrives only after the page has closed and the game has resumed.
        assertEquals("charge null null", device.next());
    }
}
