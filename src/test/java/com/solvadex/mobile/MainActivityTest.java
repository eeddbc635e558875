/*
 * Robolectric tests of MainActivity as the calculator app. They start it with or without a
 * validated network, advance the main looper by fixed delays, and check three things: what the
 * screen shows, which URL the WebView was asked to load, and how the WebViewClient and
 * WebChromeClient answer. Timing drives most cases. The splash gives way after 620 ms, and the
 * cover of a finished page goes 410 ms after the injected script is answered. A load left
 * unfinished for 17 s is gated. Failures are judged only on main-frame requests.
 */
package com.solvadex.mobile;

import static com.solvadex.mobile.Host.*;
import static com.solvadex.mobile.stubs.Launcher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ScrollView;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * TITLE is shown on the splash and GATE on the no-network gate. SITE is the online page, and
   * LOCAL is the origin under which shouldInterceptRequest serves the offline bundle.
   */
  static final String TITLE = "محاسبه‌گر تیلورا", GATE = "نسخهٔ آنلاین در دسترس نیست", SITE = "https://www.tilora.example/tile-calculator/",
      LOCAL = "https://appassets.androidplatform.net";

  /**
   * The first ScrollView under the decor view is taken as the cover. Tests compare it by identity
   * to tell whether a new gate has been put up.
   */
  static View cover(MainActivity activity) { return all(activity.getWindow().getDecorView(), ScrollView.class).get(0); }
  /**
   * Asks the client as a main-frame request with no gesture. A null response means the request is
   * left to the network.
   */
  static WebResourceResponse fetch(MainActivity activity, String method, String url) {
    return client(activity).shouldInterceptRequest(web(activity), request(method, url, true, false));
  }

  @Test public void startShowsSplashThenGateOrOnlineSite() {
    MainActivity activity = launch(false);
    assertTrue(screen(activity).contains(TITLE)); assertFalse(screen(activity).contains(GATE));
    // After 620 ms with no validated network, the splash gives way to the gate and nothing is
    // loaded. With a validated network, the site is loaded and the top bar's first text marks
    // online mode.
    idle(620);
    assertTrue(screen(activity).containsAll(List.of(GATE, "[ورود به حالت آفلاین]", "[تلاش دوباره برای اتصال]")));
    assertNull(page(activity).getLastLoadedUrl());
    activity = launch(true); idle(620);
    assertEquals(SITE, page(activity).getLastLoadedUrl());
    assertEquals("●  نسخهٔ آنلاین", screen(activity).get(0));
  }

  @Test public void modeDialogAndGateButtons() {
    MainActivity activity = launch(false); idle(620);
    // Retrying while still without a network only shows a toast, and the gate stays.
    tap(activity, "تلاش دوباره برای اتصال");
    assertEquals("اتصال اینترنت هنوز در دسترس نیست.", ShadowToast.getTextOfLatestToast());
    mode(activity, 1);
    assertEquals(LOCAL + "/index.html", page(activity).getLastLoadedUrl());
    assertEquals("●  حالت آفلاین", screen(activity).get(0));
    finish(activity); idle(410); assertFalse(screen(activity).contains(GATE));
    // Switching back to online with no network brings the gate back. Entering offline from there
    // works as it did from the start.
    mode(activity, 0); assertTrue(screen(activity).contains(GATE));
    tap(activity, "ورود به حالت آفلاین"); finish(activity); idle(410);
    assertFalse(screen(activity).contains(GATE));
  }

  @Test public void offlineServesTheBundleAndOnlinePassesOnlyTheSite() throws Exception {
    MainActivity activity = launch(true); idle(620);
    // In online mode only the site's host is left to the network (a null response); any other host
    // gets a 403 from the app.
    assertNull(fetch(activity, "GET", "https://www.tilora.example/app.js"));
    assertEquals(403, fetch(activity, "GET", "https://cdn.example/app.js").getStatusCode());
    mode(activity, 1);
    byte[] html; try (InputStream in = activity.getAssets().open("web/index.html")) { html = in.readAllBytes(); }
    Map<String, String> headers = null;
    // Both the root and /index.html are answered with the bytes of the web/index.html asset,
    // carrying nosniff and a CSP that limits scripts to the bundle's own origin.
    for (String path : new String[]{"/", "/index.html"}) {
      WebResourceResponse page = fetch(activity, "GET", LOCAL + path); headers = page.getResponseHeaders();
      assertEquals(200, page.getStatusCode()); assertEquals("text/html", page.getMimeType());
      assertEquals("nosniff", headers.get("X-Content-Type-Options"));
      assertTrue(headers.get("Content-Security-Policy").contains("script-src 'self'"));
      assertArrayEquals(html, page.getData().readAllBytes());
    }
    assertEquals("application/javascript", fetch(activity, "GET", LOCAL + "/app.js").getMimeType());
    WebResourceResponse head = fetch(activity, "HEAD", LOCAL + "/index.html");
    // HEAD gets exactly the same headers as the last GET but an empty body, so read() returns -1
    // at once.
    assertEquals(headers, head.getResponseHeaders()); assertEquals(-1, head.getData().read());
    // Only the valid index URL is sent as POST, so each case breaks one rule: the method, the
    // online site while offline, a dot segment, or a doubled slash. Each gives 403.
    for (String url : new String[]{LOCAL + "/index.html", SITE, LOCAL + "/a/../index.html", LOCAL + "//index.html"})
      assertEquals(url, 403, fetch(activity, url.equals(LOCAL + "/index.html") ? "POST" : "GET", url).getStatusCode());
    assertEquals(404, fetch(activity, "GET", LOCAL + "/missing.js").getStatusCode());
  }

  @Test public void pageReadyInjectsOpensChannelAndHidesCoverAfter410ms() {
    MainActivity activity = launch(false); idle(620); WebView web = web(activity);
    // network(true) makes the retry succeed, so the retry loads the site. Finishing that load
    // injects the wrapper script.
    network(true); tap(activity, "تلاش دوباره برای اتصال"); client(activity).onPageFinished(web, SITE);
    assertTrue(js(activity).contains("__ELSA_WRAPPER")); answer(activity, "null");
    // The message channel exists only once the injected script has been answered, and exactly one
    // port pair is made.
    assertEquals(1, page(activity).getCreatedPorts().size());
    // The gate is still up 409 ms after the answer and gone at 410 ms.
    idle(409); assertTrue(screen(activity).contains(GATE));
    idle(1); assertFalse(screen(activity).contains(GATE));
  }

  @Test public void failuresWhileTheOnlinePageLoadsShowTheGate() {
    MainActivity activity = launch(true); idle(620); WebView web = web(activity); WebViewClient client = client(activity);
    // These flags record how the SSL and safe-browsing handlers were told to go on.
    boolean[] cancelled = {false}, safety = {false};
    Runnable[] failures = {
        () -> client.onReceivedError(web, request("GET", SITE, true, false), new WebResourceError() {
          public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
          public CharSequence getDescription() { return "lookup"; } }),
        () -> client.onReceivedHttpError(web, request("GET", SITE, true, false), new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", Map.of(), null)),
        () -> client.onReceivedSslError(web, new SslErrorHandler() { public void cancel() { cancelled[0] = true; } }, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, SITE)),
        () -> client.onSafeBrowsingHit(web, request("GET", SITE, true, false), WebViewClient.SAFE_BROWSING_THREAT_PHISHING, new SafeBrowsingResponse() {
          public void showInterstitial(boolean report) {}
          public void proceed(boolean report) {}
          public void backToSafety(boolean report) { safety[0] = true; } }),
        () -> idle(17_000)};
    for (Runnable failure : failures) {
      View before = cover(activity);
      // A main-frame HTTP 200 and a failed request that is not for the main frame must leave the
      // cover untouched. Only main-frame failures count.
      client.onReceivedHttpError(web, request("GET", SITE, true, false), new WebResourceResponse("text/html", "UTF-8", 200, "OK", Map.of(), null));
      client.onReceivedError(web, request("GET", SITE + "ad", false, false), null);
      assertSame(before, cover(activity));
      // Each failure puts up a new gate view. The retry then starts a fresh load for the next
      // case, because the network from launch(true) is still validated.
      failure.run(); assertNotSame(before, cover(activity)); assertTrue(screen(activity).contains(GATE));
      tap(activity, "تلاش دوباره برای اتصال");
    }
    // The SSL error was cancelled rather than proceeded, and the safe-browsing hit was sent back
    // to safety.
    assertTrue(cancelled[0] && safety[0]);
    // A later load is not gated by the earlier load's watchdog.
    idle(10_000); mode(activity, 0); View before = cover(activity);
    idle(7_100); assertSame(before, cover(activity));
  }

  @Test public void navigationStaysOnTheSiteAndOpensOutsideLinksOnGesture() {
    MainActivity activity = loaded(false); WebView web = web(activity); WebViewClient client = client(activity);
    AtomicReference<Uri[]> given = new AtomicReference<>(new Uri[0]);
    // Outside the studio, the file chooser answers null at once and starts nothing, even with
    // capture on.
    page(activity).getWebChromeClient().onShowFileChooser(web, given::set, chooser(true));
    assertNull(given.get()); assertNull(shadowOf(activity).getNextStartedActivityForResult());
    // Main-frame navigation to the site path, with or without its trailing slash, stays in the
    // WebView.
    assertFalse(client.shouldOverrideUrlLoading(web, request("GET", SITE, true, false)));
    assertFalse(client.shouldOverrideUrlLoading(web, request("GET", "https://www.tilora.example/tile-calculator", true, false)));
    // An outside https link tapped by the user is handed to another app through ACTION_VIEW and
    // kept out of the WebView.
    assertTrue(client.shouldOverrideUrlLoading(web, request("GET", "https://shop.example/a", true, true)));
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction()); assertEquals(Uri.parse("https://shop.example/a"), opened.getData());
    // Without a gesture, or over plain http, outside links are blocked and nothing is started. The
    // one ACTION_VIEW intent was already taken at 224.
    assertTrue(client.shouldOverrideUrlLoading(web, request("GET", "https://shop.example/a", true, false)));
    assertTrue(client.shouldOverrideUrlLoading(web, request("GET", "http://shop.example/a", true, true)));
    assertNull(shadowOf(activity).getNextStartedActivity());
    // A request that is not for the main frame and goes to another host is blocked as well.
    assertTrue(client.shouldOverrideUrlLoading(web, request("GET", "https://ads.example/", false, false)));
    boolean[] denied = {false};
    // A camera request from the site itself is denied; a grant would fail the test.
    page(activity).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
      public Uri getOrigin() { return Uri.parse(SITE); }
      public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
      public void grant(String[] resources) { fail(); }
      public void deny() { denied[0] = true; } });
    assertTrue(denied[0]);
  }

  @Test public void backDismissesTheCoverThenGoesBackThenFinishes() {
    MainActivity activity = launch(true); idle(620); finish(activity);
    // The first back only dismisses the cover, which is still up because the 410 ms have not been
    // idled. After that, back walks WebView history while it can, and finishes the activity once
    // it cannot.
    activity.onBackPressed(); assertFalse(screen(activity).contains(TITLE)); assertFalse(activity.isFinishing());
    page(activity).setCanGoBack(true); activity.onBackPressed();
    assertEquals(1, page(activity).getGoBackInvocations()); assertFalse(activity.isFinishing());
    page(activity).setCanGoBack(false); activity.onBackPressed(); assertTrue(activity.isFinishing());
  }

  @Test public void rendererGoneRemovesTheWebViewAndItsDialogFinishes() {
    MainActivity activity = loaded(false); WebView web = web(activity);
    // Returning true tells the WebView the renderer's loss was handled. The activity then detaches
    // and destroys the dead WebView and shows a dialog whose positive button finishes it once the
    // looper runs.
    assertTrue(client(activity).onRenderProcessGone(web, new RenderProcessGoneDetail() {
      public boolean didCrash() { return true; }
      public int rendererPriorityAtExit() { return 0; } }));
    assertNull(web.getParent()); assertTrue(shadowOf(web).wasDestroyCalled());
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog(); assertTrue(dialog.isShowing());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle(0); assertTrue(activity.isFinishing());
  }

  @Test public void startPrunesOldLeftoversOnly() throws Exception {
    File cache = org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), camera = new File(cache, "camera");
    // Files dated 121 minutes back count as old to the pruning done at start.
    camera.mkdirs(); long old = System.currentTimeMillis() - 121 * 60_000L;
    // Old download and elsa leftovers in the cache and an old camera shot go. A fresh download, a
    // fresh shot and an old file with an unrelated name stay.
    File[] gone = {new File(cache, "download-1.tmp"), new File(cache, "elsa-1.jpg"), new File(camera, "shot.jpg")};
    File[] kept = {new File(cache, "download-2.tmp"), new File(cache, "notes.txt"), new File(camera, "new.jpg")};
    for (File file : gone) { file.createNewFile(); file.setLastModified(old); }
    for (File file : kept) file.createNewFile();
    kept[1].setLastModified(old);
    launch(false);
    for (File file : gone) assertFalse(file.getName(), file.exists());
    for (File file : kept) assertTrue(file.getName(), file.exists());
  }
}
