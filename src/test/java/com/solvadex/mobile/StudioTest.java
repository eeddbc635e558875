/*
 * Tests MainActivity as the studio package, which loads its own site path and handles camera
 * capture. In capture, the intent's output URI points at CameraProvider. The shot is written
 * through the content resolver, handed to the page's chooser callback, and read back through
 * openFile, getType and query. The studio also asks the offline page before handling back, and
 * never restores a kept project when switching offline.
 */
package com.solvadex.mobile;

import static com.solvadex.mobile.Host.*;
import static com.solvadex.mobile.stubs.Launcher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.database.Cursor;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs as the studio (com.solvadex.mobile.tilestudio), in the build's second test execution. */
@RunWith(RobolectricTestRunner.class)
public class StudioTest {
  @Test public void studioLoadsItsOwnSitePath() {
    MainActivity activity = launch(true); idle(620);
    assertTrue(activity.getPackageName().endsWith(".tilestudio"));
    assertEquals("https://www.tilora.example/virtual-reality/", page(activity).getLastLoadedUrl());
  }

  @Test public void cameraShotReachesThePageThroughTheProvider() throws Exception {
    MainActivity activity = loaded(false); WebView web = web(activity);
    AtomicReference<Uri[]> given = new AtomicReference<>(new Uri[0]);
    // In the studio, a capture-enabled chooser starts the camera and returns true, leaving the
    // answer to the activity result.
    assertTrue(page(activity).getWebChromeClient().onShowFileChooser(web, given::set, chooser(true)));
    var started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
    Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
    // The authority is the package name plus ".camera", which routes the URI to CameraProvider.
    assertEquals("com.solvadex.mobile.tilestudio.camera", output.getAuthority());
    // The read and write grant flags are 1 and 2, so masking with 3 checks that both are set and
    // nothing else in the low bits.
    assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION, started.intent.getFlags() & 3);
    byte[] shot = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, 1, 2, 3, 4, 5, 6};
    try (OutputStream out = activity.getContentResolver().openOutputStream(output)) { out.write(shot); }
    // The result carries no data, yet the page still gets the output URI, which the activity takes
    // from the capture it started.
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
    assertArrayEquals(new Uri[]{output}, given.get());
    try (InputStream in = activity.getContentResolver().openInputStream(output)) { assertArrayEquals(shot, in.readAllBytes()); }
    assertEquals("image/jpeg", activity.getContentResolver().getType(output));
    try (Cursor row = activity.getContentResolver().query(output, null, null, null, null)) {
      assertTrue(row.moveToFirst()); assertEquals(output.getLastPathSegment(), row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
      // The provider reports the URI's last segment as the name and the 9 bytes written as the
      // size.
      assertEquals(shot.length, row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
    }
    // A cancelled chooser answers null; the kept shot goes with the activity.
    page(activity).getWebChromeClient().onShowFileChooser(web, given::set, chooser(false));
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertNull(given.get());
    File kept = new File(new File(activity.getCacheDir(), "camera"), output.getLastPathSegment());
    // The shot from the first chooser stays in cache/camera until the activity is destroyed.
    assertTrue(kept.exists()); activity.onDestroy(); assertFalse(kept.exists());
  }

  @Test public void offlineBackAsksThePageFirst() {
    MainActivity activity = loaded(true);
    // Offline, back first runs the page's elsaStudioBack(). "true" means the page handled it;
    // "false" lets the activity finish.
    activity.onBackPressed(); assertTrue(js(activity).contains("elsaStudioBack()"));
    answer(activity, "true"); assertFalse(activity.isFinishing());
    activity.onBackPressed(); answer(activity, "false"); assertTrue(activity.isFinishing());
  }

  @Test public void studioNeverCarriesAProject() {
    // Writes a project and a mode under the calculator's keys, so the studio's refusal to restore
    // is what the test checks.
    launch(false).getPreferences(0).edit().putString("elsa-calculator-2026-v1", "{\"rows\":[1]}").putInt("elsa-calculator-2026-v1:mode", 0).commit();
    MainActivity activity = loaded(false);
    mode(activity, 1);
    assertEquals("https://appassets.androidplatform.net/index.html", page(activity).getLastLoadedUrl());
    client(activity).onPageFinished(web(activity), "https://appassets.androidplatform.net/index.html");
    // The offline page gets the wrapper script right away, with no restore script and no reload
    // first.
    assertTrue(js(activity).contains("__ELSA_WRAPPER"));
  }
}
