/*
 * Feeds schemes to the UserEngagement singleton and consumes a coupon. Events are recorded as JSON
 * strings and failures as "failed code". A scheme processed while no callback is set is held, then
 * delivered once setCallback is called, ahead of results for later schemes. The coupon test points
 * the HTTPS proxy port at a closed port, so the request cannot connect and must report a network
 * error.
 */
package com.daldavel.module.userengagement;

import static com.daldavel.module.GameStart.waitFor;
import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.garratix.yxzg.GameActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Deep links and coupons through UserEngagement, the game activity as the activity. */
@RunWith(RobolectricTestRunner.class)
public class UserEngagementTest {
    private final List<String> results = new ArrayList<>();
    private UserEngagement engagement;

    private final UserEngagementEventCB events = new UserEngagementEventCB() {
        public void onReceiveEvent(String json) { results.add(json); }
        public void onFailedWithScheme(UserEngagementProcessResult result) { results.add("failed " + result.getResultCode()); }
    };

    @BeforeClass
    public static void servers() throws Exception {
        StubServer.useFromThisJvm();
    }

    @Before
    public void startGame() {
        engagement = UserEngagement.getInstance(Robolectric.buildActivity(GameActivity.class).setup().get());
        // The singleton keeps its callback between tests. Clearing it makes the first scheme of a
        // test wait in the queue.
        engagement.setCallback(null);
    }

    @Test
    public void schemesBecomeEventsQueuedUntilACallbackIsSet() {
        engagement.processEngagementScheme("interwork://hive/promotionshow?type=3");
        assertEquals(List.of(), results);
        engagement.setCallback(events);
        // The "http" and "push" schemes are rejected, with codes 111 and 112 in that order.
        engagement.processEngagementScheme("http://hive/promotionshow");
        engagement.processEngagementScheme("push://shop/offer");
        // The held event is wrapped in an "events" array with index 0. The scheme, host and path
        // (its slash escaped) appear as fields, and the query is split into a map.
        assertEquals(List.of("{\"events\":[{\"index\":0,\"event\":{\"scheme\":\"interwork\",\"host\":\"hive\",\"path\":\"\\/promotionshow\",\"query\":{\"type\":\"3\"}}}]}",
                "failed 111", "failed 112"), results);
    }

    @Test
    public void aCouponTheServerCannotBeReachedForReportsANetworkErrorOnTheUiThread() throws Exception {
        String proxyPort = System.getProperty("https.proxyPort");
        // Binding port 0 takes a free port, which closes at the end of this block, so
        // https.proxyPort then names a port where nothing listens.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            engagement.consumeCoupon(new UserEngagementCoupon(UserEngagementCouponPlatformType.UserEngagementCouponPlatformTypeK,
                    UserEngagementNetwork.UserEngagementServerType.Staging, "WELCOME100", "en", "vid-2", "uid-2", "did-2",
                    null, "0", "com.garratix.yxzg"), (result, message) -> results.add(result + " "
                    + (Looper.myLooper() == Looper.getMainLooper() ? "on the UI thread" : "off the UI thread")));
            waitFor(() -> results.size() == 1);
        } finally {
            // Restores the earlier proxy port so later tests reach the stub server again.
            System.setProperty("https.proxyPort", proxyPort);
        }
        assertEquals(List.of("UserEngagementCouponResultNetworkError on the UI thread"), results);
    }
}
