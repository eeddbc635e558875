/*
 * Tests two flows: carrying the saved project from the online page into the offline page, and
 * exporting page blobs to a file the user picks. blob() plays the page's side of an export. It
 * answers each new script the activity evaluates (size and type, slice set-up, the part as Base64,
 * the initial set-up) until no new callback appears, so every chunk arrives in order. staged()
 * counts the cache's download-* files, which hold an export while the save picker is open.
 */
package com.solvadex.mobile;

import static com.solvadex.mobile.Host.*;
import static com.solvadex.mobile.stubs.Launcher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebMessage;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProjectExportTest {
  /**
   * KEY is the page's localStorage key for the project. The activity's preferences keep the
   * project under KEY and the mode under KEY + ":mode". Exports are accepted only from the BLOB
   * origin.
   */
  static final String KEY = "elsa-calculator-2026-v1", PROJECT = "{\"rows\":[{\"name\":\"hall\",\"area\":12}]}",
      OFFLINE = "https://appassets.androidplatform.net/index.html", BLOB = "blob:https://www.tilora.example/";

  /** The page answers the export's scripts for a blob of these bytes and type; returns the chunks sent. */
  static int blob(MainActivity activity, byte[] bytes, String type) {
    ValueCallback<String> last = null; int from = 0, to = 0, chunks = 0;
    // The loop stops when the activity leaves the last answered callback in place, meaning it has
    // asked nothing further.
    for (ValueCallback<String> next; (next = page(activity).getLastEvaluatedJavascriptCallback()) != null && next != last; ) {
      String script = js(activity); last = next;
      // The slice bounds are remembered so that the next part request returns exactly bytes[from,
      // to).
      Matcher slice = Pattern.compile("slice\\((\\d+),(\\d+)\\)").matcher(script);
      if (script.contains("x.b.size,x.b.type")) next.onReceiveValue(new JSONArray().put(bytes.length).put(type).toString());
      else if (slice.find()) { from = Integer.parseInt(slice.group(1)); to = Integer.parseInt(slice.group(2)); next.onReceiveValue("null"); }
      else if (script.equals("window.__ELSA_X?.part||null")) {
        chunks++; next.onReceiveValue(JSONObject.quote(Base64.getEncoder().encodeToString(Arrays.copyOfRange(bytes, from, to))));
      } else if (script.startsWith("window.__ELSA_X={}")) next.onReceiveValue("null");
    }
    return chunks;
  }
  static byte[] file(int size, int... signature) {
    // The bytes are zero apart from the leading signature, which is all the type check looks at.
    byte[] bytes = new byte[size]; for (int i = 0; i < signature.length; i++) bytes[i] = (byte) signature[i]; return bytes;
  }
  static File[] staged(MainActivity activity) { return activity.getCacheDir().listFiles((dir, name) -> name.startsWith("download-")); }

  @Test public void switchCarriesTheOnlineProjectIntoTheOfflinePage() {
    MainActivity activity = loaded(false); WebView web = web(activity);
    // The fragment of the current entry is carried over: #plan-2 ends up on the offline URL.
    page(activity).pushEntryToHistory("https://www.tilora.example/tile-calculator/#plan-2");
    mode(activity, 1);
    // Switching first reads the project from the online page. The answer is quoted, as
    // evaluateJavascript returns a JS string as JSON.
    assertEquals("localStorage.getItem(\"" + KEY + "\")", js(activity));
    answer(activity, JSONObject.quote(PROJECT));
    assertEquals(OFFLINE + "#plan-2", page(activity).getLastLoadedUrl());
    SharedPreferences kept = activity.getPreferences(0);
    assertEquals(PROJECT, kept.getString(KEY, null)); assertEquals(0, kept.getInt(KEY + ":mode", -1));
    client(activity).onPageFinished(web, OFFLINE);
    // On the offline page, a restore script writes the project into localStorage. Its "true"
    // answer makes the activity reload once, and only the reloaded page gets the wrapper script.
    assertTrue(js(activity).contains("localStorage.setItem(k,s)") && js(activity).contains(JSONObject.quote(PROJECT)));
    answer(activity, "true"); assertEquals(1, page(activity).getReloadInvocations());
    client(activity).onPageFinished(web, OFFLINE); assertTrue(js(activity).contains("__ELSA_WRAPPER"));
  }

  @Test public void pauseKeepsOnlyAProjectWithRowsAndANewActivityCarriesIt() {
    MainActivity activity = loaded(false);
    // Each pause asks the page for the project. The first two answers are not kept: one has an
    // empty rows list and the other has no rows. Preferences stay empty until the third answer.
    for (String stored : new String[]{"{\"rows\":[]}", JSONObject.quote("{\"cols\":1}"), JSONObject.quote(PROJECT)}) {
      activity.onPause(); assertNull(activity.getPreferences(0).getString(KEY, null)); answer(activity, stored);
    }
    assertEquals(PROJECT, activity.getPreferences(0).getString(KEY, null));
    // With no answer from the page, the 550 ms fallback still switches.
    activity.onResume(); mode(activity, 1); assertFalse(page(activity).getLastLoadedUrl().startsWith(OFFLINE));
    idle(550); assertEquals(OFFLINE, page(activity).getLastLoadedUrl());
    // A fresh activity reads the kept project from preferences and restores it into the offline
    // page.
    MainActivity next = launch(false); idle(620); tap(next, "ورود به حالت آفلاین");
    client(next).onPageFinished(web(next), OFFLINE); assertTrue(js(next).contains(JSONObject.quote(PROJECT)));
  }

  @Test public void exportArrivesInChunksAndLandsWhereTheUserSaves() throws Exception {
    MainActivity activity = loaded(false);
    // The last byte is set to 9 so that a dropped or short final chunk would change the saved
    // bytes.
    byte[] pdf = file(50_000, '%', 'P', 'D', 'F', '-', '1', '.', '7'); pdf[49_999] = 9;
    // A plain URL and a blob from another origin are ignored, so no fetch script is evaluated for
    // them.
    page(activity).getDownloadListener().onDownloadStart("https://evil.example/x", "", "", "application/pdf", 0);
    page(activity).getDownloadListener().onDownloadStart("blob:https://evil.example/x", "", "", "application/pdf", 0);
    assertFalse(js(activity).contains("fetch("));
    page(activity).getDownloadListener().onDownloadStart(BLOB + "1", "", "attachment; filename=report.pdf", "application/pdf", 0);
    // With the content-disposition filename, these 50 000 bytes come in two part requests and then
    // open the create-document picker.
    assertEquals(2, blob(activity, pdf, "application/pdf"));
    IntentForResult save = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction()); assertEquals("application/pdf", save.intent.getType());
    assertEquals("report.pdf", save.intent.getStringExtra(Intent.EXTRA_TITLE));
    page(activity).getDownloadListener().onDownloadStart(BLOB + "2", "", "", "application/pdf", 0);
    // A second export while the picker is still open is refused with a toast.
    assertEquals("اول محل ذخیره فایل قبلی رو مشخص کن.", ShadowToast.getTextOfLatestToast());
    Uri document = Uri.parse("content://documents/report"); ByteArrayOutputStream saved = new ByteArrayOutputStream();
    shadowOf(activity.getContentResolver()).registerOutputStream(document, saved);
    shadowOf(activity).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(document));
    // The copy finishes off the main thread, so the test polls for up to 200 × 10 ms, running
    // posted work each time, until the saved toast shows.
    for (int i = 0; i < 200 && !"فایل ذخیره شد.".equals(ShadowToast.getTextOfLatestToast()); i++) { Thread.sleep(10); idle(0); }
    assertEquals("فایل ذخیره شد.", ShadowToast.getTextOfLatestToast()); assertArrayEquals(pdf, saved.toByteArray());
    // Once the copy is done, the staged file is deleted.
    assertEquals(0, staged(activity).length);
  }

  @Test public void exportChoosesTypeAndNameAndChecksTheSignature() {
    MainActivity activity = loaded(false);
    // Exports can also come through the page's message port, as a JSON array of the blob URL and a
    // name.
    RoboWebMessagePort port = page(activity).getCreatedPorts().get(0)[0];
    byte[] pdf = file(16, 0x25, 0x50, 0x44, 0x46, 0x2d), png = file(16, 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a),
        jpeg = file(16, 0xff, 0xd8, 0xff), xlsx = file(16, 0x50, 0x4b, 0x03, 0x04);
    // Each case lists: name, declared type, bytes, expected title and expected type. The bytes'
    // signature decides the type over the declared one: a PDF declared as PNG saves as .pdf.
    // Unsafe characters in the name become "-". JPEG bytes declared as PNG are rejected, and so is
    // a 7-byte file even though it starts like a PDF.
    Object[][] cases = {
        {"a/b:c", "application/pdf", pdf, "a-b-c.pdf", "application/pdf"}, {"r.pdf", "image/png", pdf, "r.pdf", "application/pdf"},
        {"plan.png", "", png, "plan.png", "image/png"}, {"photo.jpeg", "image/jpeg", jpeg, "photo.jpeg", "image/jpeg"},
        {"sheet", "", xlsx, "sheet.xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
        {"x", "image/png", jpeg, null, null}, {"tiny", "application/pdf", Arrays.copyOf(pdf, 7), null, null}};
    int n = 0;
    for (Object[] c : cases) {
      port.getWebMessageCallback().onMessage(port, new WebMessage(new JSONArray().put(BLOB + n++).put(c[0]).toString()));
      blob(activity, (byte[]) c[2], (String) c[1]);
      IntentForResult save = shadowOf(activity).getNextStartedActivityForResult();
      if (c[3] == null) {
        assertNull(save); assertEquals("فرمت فایل خروجی معتبر نیست.", ShadowToast.getTextOfLatestToast()); continue;
      }
      assertEquals(c[3], save.intent.getStringExtra(Intent.EXTRA_TITLE)); assertEquals(c[4], save.intent.getType());
      // An accepted export leaves exactly one staged file while the picker is open, and cancelling
      // the picker deletes it.
      assertEquals(1, staged(activity).length);
      shadowOf(activity).receiveResult(save.intent, Activity.RESULT_CANCELED, null); assertEquals(0, staged(activity).length);
    }
    // A staged file still waiting for the picker goes with the activity.
    port.getWebMessageCallback().onMessage(port, new WebMessage(new JSONArray().put(BLOB + n).put("last").toString()));
    blob(activity, pdf, "application/pdf"); assertEquals(1, staged(activity).length);
    // Destroying the activity removes a staged file that never got an answer from the picker.
    activity.onDestroy(); assertEquals(0, staged(activity).length);
  }
}
