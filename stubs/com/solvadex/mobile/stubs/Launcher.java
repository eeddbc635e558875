// Stand-in for the phone's launcher: starts MainActivity under Robolectric as a launcher would
// (builds the activity from the launch intent and lets time pass), then prints what the screen
// shows. The README's start command runs it; -Donline=true gives the phone a validated network.
package com.solvadex.mobile.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.solvadex.mobile.MainActivity;

import java.util.ArrayList;
import java.util.List;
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

  /** The texts on the screen in order, buttons in brackets. */
  public static List<String> screen(Activity activity) { List<String> out = new ArrayList<>(); walk(activity.getWindow().getDecorView(), out); return out; }
  private static void walk(View view, List<String> out) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView) out.add(view instanceof Button ? "[" + ((TextView) view).getText() + "]" : ((TextView) view).getText().toString());
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) walk(((ViewGroup) view).getChildAt(i), out);
  }

  public static WebView web(Activity activity) { return find(activity.getWindow().getDecorView(), WebView.class); }
  public static <T extends View> T find(View view, Class<T> type) {
    if (type.isInstance(view)) return type.cast(view);
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
      T found = find(((ViewGroup) view).getChildAt(i), type); if (found != null) return found;
    }
    return null;
  }

  @Test public void start() {
    MainActivity activity = launch(Boolean.getBoolean("online"));
    idle(620);
    WebView web = web(activity);
    System.out.println("\n" + activity.getPackageName() + " (" + activity.getApplicationInfo().loadLabel(activity.getPackageManager())
        + ", " + (Boolean.getBoolean("online") ? "online" : "no network") + ")\n  screen: " + String.join(" | ", screen(activity))
        + "\n  WebView asked to load: " + (web == null ? null : shadowOf(web).getLastLoadedUrl()) + "\n");
  }
}
