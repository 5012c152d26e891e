package com.seldato.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class UplayDataTest {

    @Test
    @Config(qualifiers = "fr-rFR")
    public void initPicksTheEnvironmentsHostsAndTheDeviceLocale() {
        Context context = RuntimeEnvironment.getApplication();

        UplayData.INSTANCE.init(context, "UAT", "genome", "pcode", "gcode");
        assertTrue(UplayData.INSTANCE.generalServiceUrl.startsWith("https://uat-portal.example/"));
        assertTrue(UplayData.INSTANCE.friendsServiceUrl.startsWith("http://uat-friends.example/"));
        assertEquals("UAT", context.getSharedPreferences("UPLAY", Context.MODE_PRIVATE)
                .getString("uplay_environment_mode", null));

        UplayData.INSTANCE.init(context, "PROD", "genome", "pcode", "gcode");
        assertTrue(UplayData.INSTANCE.generalServiceUrl.startsWith("https://secure.example/"));
        assertTrue(UplayData.INSTANCE.friendsServiceUrl.startsWith("https://friends.example/"));
        assertEquals("fr-FR", UplayData.INSTANCE.deviceLocale);
    }
}
