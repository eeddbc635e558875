package com.solvadex.mobile;

import static com.solvadex.mobile.stubs.Launcher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test public void startShowsSplashThenGateOrOnlineSite() {
    MainActivity activity = launch(false);
    assertTrue(screen(activity).contains("محاسبه‌گر تیلورا"));
    assertFalse(screen(activity).contains("[ورود به حالت آفلاین]"));
    idle(620);
    assertTrue(screen(activity).containsAll(java.util.List.of("نسخهٔ آنلاین در دسترس نیست", "[ورود به حالت آفلاین]", "[تلاش دوباره برای اتصال]")));
    assertNull(shadowOf(web(activity)).getLastLoadedUrl());
    activity = launch(true); idle(620);
    assertEquals("https://www.tilora.example/tile-calculator/", shadowOf(web(activity)).getLastLoadedUrl());
    assertEquals("●  نسخهٔ آنلاین", screen(activity).get(0));
  }
}
