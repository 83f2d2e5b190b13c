/*
 * Calls requestUAData against the stub user-acquisition server and waits for its callback. It
 * checks the invite links and campaign lists, and decodes the returned QR image to confirm it
 * encodes the invite link. The global server state chooses the gateway host, and a request the
 * server refuses yields an error result with no data. The server state lives in the ModuleManager
 * singleton, so every test resets it to LIVE afterwards.
 */
package com.daldavel.module.useracquisition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.daldavel.module.manager.ModuleManager;
import com.garratix.yxzg.GameActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import stubserver.StubServer;

/** UserAcquisition.requestUAData against the user-acquisition server, the game activity as the context. */
@RunWith(RobolectricTestRunner.class)
public class UserAcquisitionTest {
    /**
     * Set by the callback in request. It stays null until the answer arrives, or if it never does.
     */
    private UAResult result;
    private UAData data;
    private GameActivity game;

    @BeforeClass
    public static void servers() throws Exception {
        StubServer.useFromThisJvm();
    }

    // The game's start sets the server state from its settings; a test's own state comes after it.
    @Before
    public void startGame() {
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    @After
    public void live() {
        // The server state is global, so resetting it stops a staging choice from carrying into
        // the next test.
        ModuleManager.getInstance().setServerState(ModuleManager.SERVER_STATE.LIVE_SERVER);
    }

    private void request(String vid) throws InterruptedException {
        UserAcquisition.getInstance(game)
                .requestUAData(vid, "uid-7", "did-7", "world-1", "en", (r, d) -> { result = r; data = d; });
        // Waits at most 20 seconds, idling the main looper so a callback posted there can run. On
        // a timeout result stays null and the assertions then throw.
        long deadline = System.currentTimeMillis() + 20000;
        while (result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void returnsTheInviteLinksQrCodeAndCampaignsOfThatUser() throws Exception {
        request("vid-7");
        assertEquals(UserAcquisition.USER_ACQUISITION_RESULT_OK, result.getResultCode());
        String link = data.getInviteCommonLink();
        assertTrue(link, link.startsWith("https://promotion.ua-gateway.example/ua/invite/"));
        // The hivemsg link is the common link with "?via=hivemsg" appended.
        assertEquals(link + "?via=hivemsg", data.getInviteHivemsgLink());
        // getQrcode returns encoded image bytes that ImageIO can read. Its pixels are fed to
        // ZXing's QRCodeReader, and the decoded text must equal the invite link.
        BufferedImage qr = ImageIO.read(new ByteArrayInputStream(data.getQrcode()));
        int[] pixels = qr.getRGB(0, 0, qr.getWidth(), qr.getHeight(), null, 0, qr.getWidth());
        assertEquals(link, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());
        assertEquals("Invite a friend", data.getEachCampaignList()[0].getTitle());
        assertEquals(2, data.getStageCampaignList().length);
    }

    @Test
    public void theServerStateChoosesTheGateway() throws Exception {
        // STAGING_SERVER makes the links come from the test-promotion host instead of the live
        // one.
        ModuleManager.getInstance().setServerState(ModuleManager.SERVER_STATE.STAGING_SERVER);
        request("vid-7");
        assertTrue(data.getInviteCommonLink().startsWith("https://test-promotion.ua-gateway.example/"));
    }

    @Test
    public void aRequestThatTheServerRefusesGivesAnErrorResult() throws Exception {
        // A null vid is rejected by the server, giving RESPONSE_FAIL, the server's message and
        // null data.
        request(null);
        assertEquals(UserAcquisition.USER_ACQUISITION_RESPONSE_FAIL, result.getResultCode());
        assertEquals("appid and vid are required", result.getResultMsg());
        assertNull(data);
    }
}
