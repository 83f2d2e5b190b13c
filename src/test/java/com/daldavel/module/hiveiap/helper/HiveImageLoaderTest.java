/*
 * Checks that the image loader fetches a shop image from a URL served by the stub server and hands
 * its bytes to the listener. It also checks that the same bytes end up in both the in-memory cache
 * and a single file in the app's cache directory. The listener may be called through the main
 * looper, so the test keeps draining that looper while it waits.
 */
package com.daldavel.module.hiveiap.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

/** The shop's images, loaded from the gateway's address into the memory and disk caches. */
@RunWith(RobolectricTestRunner.class)
public class HiveImageLoaderTest {

    @Test
    public void loadsAnImageFromItsUrlIntoBothCaches() throws Exception {
        // Sends this JVM's HTTP requests to the stub server, so the bytes it serves are the ones
        // read from stubs/data further down.
        StubServer.useFromThisJvm();
        Context context = RuntimeEnvironment.getApplication();
        String url = "https://prod.gateway.example/img/badge.png";
        AtomicReference<byte[]> image = new AtomicReference<>();
        HiveImageLoader loader = HiveImageLoader.getInstance(context);
        loader.loadImage(url, new HiveImageLoadingListener() {
            @Override
            public void onLoadingComplete(String loaded, byte[] data) {
                image.set(data);
            }

            @Override
            public void onLoadingFailed(String failed, String reason) {
                // A failure stores an empty array rather than leaving null, so the wait loop ends
                // at once and the byte comparison fails instead of timing out.
                image.set(new byte[0]);
            }
        });
        // Waits at most 10 seconds. Each pass runs the tasks queued on the main looper, where a
        // posted listener call would run, then sleeps 5 ms so the loader's own work can go on.
        long end = System.currentTimeMillis() + 10000;
        while (image.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }

        byte[] expected = Files.readAllBytes(Paths.get("stubs/data/hiveiap/badge.png"));
        assertArrayEquals(expected, image.get());
        // readCache must return the same bytes, so the load also filled the memory cache for this
        // exact URL.
        assertArrayEquals(expected, loader.readCache(url));
        // The disk cache is the "hiveiapcache" folder under the app cache directory, and one load
        // leaves exactly one file there.
        File[] disk = new File(context.getCacheDir(), "hiveiapcache").listFiles();
        assertEquals(1, disk.length);
        // The file is named with 64 lowercase hex characters, not with the URL text.
        assertTrue(disk[0].getName().matches("[0-9a-f]{64}"));
    }
}
