package com.daldavel.module.tracking;

import static org.junit.Assert.assertEquals;

import com.garratix.yxzg.GameActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

/** Tracking through C2STrackingManager, with PartyTrack, Adjust and MAT configured. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    private static List<String> sent(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg)
                .filter(m -> m.startsWith("event") || m.startsWith("payment")).collect(Collectors.toList());
    }

    @Test
    public void eventsReachEachEnabledTrackerUnderItsMatchedName() throws Exception {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The game's start has set up tracking with its own settings, and a sign-in in an earlier
        // test may have given it a vid; this test starts it anew, with no one signed in.
        Field instance = C2STrackingManager.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        C2STrackingManager.SetVid(null);
        JSONObject config = new JSONObject("{debugMode:false,"
                + "Partytrack:{appID:1234, appKey:'pt-key', Matching:{Login:'pt_login'}},"
                + "Adjust:{appToken:'adj-token', Matching:{Login:'ad1', Purchase:'ad9'}},"
                + "MAT:{advertiserID:'adv', conversionKey:'conv', Matching:{Login:'mat_login'}, isFacebookEventLogging:false}}");
        C2STrackingManager tracking = C2STrackingManager.Start(game, config);
        C2SRevenueInfo gems = new C2SRevenueInfo();
        gems.description = "100 gems";
        gems.price = "1.99";
        gems.currency = "USD";

        tracking.SendEvent("Login");
        tracking.SendRevenueEvent(gems);
        tracking.SetEnable(C2STrackingManager.ModuleName_Adjust, false);
        tracking.SendEvent("Login");

        assertEquals(List.of("event pt_login", "payment 1 x 100 gems 1.99 USD", "event pt_login"), sent("PartyTrack"));
        assertEquals(List.of("event ad1", "event ad9 revenue 1.99 USD"), sent("Adjust"));
        assertEquals(List.of("event mat_login user null", "event purchase revenue 1.99 USD items [1 x 100 gems] ref null user null",
                "event mat_login user null"), sent("MobileAppTracker"));
    }
}
