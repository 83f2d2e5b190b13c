package com.daldavel.module.hiveiap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.LebiWalletServer;

/** The IAP module through HiveIAP as C2SModuleHiveIAP calls it, with the stand-in servers and stores. */
@RunWith(RobolectricTestRunner.class)
public class HiveIAPTest {

    @Test
    public void initializeSetsUpEachStoreOfTheGatewaysMarketList() throws Exception {
        IapDevice korea = new IapDevice("KR");
        // Korea offers markets 2 and 4, so none is selected yet (0). China offers only 3, which is
        // selected at once.
        assertArrayEquals(new int[] {2, 4}, korea.initialize());
        assertEquals(0, HiveIAP.selectedMarket);

        IapDevice china = new IapDevice("CN");
        assertArrayEquals(new int[] {3}, china.initialize());
        assertEquals(3, HiveIAP.selectedMarket);
    }

    @Test
    public void shopOfAnUnknownLocationAndBalanceOutsideLebiAreRefused() throws Exception {
        IapDevice device = new IapDevice("US");
        device.initialize();

        AtomicReference<HiveIAPResult> shop = new AtomicReference<>();
        // An unknown location makes shopInfo report RESPONSE_FAIL rather than an empty shop.
        device.hiveIAP.shopInfo(device.user(), "nowhere", "world1", "en", (result, loaded, balance) -> shop.set(result));
        device.await(() -> shop.get() != null);
        assertEquals(HiveIAP.HIVEIAP_RESPONSE_FAIL, shop.get().getResultCode());

        AtomicReference<HiveIAPResult> balance = new AtomicReference<>();
        // Balance answers NOT_SUPPORTED in the US, where the Lebi market is not offered.
        device.hiveIAP.balance(device.user(), (result, lebi) -> balance.set(result));
        device.await(() -> balance.get() != null);
        assertEquals(HiveIAP.HIVEIAP_NOT_SUPPORTED, balance.get().getResultCode());
    }

    @Test
    public void gatewayThatCannotBeReachedIsANetworkError() throws Exception {
        IapDevice device = new IapDevice("US");
        device.initialize();
        // GATEWAY_TARGET_SERVER is static and shared by all tests, so finally puts the old value
        // back. A host that cannot be resolved gives BAD_RESPONSE, not RESPONSE_FAIL.
        String gateway = HiveIAPNetwork.GATEWAY_TARGET_SERVER;
        HiveIAPNetwork.GATEWAY_TARGET_SERVER = "https://unreachable.gateway.example/api/call";
        try {
            AtomicReference<HiveIAPResult> shop = new AtomicReference<>();
            device.hiveIAP.shopInfo(device.user(), "main", "world1", "en", (result, loaded, balance) -> shop.set(result));
            device.await(() -> shop.get() != null);
            assertEquals(HiveIAP.HIVEIAP_BAD_RESPONSE, shop.get().getResultCode());
        } finally {
            HiveIAPNetwork.GATEWAY_TARGET_SERVER = gateway;
        }
    }

    @Test
    public void marketSelectPageChoosesTheStoreAndTheChoiceIsKeptForTheNextStart() throws Exception {
        IapDevice device = new IapDevice("KR");
        device.initialize();
        AtomicReference<int[]> chosen = new AtomicReference<>();
        // A failure becomes an empty array, so null in chosen means no answer has come yet.
        device.hiveIAP.showPayment("ko", (result, market) -> chosen.set(result.isSuccess() ? market : new int[0]));
        HiveIAPActivity activity = device.awaitActivity();
        String page = IapDevice.page(activity.getIntent().getStringExtra("market_select_url"), activity.getIntent().getStringExtra("market_select_body_data"));
        Matcher link = Pattern.compile("c2s://marketSelectResult\\?result=onestore").matcher(page);
        assertTrue(page, link.find());
        // Following the onestore link chooses market 4 and finishes the activity.
        shadowOf(activity.mWebView).getWebViewClient().shouldOverrideUrlLoading(activity.mWebView, link.group());
        device.await(() -> chosen.get() != null);
        assertArrayEquals(new int[] {4}, chosen.get());
        assertTrue(activity.isFinishing());

        // A new device clears the module's statics, so the 4 that initialize selects now must come
        // from the choice that the page saved.
        new IapDevice("KR").initialize();
        assertEquals(4, HiveIAP.selectedMarket);
    }

    @Test
    public void marketSelectPageThatFailsIsReplacedByTheLocalPageOfTheStoresSetUp() throws Exception {
        IapDevice device = new IapDevice("KR");
        device.initialize();
        device.hiveIAP.showPayment("ko", (result, market) -> { });
        WebView webView = device.awaitActivity().mWebView;
        // Error -2 on the market-select address makes the activity load a local page built from
        // the markets set up for Korea: links for both of them and none for lebi.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host lookup", "https://prod.gateway.example/market_select");
        String page = shadowOf(webView).getLastLoadData().data;
        assertTrue(page, page.contains("c2s://marketSelectResult?result=google") && page.contains("c2s://marketSelectResult?result=onestore"));
        assertFalse(page, page.contains("result=lebi"));
    }

    @Test
    public void chargePageShowsTheWalletAndTheBalanceComesBackOnResume() throws Exception {
        IapDevice device = new IapDevice("CN");
        device.initialize();
        // Puts 7 Lebi in this device's wallet before the charge page reads it.
        LebiWalletServer.fund(device.uid, 7);
        AtomicInteger balance = new AtomicInteger(-1);
        device.hiveIAP.showCharge(device.user(), "zh", (result, lebi) -> balance.set(lebi));
        HiveIAPActivity activity = device.awaitActivity();
        // With the module paused, closing the page does not call the balance listener, which keeps
        // -1 until resume delivers 7.
        device.hiveIAP.pause();

        String page = IapDevice.page(activity.getIntent().getStringExtra("show_charge_url"), activity.getIntent().getStringExtra("show_charge_body_data"));
        assertTrue(page, page.contains("Balance: 7 Lebi"));
        activity.mCloseButton.performClick();
        // A condition that is already true only lets the looper run the work that is waiting, so a
        // balance posted on close would arrive before the check.
        device.await(() -> true);
        assertEquals(-1, balance.get());

        device.hiveIAP.resume();
        device.await(() -> balance.get() >= 0);
        assertEquals(7, balance.get());
    }
}
