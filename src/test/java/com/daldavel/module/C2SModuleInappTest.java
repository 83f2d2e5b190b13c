/*
 * Drives C2SModuleInapp through PaymentGame with Inapp settings whose inappTarget picks the store.
 * In these tests 2 is the T store, 5 the third-party billing pages, 10 another store, and 99 the
 * store selection mode. Each start logs an InappDescription item list. Handler output is read in
 * order with device.next. IapPlugin decides whether a T store payment is made, BillingDatabase
 * keeps purchases and logs, and StoreBillingServer keeps orders paid for a user.
 */
package com.daldavel.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.daldavel.module.inapp.tstore.BillingDatabase;
import com.skplanet.dodo.IapPlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import stubserver.StoreBillingServer;

/**
 * The store billing module as a game calls it from its start: the item list, C2SModuleInapp's
 * Purchase, Finish, Restore, Prepare and RequestBalance over InApp, with the stores' billing
 * stand-ins and their catalogues.
 */
@RunWith(RobolectricTestRunner.class)
public class C2SModuleInappTest {
    private PaymentGame device;

    @Before
    public void startGame() throws Exception {
        // The paying flag is set through a static call, so each test resets it to refusing before
        // the game is built.
        IapPlugin.setPaying(false);
        device = new PaymentGame();
    }

    @Test
    public void tstorePurchasePaidIsReportedThenFinishLogsItAndRestoreReturnsItAndUnpaidIsRefused() throws Exception {
        // the shipped settings: the T store, and its catalogue's items
        device.await(() -> !PaymentGame.logged(C2SModuleApi.InappDescription).isEmpty());
        // Every item has amountMicros 0 and a null currencyCode, so only formattedString carries
        // the price.
        assertEquals(List.of("C2SModuleResult InappDescription Map:{list:Array["
                + "Map:{formattedString:1200,amountMicros:0,pid:gold,localizedDescription:,currencyCode:null,localizedTitle:Gold},"
                + "Map:{formattedString:3300,amountMicros:0,pid:gem,localizedDescription:,currencyCode:null,localizedTitle:Gem}]} null"),
                PaymentGame.logged(C2SModuleApi.InappDescription));

        device.start("\"Inapp\":{\"inappTarget\":2,\"pidList\":[\"gold\",\"gem\"]}");
        device.signIn();
        IapPlugin.setPaying(true);
        C2SModuleInapp.Purchase("{\"pid\":\"gem\",\"additionalInfo\":\"order-1\"}", device.handler("purchase"));
        // The purchase result arrives only after the game has been covered and resumed, as happens
        // around the store page.
        device.coverAndResume();
        String paid = device.next();
        assertTrue(paid, paid.matches("purchase Map:\\{.*receipt:Map:\\{TSTORE_TRANSACTION:\\{.*\"txid\":\"TX\\w+\".*transactionId:order-1} null"));
        // The txid is pulled out of the receipt so the tracking line can be checked against it.
        String txid = paid.replaceFirst(".*\"txid\":\"(TX\\w+)\".*", "$1");

        // Finishing a successful purchase logs revenue of 3300 KRW, the gem's catalogue price,
        // under that txid and the player's VID.
        C2SModuleInapp.Finish("{\"isPurchaseSuccess\":true}", device.handler("finish"));
        assertEquals("finish null null", device.next());
        assertEquals(List.of("event purchase revenue 3300.0 KRW items [1 x ] ref " + txid + " user " + C2SModule.getVID()),
                PaymentGame.logs("MobileAppTracker", "event"));
        // the purchase moves to the log, which the log server takes
        BillingDatabase database = new BillingDatabase(device.game.get());
        // getPurchaseData is already empty, but the log rows clear only later, so that count is
        // awaited. The database is closed because the test opened it.
        assertEquals(0, database.getPurchaseData().length);
        device.await(() -> database.getLogData().length == 0);
        database.close();

        C2SModuleInapp.Restore("", device.handler("restore"));
        // Restore returns the gem with quantity 1 but with an empty T store receipt and
        // transaction id.
        assertEquals("restore Map:{quantity:1,additionalInfo:,pid:gem,receipt:Map:{TSTORE_TRANSACTION:},transactionId:} null", device.next());

        IapPlugin.setPaying(false);
        C2SModuleInapp.Purchase("{\"pid\":\"gold\",\"additionalInfo\":\"order-2\"}", device.handler("purchase"));
        device.coverAndResume();
        // An unpaid purchase keeps its order id as transactionId and fails with FailOperation,
        // naming the refusal code and the store.
        assertEquals("purchase Map:{quantity:1,additionalInfo:order-2,pid:gold,transactionId:order-2} payment not made ("
                + IapPlugin.PAYMENT_REFUSED + ": tstore) : FailOperation", device.next());
    }

