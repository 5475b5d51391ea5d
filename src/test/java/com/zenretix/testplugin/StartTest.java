/*
 * Checks that a deviceRecord already saved in the default preferences is sent to
 * deviceRecordListDisplay exactly once when the plug-in starts, and that the package name matches.
 */
package com.zenretix.testplugin;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void savedDeviceRecordReachesUnityAtStart() {
        // commit writes synchronously, so the record is stored before Headband.start launches the
        // activity.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("deviceRecord", "ZENRETIX SB1 00:11:22:33:44:55").commit();
        MainActivity activity = Headband.start();
        assertEquals("com.zenretix.testplugin", activity.getPackageName());
        assertEquals(List.of("ZENRETIX SB1 00:11:22:33:44:55"), Headband.unity("deviceRecordListDisplay"));
    }
}
