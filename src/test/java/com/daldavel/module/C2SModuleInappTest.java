package com.daldavel.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.skplanet.dodo.IapPlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubserver.StoreBillingServer;

/**
 * The store billing module as a game calls it from its start: C2SModuleInapp's Purchase, Finish,
 * Restore, Prepare and RequestBalance over InApp, with the stores' billing stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class C2SModuleInappTest {
    private PaymentGame device;

    @Before
    public void startGame() throws Exception {
        IapPlugin.setPaying(false);
        IapPlugin.addProduct(PaymentGame.APP, "gold", "Gold", 1200, "consumable");
        device = new PaymentGame();
    }

    @Test
    public void purchaseIsRefusedUnpaidAndAPaidOneIsReportedWithItsReceiptThenFinishSendsItsRevenue() throws Exception {
        device.start("\"Inapp\":{\"inappTarget\":2,\"pidList\":[\"gold\"]}");
        device.signIn();
        C2SModuleInapp.Purchase("{\"pid\":\"gold\",\"additionalInfo\":\"order-1\"}", device.handler("purchase"));
        device.coverAndResume();
        assertEquals("purchase Map:{quantity:1,additionalInfo:order-1,pid:gold,transactionId:order-1} payment not made ("
                + IapPlugin.PAYMENT_REFUSED + ": tstore) : FailOperation", device.next());

        IapPlugin.setPaying(true);
        C2SModuleInapp.Purchase("{\"pid\":\"gold\",\"additionalInfo\":\"order-2\"}", device.handler("purchase"));
        device.coverAndResume();
        String paid = device.next();
        assertTrue(paid, paid.matches("purchase Map:\\{.*receipt:Map:\\{TSTORE_TRANSACTION:\\{.*\"txid\":\"TX\\w+\".*transactionId:order-2} null"));
        String txid = paid.replaceFirst(".*\"txid\":\"(TX\\w+)\".*", "$1");

        C2SModuleInapp.Finish("{\"isPurchaseSuccess\":true}", device.handler("finish"));
        assertEquals("finish null null", device.next());
        assertEquals(List.of("event purchase revenue 1200.0 KRW items [1 x ] ref " + txid + " user " + C2SModule.getVID()),
                PaymentGame.logs("MobileAppTracker", "event"));
    }

    @Test
    public void restoreReportsTheUsersPaidOrdersOrNothing() throws Exception {
        device.signIn();
        C2SModuleInapp.Restore("", device.handler("restore"));
        assertEquals("restore null null", device.next());

        // the third-party billing pages keep the orders of the user that Purchase names
        device.start("\"Inapp\":{\"inappTarget\":5,\"pidList\":[\"coin\"]}");
        StoreBillingServer.pay(PaymentGame.APP, C2SModule.social.uid, "coin", 2, "order-3");
        C2SModuleInapp.Restore("", device.handler("restore"));
        assertEquals("restore Map:{quantity:2,additionalInfo:order-3,pid:coin,receipt:Map:{THIRDPARTY_ADDITIONALINFO:order-3},"
                + "transactionId:order-3} null", device.next());
    }

    @Test
    public void storeSelectionAndBalanceAnswerOnlyInTheStoreSelectionMode() throws Exception {
        assertEquals(C2SModuleError.Code.NotSupported, C2SModuleInapp.Prepare("", device.handler("prepare")).getCode());
        assertEquals(C2SModuleError.Code.NotSupported, C2SModuleInapp.RequestBalance("", device.handler("balance")).getCode());

        device.start("\"Inapp\":{\"inappTarget\":99,\"pidList\":[\"gold\"]}");
        assertEquals(C2SModuleError.Code.Success, C2SModuleInapp.Prepare("{\"pidList\":[\"gold\"]}", device.handler("prepare")).getCode());
        assertEquals("prepare Map:{pidList:Array[gold]} not supported store : NotSupported", device.next());
        C2SModuleInapp.RequestBalance("{\"uid\":\"100\"}", device.handler("balance"));
        assertEquals("balance Map:{uid:100,value:0} null", device.next());
    }
}
