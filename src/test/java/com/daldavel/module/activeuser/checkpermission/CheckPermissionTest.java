/*
 * Tests CheckPermission directly on a new GameActivity: the list of denied permissions it builds,
 * the case number it picks from that list, and the explanation texts it chooses by default locale.
 * The static mInstance is cleared before each test so that the storage flag set by
 * setEnableRequestStoragePermission does not leak into the next test.
 */
package com.daldavel.module.activeuser.checkpermission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.garratix.yxzg.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Locale;

/** The rules under the permission flow: which permissions are asked for, and in which language. */
@RunWith(RobolectricTestRunner.class)
public class CheckPermissionTest {
    private GameActivity game;
    private CheckPermission checkPermission;

    @Before
    public void setUp() throws Exception {
        Field instance = CheckPermission.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        checkPermission = CheckPermission.getInstance();
    }

    @Test
    public void storageIsAskedForOnlyOnceEnabled() {
        // With nothing granted and storage not enabled, only READ_PHONE_STATE is denied. Once
        // storage is enabled and phone is granted, only WRITE_EXTERNAL_STORAGE is left, and that
        // state gives case 6.
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE}, checkPermission.getDeniedPermissionList(game));
        checkPermission.setEnableRequestStoragePermission();
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, checkPermission.getDeniedPermissionList(game));
        assertEquals(6, checkPermission.selectCheckPermissionCase(game));
    }

    @Test
    public void malayAndVietnameseGetTheirOwnTexts() {
        // The default locale is global to the JVM, so finally puts it back even when an assertion
        // fails.
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("ms", "MY"));
            // Each locale is checked at one index of getFlipperText: index 0 for Malay, index 1
            // for Vietnamese.
            assertEquals("Meminta kebenaran untuk pengenalan peranti bagi memainkan permainan dan juga untuk menyimpan data permainan.", checkPermission.getFlipperText(game)[0]);
            Locale.setDefault(new Locale("vi", "VN"));
            assertEquals("Yêu cầu quyền truy cập vào ổ chứa dữ liệu để chạy game và lưu trữ dữ liệu game.", checkPermission.getFlipperText(game)[1]);
        } finally {
            Locale.setDefault(before);
        }
    }
}
