/*
 * Helpers that act out what surrounds MainActivity in the tests. They work through Robolectric's
 * shadow of the activity's one WebView: they read the loaded URL and the last script, answer that
 * script as the renderer would, fire onPageFinished and tap buttons. Only the latest script and
 * its callback can be reached, so each script must be answered before the activity evaluates
 * another. loaded() chains these into the usual start: launch, 620 ms for the splash, the offline
 * button if asked, a finished page, then 410 ms for the cover to go.
 */
package com.solvadex.mobile;

import static com.solvadex.mobile.stubs.Launcher.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** What the tests play around MainActivity: the page and renderer behind its WebView, and the user's taps. */
final class Host {
  static ShadowWebView page(MainActivity activity) { return shadowOf(web(activity)); }
  static WebViewClient client(MainActivity activity) { return page(activity).getWebViewClient(); }
  static String js(MainActivity activity) { return page(activity).getLastEvaluatedJavascript(); }
  /** The renderer answers the last script with a JSON value. */
  static void answer(MainActivity activity, String value) { page(activity).getLastEvaluatedJavascriptCallback().onReceiveValue(value); }
  /** The page finishes loading the current URL and runs the injected script. */
  static void finish(MainActivity activity) {
    // Answering "null" completes the injected script. Only after that does the activity open its
    // message channel and start the cover's 410 ms countdown.
    WebView web = web(activity); client(activity).onPageFinished(web, web.getUrl()); answer(activity, "null");
  }
  /** An activity showing its page, online or offline, with the cover gone. */
  static MainActivity loaded(boolean offline) {
    MainActivity activity = launch(!offline); idle(620);
    if (offline) tap(activity, "ورود به حالت آفلاین");
    finish(activity); idle(410); return activity;
  }
  /** The top bar's mode dialog: 0 is online, 1 offline. */
  static void mode(MainActivity activity, int item) { tap(activity, "تغییر حالت"); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item); }

  /** The page's file chooser for images, with capture on or off. */
  static WebChromeClient.FileChooserParams chooser(boolean capture) {
    // The activity reads only the mode, the accept types and the capture flag; the title, filename
    // hint and intent stay null.
    return new WebChromeClient.FileChooserParams() {
      public int getMode() { return MODE_OPEN; }
      public String[] getAcceptTypes() { return new String[]{"image/*"}; }
      public boolean isCaptureEnabled() { return capture; }
      public CharSequence getTitle() { return null; }
      public String getFilenameHint() { return null; }
      public android.content.Intent createIntent() { return null; }
    };
  }
}