    @Test
    public void restoreReportsTheUsersPaidOrdersOrNothing() throws Exception {
        // Amazon, with its catalogue's items: nothing bought
        device.start("\"Inapp\":{\"inappTarget\":10,\"pidList\":[\"gold\",\"gem\"]}");
        // Two InappDescription logs are awaited, the launch one and this start's. The second
        // carries this store's dollar prices and descriptions.
        device.await(() -> PaymentGame.logged(C2SModuleApi.InappDescription).size() == 2);
        assertEquals("C2SModuleResult InappDescription Map:{list:Array["
                + "Map:{formattedString:$0.99,amountMicros:0,pid:gold,localizedDescription:A bag of gold,currencyCode:null,localizedTitle:Gold},"
                + "Map:{formattedString:$2.99,amountMicros:0,pid:gem,localizedDescription:A gem that stays,currencyCode:null,localizedTitle:Gem}]} null",
                PaymentGame.logged(C2SModuleApi.InappDescription).get(1));
        device.signIn();
        // Nothing has been bought yet, so Restore gives a null result with no error.
        C2SModuleInapp.Restore("", device.handler("restore"));
        assertEquals("restore null null", device.next());

        // the third-party billing pages keep the orders of the user that Purchase names
        device.start("\"Inapp\":{\"inappTarget\":5,\"pidList\":[\"coin\"]}");
        // The order is paid for the signed-in uid after start. Restore therefore finds it with
        // quantity 2 and order-3 as both receipt and transaction id.
        StoreBillingServer.pay(PaymentGame.APP, C2SModule.social.uid, "coin", 2, "order-3");
        C2SModuleInapp.Restore("", device.handler("restore"));
        assertEquals("restore Map:{quantity:2,additionalInfo:order-3,pid:coin,receipt:Map:{THIRDPARTY_ADDITIONALINFO:order-3},"
                + "transactionId:order-3} null", device.next());
    }

    @Test
    public void storeSelectionAndBalanceAnswerOnlyInTheStoreSelectionMode() throws Exception {
        // Before any start, Prepare and RequestBalance are refused outright with NotSupported.
        assertEquals(C2SModuleError.Code.NotSupported, C2SModuleInapp.Prepare("", device.handler("prepare")).getCode());
        assertEquals(C2SModuleError.Code.NotSupported, C2SModuleInapp.RequestBalance("", device.handler("balance")).getCode());

        device.start("\"Inapp\":{\"inappTarget\":99,\"pidList\":[\"gold\"]}");
        // In mode 99 Prepare is accepted with Success, yet its handler then reports NotSupported
        // for the store.
        assertEquals(C2SModuleError.Code.Success, C2SModuleInapp.Prepare("{\"pidList\":[\"gold\"]}", device.handler("prepare")).getCode());
        assertEquals("prepare Map:{pidList:Array[gold]} not supported store : NotSupported", device.next());
        // no store in this build keeps a balance: the worker prints the failure, and no result comes
        PrintStream stderr = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // stderr is swapped for a buffer so the worker's printed exception can be seen. It is
        // restored in finally so later tests print normally.
        System.setErr(new PrintStream(printed, true));
        try {
            C2SModuleInapp.RequestBalance("{\"uid\":\"100\"}", device.handler("balance"));
            device.await(() -> printed.toString().contains("UnsupportedOperationException: no store in this build keeps a balance"));
        } finally {
            System.setErr(stderr);
        }
        // The balance request never called its handler.
        assertTrue(device.got.isEmpty());
    }
}
