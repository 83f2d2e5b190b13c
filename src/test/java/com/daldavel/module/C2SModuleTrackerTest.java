/*
 * One test starts the game, signs in a guest, and sends events through C2SModuleTracker. It then
 * reads what each tracker logged under its own tag and checks the event names, the revenue and the
 * user each tracker received. Turning one tracker off must stop only that tracker's later events.
 * sent() removes the order reference and keeps only event and payment lines, so the lists can be
 * compared exactly.
 */
package com.daldavel.module;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

import stubserver.StubServer;

/** Tracking from the game's start, with the trackers that the shipped settings name. */
@RunWith(RobolectricTestRunner.class)
public class C2SModuleTrackerTest {
    /**
     * Set up once per class, before the game starts.
     */
    @BeforeClass
    public static void servers() throws Exception {
        StubServer.useFromThisJvm();
    }

    // What reached a tracker's stand-in, the purchase's order reference (set by the store's last order) left out.
    private static List<String> sent(String tag) {
        // Removes the first " ref " and the run of non-space characters after it; for example,
        // "payment … ref X rest" becomes "payment … rest".
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg.replaceFirst(" ref \\S+", ""))
                .filter(m -> m.startsWith("event") || m.startsWith("payment")).collect(Collectors.toList());
    }

    @Test
    public void eventsReachEachTrackerUnderItsMatchedNameAndOneCanBeTurnedOff() throws Exception {
        GameStart.start();
        String vid = GameStart.signIn();

        // A revenue with no event name is refused, and nothing reaches any tracker.
        assertEquals(C2SModuleError.Code.InvalidArg, C2SModuleTracker.SendEvent("{\"revenue\":{}}").getCode());
        // Turning off a tracker under this name is refused with InvalidArg.
        assertEquals(C2SModuleError.Code.InvalidArg, C2SModuleTracker.SetEnable("{\"Firebase\":false}").getCode());
        assertEquals(C2SModuleError.Code.Success, C2SModuleTracker.SendEvent("{\"event\":\"TutorialDone\"}").getCode());
        assertEquals(C2SModuleError.Code.Success, C2SModuleTracker.SendEvent("{\"event\":\"Purchase\",\"revenue\":"
                + "{\"title\":\"Gems\",\"description\":\"100 gems\",\"itemCount\":1,\"currency\":\"USD\",\"price\":\"1.99\"}}").getCode());
        assertEquals(C2SModuleError.Code.Success, C2SModuleTracker.SetEnable("{\"Adjust\":false}").getCode());
        // Sent after one tracker was turned off, so "login" appears under the other two tags but
        // is absent from that tracker's list.
        C2SModuleTracker.SendEvent("{\"event\":\"Login\"}");

        // Each tracker receives the same game event under its own name; for example, TutorialDone
        // is logged as "tutorial_done" under one tag and "adjust-tutorial-done" under another.
        assertEquals(List.of("event tutorial_done", "payment 1 x 100 gems 1.99 USD", "event login"), sent("PartyTrack"));
        assertEquals(List.of("event adjust-tutorial-done", "event adjust-purchase revenue 1.99 USD"), sent("Adjust"));
        // This tracker's entries also carry the VID returned by signIn.
        assertEquals(List.of("event tutorial_done user " + vid, "event purchase revenue 1.99 USD items [1 x 100 gems] user " + vid,
                "event login user " + vid), sent("MobileAppTracker"));
    }
}
