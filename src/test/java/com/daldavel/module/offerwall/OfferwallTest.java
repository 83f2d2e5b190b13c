package com.daldavel.module.offerwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.daldavel.module.view.WebViewDialog;
import com.garratix.yxzg.GameActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** The offerwall against the stand-in offerwall server. */
@RunWith(RobolectricTestRunner.class)
public class OfferwallTest {
    @BeforeClass
    public static void servers() throws Exception {
        StubServer.useFromThisJvm();
    }

    private static void await(List<Integer> states, int state) throws Exception {
        for (int i = 0; i < 500 && !states.contains(state); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(states.contains(state));
    }

    @Test
    public void initializedForTheUserThenShownAndItsStateReported() throws Exception {
        List<Integer> states = new ArrayList<>();
        Offerwall offerwall = new Offerwall(Robolectric.buildActivity(GameActivity.class).setup().get());
        assertEquals(Offerwall.OFFERWALL_DEACTIVATION, offerwall.getOfferwallState());

        offerwall.initialize("u42", false, states::add);
        await(states, Offerwall.OFFERWALL_ACTIVATION);
        assertEquals(Offerwall.OFFERWALL_ACTIVATION, offerwall.getOfferwallState());

        offerwall.showEx("{\"stage\":3}");
        await(states, Offerwall.OFFERWALL_OPEN);
        Dialog page = ShadowDialog.getLatestDialog();
        assertTrue(page instanceof WebViewDialog && page.isShowing());
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://offerwall.example/page?appid=com.garratix.yxzg&uid=u42&additionalInfo="));
        page.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(Offerwall.OFFERWALL_ACTIVATION, Offerwall.OFFERWALL_OPEN, Offerwall.OFFERWALL_CLOSE), states);
    }
}
