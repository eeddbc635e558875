// Stand-in for the phone's launcher: starts MainActivity under Robolectric as a launcher would
// (builds the activity from the launch intent and lets time pass), then prints what the screen
// shows. The README's start command runs it; -Donline=true gives the phone a validated network, and
// -Doffline=true taps the gate's offline button.
package com.solvadex.mobile.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.solvadex.mobile.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
  /** Gives the phone a validated network, or takes it away. */
  public static void network(boolean validated) {
    ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkCapabilities caps = null;
    if (validated) { caps = ShadowNetworkCapabilities.newInstance(); shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED); }
    shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), caps);
  }

  public static MainActivity launch(boolean online) {
    network(online);
    Context app = RuntimeEnvironment.getApplication();
    return Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
  }

  public static void idle(long ms) { ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS); }

  /** The views of a type on the screen, in order. */
  public static <T extends View> List<T> all(View view, Class<T> type) {
    List<T> out = new ArrayList<>(); if (type.isInstance(view)) out.add(type.cast(view));
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(all(((ViewGroup) view).getChildAt(i), type));
    return out;
  }
  /** The texts on the screen in order, buttons in brackets. */
  public static List<String> screen(Activity activity) {
    List<String> out = new ArrayList<>();
    for (TextView view : all(activity.getWindow().getDecorView(), TextView.class)) out.add(view instanceof Button ? "[" + view.getText() + "]" : view.getText().toString());
    return out;
  }
  public static WebView web(Activity activity) {
    List<WebView> web = all(activity.getWindow().getDecorView(), WebView.class); return web.isEmpty() ? null : web.get(0);
  }
  /** The user taps the button with this label. */
  public static void tap(Activity activity, String label) {
    for (Button button : all(activity.getWindow().getDecorView(), Button.class)) if (label.contentEquals(button.getText())) { button.performClick(); return; }
    throw new AssertionError("no button " + label);
  }
  /** A request as the WebView engine hands it to the app's WebViewClient. */
  public static WebResourceRequest request(String method, String url, boolean mainFrame, boolean gesture) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      // isRedirect is always false and the request headers are always empty here. Requests handed
      // over by the real WebView engine mark redirects and carry the request's actual headers.
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return gesture; }
      public String getMethod() { return method; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  @Test public void start() throws Exception {
    boolean online = Boolean.getBoolean("online");
    MainActivity activity = launch(online);
    idle(620);
    // -Doffline=true: the user then taps the gate's offline button.
    if (Boolean.getBoolean("offline") && !online) tap(activity, "ورود به حالت آفلاین");
    WebView web = web(activity); String url = shadowOf(web).getLastLoadedUrl();
    WebResourceResponse served = url == null ? null : shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request("GET", url, true, false));
    System.out.println("\n" + activity.getPackageName() + " (" + activity.getApplicationInfo().loadLabel(activity.getPackageManager())
        + ", " + (online ? "online" : "no network") + ")\n  screen: " + String.join(" | ", screen(activity))
        + "\n  WebView asked to load: " + url + (url == null ? "" : served == null ? " (left to the network)"
            : " (served by the app: " + served.getStatusCode() + " " + served.getMimeType() + ", " + served.getData().readAllBytes().length + " bytes)") + "\n");
  }
}
