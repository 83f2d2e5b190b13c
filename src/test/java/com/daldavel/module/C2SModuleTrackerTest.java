package com.daldavel.module;

import static com.daldavel.module.GameStart.waitFor;
import static org.junit.Assert.assertEquals;

import com.daldavel.module.tracking.C2STrackingManager;
import com.garratix.yxzg.GameActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import stubserver.StubServer;

/** Tracking from the game's start, for a game whose settings name its trackers. */
@RunWith(RobolectricTestRunner.class)
public class C2SModuleTrackerTest {
    @BeforeClass
    public static void servers() throws Exception {
        StubServer.useFromThisJvm();
    }

    private static List<String> sent(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg)
                .filter(m -> m.startsWith("event") || m.startsWith("payment")).collect(Collectors.toList());
    }

    @Test
    public void eventsReachTheTrackersOfTheSettingsAndOneCanBeTurnedOff() throws Exception {
        GameActivity game = GameStart.start();
        // this game names PartyTrack and Adjust in its settings
        C2SModule.tracking = null;
        Field instance = C2STrackingManager.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        String settings = new String(game.getAssets().open("c2smodule.json").readAllBytes(), StandardCharsets.UTF_8)
                .replaceFirst("\"Tracking\": *\\{\\}", "\"Tracking\":{\"Partytrack\":{\"appID\":1234,\"appKey\":\"pt-key\",\"Matching\":{\"Login\":\"pt_login\"}},"
                        + "\"Adjust\":{\"appToken\":\"adj-token\",\"Matching\":{\"Login\":\"ad1\",\"Purchase\":\"ad9\"}}}");
        List<String> started = new ArrayList<>();
        C2SModuleSocial.Initialize(settings, (result, error) -> started.add(result + " " + error));
        waitFor(() -> started.size() == 1);

        assertEquals(C2SModuleError.Code.InvalidArg, C2SModuleTracker.SendEvent("{\"revenue\":{}}").getCode());
        assertEquals(C2SModuleError.Code.InvalidArg, C2SModuleTracker.SetEnable("{\"Firebase\":false}").getCode());
        C2SModuleTracker.SendEvent("{\"event\":\"Login\"}");
        C2SModuleTracker.SendEvent("{\"event\":\"Purchase\",\"revenue\":{\"title\":\"Gems\",\"description\":\"100 gems\",\"itemCount\":1,\"currency\":\"USD\",\"price\":\"1.99\"}}");
        assertEquals(C2SModuleError.Code.Success, C2SModuleTracker.SetEnable("{\"Adjust\":false}").getCode());
        C2SModuleTracker.SendEvent("{\"event\":\"Login\"}");

        assertEquals(List.of("event pt_login", "payment 1 x 100 gems 1.99 USD", "event pt_login"), sent("PartyTrack"));
        assertEquals(List.of("event ad1", "event ad9 revenue 1.99 USD"), sent("Adjust"));
    }
}
