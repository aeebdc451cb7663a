/*
 * Launches the game's activity under Robolectric and checks that DeviceUtils.getUniqueId returns
 * six colon-separated pairs of hex digits.
 */
package com.meltetro.ln.deviceId;

import static org.junit.Assert.assertTrue;

import com.meltetro.unity_entry.CustomUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {

    @Test
    public void uniqueIdIsAMacAddress() {
        String id = DeviceUtils.getUniqueId(Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup().get());
        // The id doubles as the failure message, so a mismatch shows it.
        assertTrue(id, id.matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}"));
    }
}
