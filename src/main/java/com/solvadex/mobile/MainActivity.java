/*
 * Hosts one WebView that shows either the live site page or a bundled offline copy served from app
 * assets, with a top bar for switching modes and full-screen covers for the splash and the offline
 * gate. A mode change runs switchTo, then load, then the WebViewClient callbacks, then ready;
 * uptime and counter tokens make any delayed callback from an older load do nothing. In the
 * calculator variant, the page's localStorage project is read before leaving a mode, kept in
 * preferences, and written into the other mode's storage after the next page finishes. Blob
 * exports are fetched by injected script, copied into a cache file in base64 chunks, checked for a
 * file signature and then written to a document the user picks. Photo picking works only in the
 * ".tilestudio" package variant and offers the document picker or the camera.
 */
package com.solvadex.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * All fields are read and written on the main thread; the single io thread only runs the final
 * copy of an export to the chosen document.
 */
public final class MainActivity extends Activity {
  /**
   * The only host allowed in online mode, over https on the default port.
   */
  private static final String HOST = "www.tilora.example";
  /**
   * Host name that serve() answers from the "web/" asset folder while offline; nothing is fetched
   * from the network for it.
   */
  private static final String LOCAL = "appassets.androidplatform.net";
  /**
   * Used both as the page's localStorage key and as the preferences key; the ":mode" suffix
   * records where the saved copy came from (0 online, 1 offline).
   */
  private static final String PROJECT_KEY = "elsa-calculator-2026-v1";
  /**
   * Sent with every asset response in offline mode, so the bundled page may load only from its own
   * origin, plus blob or data URLs where listed.
   */
  private static final String OFFLINE_CSP =
      "default-src 'self'; connect-src 'self' blob:; img-src 'self' blob: data:; "
          + "font-src 'self'; script-src 'self' 'wasm-unsafe-eval'; style-src 'self' 'unsafe-inline'; "
          + "worker-src 'self' blob:; media-src 'self' blob:; object-src 'none'; base-uri 'none'; "
          + "frame-src 'none'; form-action 'none'; frame-ancestors 'none'";
  /**
   * PHOTO and SAVE are the request codes that onActivityResult uses to tell the two flows apart;
   * the rest are ARGB colours.
   */
  private static final int PHOTO = 701, SAVE = 702, INK = 0xff211a1e, PANEL = 0xff2c222a,
      BORDER = 0xff594653, MUTED = 0xffc9bdc1, GOLD = 0xffebcb94;
  private FrameLayout shell;
  private LinearLayout root, top;
  private WebView web;
  private TextView stateLabel;
  private View overlay;
  /**
   * Main-thread handler used for every delay and timeout, and as the thread for web message
   * callbacks.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  private ValueCallback<Uri[]> picker;
  /**
   * Export state: activeBlob is set while bytes are still being copied, and exportFile holds the
   * staged file until the SAVE result; either one being set blocks a new export.
   */
  private File exportFile; private String exportName, exportMime, activeBlob; private FileOutputStream stageOut;
  /**
   * activeExport is the uptime token of the current export; a newer export replaces it, so
   * callbacks from the old one fail downloadLive.
   */
  private long activeExport; private Uri cameraUri; private WebMessagePort channel;
  /**
   * waiting means a load has started but not reached ready; changing means switchTo is waiting for
   * the storage read; finished is set only in onDestroy; started is the uptime token of the
   * current load.
   */
  private boolean offline, loaded, waiting, finished, changing, needClearHistory; private long started;
  /**
   * lastTransfer is bumped by every switch and every load, so a stale storage-read callback or
   * fallback never proceeds; stateMode -1 means no saved project.
   */
  private long lastTransfer; private String stateJson; private int stateMode = -1;
  /**
   * pendingProject is injected after the next page finishes; initialHash carries the fragment
   * across a mode change; shotFiles lets onDestroy delete camera captures before their 90 s timers
   * fire.
   */
  private String pendingProject, initialHash = ""; private final Set<File> shotFiles = new HashSet<>();

  /**
   * The package-name suffix selects the variant; when true it changes title and site path, enables
   * photo picking and content access, changes back handling and turns off project carrying.
   */
  private boolean sim() { return getPackageName().endsWith(".tilestudio"); }
  private String title() { return sim() ? "شبیه‌ساز تیلوراسرام" : "محاسبه‌گر تیلورا"; }
  /**
   * Each path must end in "/", because mainAllowed also accepts the path with its last character
   * removed.
   */
  private String sitePath() { return sim() ? "/virtual-reality/" : "/tile-calculator/"; }

  private String url(boolean offline) {
    return offline ? "https://" + LOCAL + "/index.html" : "https://" + HOST + sitePath();
  }

  /**
   * Rounds to the nearest pixel: 11 dp at density 2.625 gives 28.875 + 0.5 = 29.375, so 29 px.
   */
  private int dp(float v) { return (int) (v * getResources().getDisplayMetrics().density + .5f); }

  /**
   * Only a validated network counts, so a connection without validated internet access is treated
   * as offline; null capabilities also mean offline.
   */
  private boolean online() {
    ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    NetworkCapabilities caps = manager.getNetworkCapabilities(manager.getActiveNetwork());
    return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
  }

  /**
   * Builds shell, root, top bar and WebView, shows the splash, then after 620 ms loads the online
   * page or shows the gate.
   */
  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    WebView.setWebContentsDebuggingEnabled(false);
    getWindow().setStatusBarColor(0xff211a21);
    getWindow().setNavigationBarColor(0xff211a21);
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) getWindow().setNavigationBarContrastEnforced(false);
    // Forces a right-to-left layout for the whole window to suit the Persian interface.
    getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
    // Only the calculator variant restores the saved project and its source mode; load() uses both
    // to decide on pendingProject.
    if (!sim()) {
      stateJson = getPreferences(MODE_PRIVATE).getString(PROJECT_KEY, null);
      stateMode = getPreferences(MODE_PRIVATE).getInt(PROJECT_KEY + ":mode", -1);
    }
    // Removes leftover temp files older than 120 minutes (7,200,000 ms) before any new ones are
    // made.
    prune(getCacheDir(), 120 * 60 * 1000L);

    shell = new FrameLayout(this); shell.setBackgroundColor(Color.WHITE); setContentView(shell);
    // On Android 11 and later the window draws edge to edge, and the shell is padded by bars,
    // cutout and keyboard; the bottom takes the larger of nav bar and IME, so a 48 px bar with an
    // 800 px keyboard pads 800. Returning CONSUMED keeps the children from applying the insets
    // again.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      getWindow().setDecorFitsSystemWindows(false);
      shell.setOnApplyWindowInsetsListener((v, insets) -> {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        int bottom = Math.max(bars.bottom, insets.getInsets(WindowInsets.Type.ime()).bottom);
        v.setPadding(bars.left, bars.top, bars.right, bottom);
        return WindowInsets.CONSUMED;
      });
    }
    root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(INK);
    shell.addView(root, match());

    top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
    top.setPadding(dp(11), dp(2), dp(11), dp(2)); top.setBackgroundColor(0xff211a21);
    // Takes the remaining width (weight 1) and shows the mode text that load() sets.
    stateLabel = text("تیلورا", 12, GOLD, false); stateLabel.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
    top.addView(stateLabel, new LinearLayout.LayoutParams(0, dp(38), 1));
    Button changeMode = button("تغییر حالت", false); changeMode.setTextSize(11f);
    changeMode.setMinHeight(dp(38)); changeMode.setMinimumHeight(dp(38));
    // Item 1 means offline; choosing online without a validated network shows the gate instead of
    // starting a load that would time out.
    changeMode.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle("حالت اجرا")
        .setItems(new String[] {"نسخهٔ آنلاین سایت", "نسخهٔ آفلاین داخل برنامه"}, (dialog, which) -> {
          boolean wanted = which == 1;
          if (!wanted && !online()) { gate(); return; }
          switchTo(wanted);
        }).setNegativeButton("بستن", null).show());
    top.addView(changeMode, new LinearLayout.LayoutParams(dp(105), dp(38)));
    root.addView(top, new LinearLayout.LayoutParams(MATCH_PARENT, dp(41)));

    // A height of 0 with weight 1 makes the WebView fill everything below the 41 dp top bar.
    web = new WebView(this); web.setBackgroundColor(INK);
    root.addView(web, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    configure();
    splash();
    ui.postDelayed(() -> {
      // Skips loading if the activity has already been destroyed during the delay.
      if (finished) return;
      if (online()) load(false); else gate();
    }, 620);
  }

  private FrameLayout.LayoutParams match() { return new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT); }
  private TextView text(String content, int sp, int color, boolean bold) {
    TextView view = new TextView(this); view.setText(content); view.setTextSize(sp);
    view.setTextColor(color); view.setGravity(Gravity.CENTER);
    if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    view.setTextDirection(View.TEXT_DIRECTION_LOCALE); return view;
  }
  /**
   * Primary buttons get a gold fill with dark text; secondary ones get a dark panel with a border;
   * elevation and the state animator are cleared so no shadow is drawn.
   */
  private Button button(String content, boolean primary) {
    Button button = new Button(this); button.setText(content); button.setAllCaps(false);
    button.setTextSize(14f); button.setTextColor(primary ? INK : GOLD);
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(primary ? GOLD : PANEL); shape.setCornerRadius(dp(12));
    if (!primary) shape.setStroke(dp(1), BORDER);
    button.setBackground(new RippleDrawable(
        ColorStateList.valueOf(0x33FFFFFF), shape, null));
    button.setElevation(0f); button.setStateListAnimator(null);
    return button;
  }

  /**
   * The splash variant uses a white background and a larger logo; choices adds the offline button
   * and a retry button that checks connectivity again before switching.
   */
  private View cover(boolean splash, String heading, String detail, boolean choices) {
    ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
    scroll.setBackgroundColor(splash ? Color.WHITE : INK);
    FrameLayout center = new FrameLayout(this); scroll.addView(center, match());
    LinearLayout panel = new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL);
    panel.setGravity(Gravity.CENTER); panel.setPadding(dp(24), dp(26), dp(24), dp(26));
    center.addView(panel, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER));
    ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.elsa_logo);
    logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    logo.setContentDescription("نشان هلدینگ تیلورا");
    panel.addView(logo, new LinearLayout.LayoutParams(
        dp(splash ? 208 : 125), dp(splash ? 154 : 99)));
    panel.addView(text("هلدینگ تیلورا", splash ? 22 : 14, splash ? INK : GOLD, true), full(42));
    panel.addView(text(heading, 25, splash ? INK : Color.WHITE, true), full(53));
    TextView body = text(detail, 14, splash ? 0xff51454d : MUTED, false);
    body.setLineSpacing(dp(3), 1f); panel.addView(body, full(splash ? 50 : 60));
    if (choices) {
      Button offlineButton = button("ورود به حالت آفلاین", true);
      offlineButton.setOnClickListener(v -> switchTo(true)); panel.addView(offlineButton, padded());
      Button retry = button("تلاش دوباره برای اتصال", false);
      retry.setOnClickListener(v -> { if (online()) switchTo(false); else toast("اتصال اینترنت هنوز در دسترس نیست."); });
      panel.addView(retry, padded());
    }
    return scroll;
  }
  private LinearLayout.LayoutParams full(int height) { return new LinearLayout.LayoutParams(MATCH_PARENT, dp(height)); }
  private LinearLayout.LayoutParams padded() { LinearLayout.LayoutParams p = full(50); p.setMargins(0, dp(9), 0, 0); return p; }

  /**
   * Adding the view last puts it above root, and removing the old one first keeps at most one
   * cover in the shell.
   */
  private void show(View view) {
    if (overlay != null) shell.removeView(overlay); overlay = view; shell.addView(view, match());
  }
  private void hide() { if (overlay != null) shell.removeView(overlay); overlay = null; }
  private void splash() {
    show(cover(true, title(), "tilora.example  |  info@tilora.example", false));
  }
  /**
   * Clears the load flags, so a later switchTo reloads instead of only hiding the cover, and a
   * pending timeout sees waiting false.
   */
  private void gate() {
    waiting = false; changing = false; loaded = false; shell.setKeepScreenOn(false);
    show(cover(false, "نسخهٔ آنلاین در دسترس نیست",
        sim() ? "کاتالوگ و فضاهای ذخیره‌شده در اپ بدون اتصال باز می‌شن."
            : "متره، قیمت ساخت و خروجی‌ها در خود برنامه قابل استفاده‌اند.", true));
  }

  private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_SHORT).show(); }
  /**
   * The scheme and host are compared without case, and the port must be unset or 443.
   */
  private boolean isHosted(Uri uri) {
    return uri != null && "https".equalsIgnoreCase(uri.getScheme())
        && HOST.equalsIgnoreCase(uri.getHost()) && (uri.getPort() == -1 || uri.getPort() == 443);
  }
  private boolean localUri(Uri uri) {
    return uri != null && "https".equalsIgnoreCase(uri.getScheme())
        && LOCAL.equalsIgnoreCase(uri.getHost()) && (uri.getPort() == -1 || uri.getPort() == 443);
  }
  /**
   * Decides which top-level URLs may stay in the WebView. Offline only "/", "/index.html" or no
   * path on the local host. Online only the site path with or without its trailing slash:
   * "/tile-calculator" and "/tile-calculator/" pass, "/tile-calculator/x" fails. Query and
   * fragment are not checked.
   */
  private boolean mainAllowed(Uri uri) {
    if (offline) {
      return localUri(uri) && (uri.getPath() == null || "/".equals(uri.getPath())
          || "/index.html".equals(uri.getPath()));
    }
    return isHosted(uri) && (sitePath().equals(uri.getPath())
        || sitePath().substring(0, sitePath().length() - 1).equals(uri.getPath()));
  }
  /**
   * Checks the WebView's current URL against the current mode each time; it is false after a
   * renderer crash because web is then null.
   */
  private boolean trusted() { return web != null && web.getUrl() != null && mainAllowed(Uri.parse(web.getUrl())); }
  /**
   * Keeps only 1–64 lowercase letters, digits or hyphens: "#step-2" is kept, "#Step" is dropped;
   * the photo variant always gets "".
   */
  private String hash() {
    if (web == null || web.getUrl() == null || sim()) return "";
    String fragment = Uri.parse(web.getUrl()).getFragment();
    return fragment != null && fragment.matches("[a-z0-9-]{1,64}") ? "#" + fragment : "";
  }

  /**
   * Extra calls are ignored while a storage read is pending; if the requested mode is already
   * loaded, only the cover is hidden.
   */
  private void switchTo(boolean wantOffline) {
    if (changing) return;
    if (loaded && trusted() && offline == wantOffline && !waiting) { hide(); return; }
    changing = true; initialHash = hash();
    // Reads the page's project before leaving the mode; the 550 ms fallback loads anyway if the
    // script never answers. Whichever runs first calls load(), which clears changing and bumps
    // lastTransfer, so the other then does nothing.
    if (!sim() && loaded && trusted()) {
      long token = ++lastTransfer; Runnable fallback = () -> { if (changing && token == lastTransfer) load(wantOffline); };
      web.evaluateJavascript("localStorage.getItem(" + JSONObject.quote(PROJECT_KEY) + ")", value -> {
        if (changing && token == lastTransfer) { acceptStorage(value); load(wantOffline); }
      });
      ui.postDelayed(fallback, 550); return;
    }
    load(wantOffline);
  }

  private void load(boolean wantOffline) {
    // Bumping lastTransfer here cancels any storage read still pending from switchTo.
    lastTransfer++; changing = false; offline = wantOffline; waiting = true; loaded = false; started = SystemClock.uptimeMillis();
    // Injects only a project saved in the other mode: with stateMode 0, an offline load sets
    // pendingProject, while an online load leaves it null.
    pendingProject = sim() || stateMode == -1 || stateMode == (wantOffline ? 1 : 0) ? null : stateJson; closeChannel();
    // Online pages skip the HTTP cache; offline assets come from serve() with no-store in any
    // case.
    web.stopLoading(); web.getSettings().setCacheMode(wantOffline ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_NO_CACHE);
    // ready() clears the history once, so Back cannot return to the previous mode's page.
    needClearHistory = true;
    stateLabel.setText(wantOffline ? "●  حالت آفلاین" : "●  نسخهٔ آنلاین");
    if (overlay == null) splash(); web.loadUrl(url(wantOffline) + initialHash);
    long token = started;
    // The 17 s timeout applies only online, and only if this same load (same started token) is
    // still waiting.
    ui.postDelayed(() -> { if (waiting && token == started && !offline) { web.stopLoading(); gate(); } }, 17000);
  }

  /**
   * evaluateJavascript returns JSON, so the value is either "null" or a quoted string that
   * JSONTokener unwraps. The raw result must be at most 1,500,000 chars, the unwrapped text at
   * most 640,000, and it must parse as an object with "rows". offline still names the mode being
   * left, because switchTo calls this before load(). Bad JSON is ignored and the earlier saved
   * state stays.
   */
  private void acceptStorage(String value) {
    if (value == null || value.length() > 1_500_000 || "null".equals(value)) return;
    try {
      Object parsed = new JSONTokener(value).nextValue();
      if (!(parsed instanceof String) || ((String) parsed).length() > 640_000) return;
      JSONObject state = new JSONObject((String) parsed); if (!state.has("rows")) return;
      stateJson = (String) parsed; stateMode = offline ? 1 : 0;
      getPreferences(MODE_PRIVATE).edit().putString(PROJECT_KEY, stateJson).putInt(PROJECT_KEY + ":mode", stateMode).apply();
    } catch (JSONException ignored) {}
  }

  /**
   * Saves only from a fully loaded, allowed calculator page, so a half-loaded page cannot
   * overwrite the stored project.
   */
  private void captureProject() {
    if (sim() || !loaded || !trusted() || waiting) return;
    web.evaluateJavascript("localStorage.getItem(" + JSONObject.quote(PROJECT_KEY) + ")", this::acceptStorage);
  }

  /**
   * The storage read is queued before the WebView is paused.
   */
  @Override protected void onPause() { captureProject(); if (web != null) web.onPause(); super.onPause(); }
  @Override protected void onResume() { super.onResume(); if (web != null) web.onResume(); }

  /**
   * An empty 403 ends a blocked request here instead of letting it reach the network.
   */
  private static WebResourceResponse deny() {
    return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
  }
  /**
   * Matches by case-sensitive extension, so ".PNG" falls through to application/octet-stream.
   */
  private static String mime(String path) {
    if (path.endsWith(".html")) return "text/html";
    if (path.endsWith(".js") || path.endsWith(".mjs")) return "application/javascript";
    if (path.endsWith(".wasm")) return "application/wasm";
    if (path.endsWith(".json")) return "application/json";
    if (path.endsWith(".webmanifest")) return "application/manifest+json";
    if (path.endsWith(".css")) return "text/css";
    if (path.endsWith(".webp")) return "image/webp";
    if (path.endsWith(".png")) return "image/png";
    if (path.endsWith(".jpg") || path.endsWith(".jpeg")) return "image/jpeg";
    if (path.endsWith(".svg")) return "image/svg+xml";
    if (path.endsWith(".woff")) return "font/woff";
    if (path.endsWith(".woff2")) return "font/woff2";
    if (path.endsWith(".pdf")) return "application/pdf";
    return "application/octet-stream";
  }
  // Online mode passes only the site through; offline mode serves bundled assets from "web/".
  private WebResourceResponse serve(WebResourceRequest request) {
    Uri uri = request.getUrl(); String method = request.getMethod();
    // Only GET and HEAD pass, in both modes.
    if (!"GET".equals(method) && !"HEAD".equals(method)) return deny();
    // Returning null lets the WebView fetch the site host normally; any other host gets 403 while
    // online.
    if (!offline) return isHosted(uri) ? null : deny();
    if (!localUri(uri)) return deny();
    String path = uri.getPath();
    // An empty path or "/" maps to index.html.
    if (path == null || "/".equals(path) || path.isEmpty()) path = "/index.html";
    // Allows only plain path characters and rejects ".." and "//", so "/a/../b" is denied and the
    // asset path stays under "web/".
    if (!path.matches("/[a-zA-Z0-9_./-]+") || path.contains("..") || path.contains("//")) return deny();
    try {
      InputStream stream = getAssets().open("web" + path);
      // HEAD still opens the asset, so a missing file gives 404, but the response body is empty.
      if ("HEAD".equals(method)) { stream.close(); stream = new ByteArrayInputStream(new byte[0]); }
      // A charset is given only for text, JSON and script types; binary assets get null.
      String mime = mime(path); boolean text = mime.startsWith("text/") || mime.endsWith("json") || mime.equals("application/javascript");
      HashMap<String, String> headers = new HashMap<>();
      headers.put("X-Content-Type-Options", "nosniff"); headers.put("Cache-Control", "no-store");
      headers.put("Referrer-Policy", "no-referrer"); headers.put("Content-Security-Policy", OFFLINE_CSP);
      return new WebResourceResponse(mime, text ? "UTF-8" : null, 200, "OK", headers, stream);
    } catch (IOException error) {
      return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }
  }

  /**
   * JavaScript and DOM storage are on, file access is off, and content access is on only in the
   * photo variant. Service worker requests go through the same serve(), so workers follow the same
   * mode rules as the page.
   */
  private void configure() {
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false); settings.setAllowContentAccess(sim());
    settings.setAllowFileAccessFromFileURLs(false); settings.setAllowUniversalAccessFromFileURLs(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setJavaScriptCanOpenWindowsAutomatically(false); settings.setSupportMultipleWindows(false);
    settings.setGeolocationEnabled(false); settings.setMediaPlaybackRequiresUserGesture(true);
    settings.setSafeBrowsingEnabled(true);
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
    ServiceWorkerController workers = ServiceWorkerController.getInstance();
    workers.getServiceWorkerWebSettings().setAllowFileAccess(false);
    workers.getServiceWorkerWebSettings().setAllowContentAccess(false);
    workers.setServiceWorkerClient(new ServiceWorkerClient() {
      @Override public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) { return serve(request); }
    });
    web.setWebViewClient(new WebViewClient() {
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) { return serve(request); }
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // A subframe loads only if its URL passes mainAllowed; otherwise it is cancelled.
        if (!request.isForMainFrame()) return !mainAllowed(request.getUrl());
        Uri uri = request.getUrl(); if (mainAllowed(uri)) return false;
        // Other main-frame URLs never load here; only user-tapped https, mailto or tel links are
        // handed to other apps.
        if (request.hasGesture() && Arrays.asList("https", "mailto", "tel").contains(uri.getScheme())) {
          try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
          catch (ActivityNotFoundException error) { toast("برنامه‌ای برای باز کردن این لینک نیست."); }
        } return true;
      }
      @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Every SSL error is cancelled; the gate appears only when the failing URL is the online
        // page still loading.
        handler.cancel(); if (!offline && waiting && error != null && mainAllowed(Uri.parse(error.getUrl()))) gate();
      }
      @Override public void onSafeBrowsingHit(WebView view, WebResourceRequest request, int threat, SafeBrowsingResponse response) {
        // Goes back without reporting; a main-frame hit during an online load shows the gate.
        response.backToSafety(false); if (request.isForMainFrame() && !offline && waiting) gate();
      }
      @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Reacts only while an online page is still loading; errors after ready, or in offline
        // mode, are ignored.
        if (request.isForMainFrame() && !offline && waiting) gate();
      }
      @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        // HTTP 4xx or 5xx for the main frame during an online load shows the gate.
        if (request.isForMainFrame() && response.getStatusCode() >= 400 && !offline && waiting) gate();
      }
      @Override public void onPageFinished(WebView view, String loaded) {
        // The parameter loaded shadows the field; finishes for disallowed URLs are ignored.
        if (finished || loaded == null || !mainAllowed(Uri.parse(loaded))) return;
        if (!sim() && pendingProject != null) {
          String state = pendingProject; pendingProject = null;
          // Carry the saved project into this mode's storage; reload only when it actually changed.
          view.evaluateJavascript("(()=>{const k=" + JSONObject.quote(PROJECT_KEY) + ",s=" + JSONObject.quote(state)
              + ";if(localStorage.getItem(k)===s)return false;localStorage.setItem(k,s);return true;})()", result -> {
            // After a reload, pendingProject is already null, so the second finish goes straight
            // to ready with waiting still true.
            if ("true".equals(result)) view.reload(); else ready(view);
          }); return;
        } ready(view);
      }
      @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // Clearing web makes trusted() false, so every later page interaction stops; returning
        // true reports that the crash was handled.
        waiting = false; loaded = false;
        if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view); view.destroy(); web = null;
        new AlertDialog.Builder(MainActivity.this).setMessage("نمایشگر بسته شد. برنامه را دوباره باز کن.")
            .setPositiveButton("بستن", (d, w) -> finish()).setCancelable(false).show(); return true;
      }
    });
    web.setWebChromeClient(new WebChromeClient() {
      // Every permission the page asks for is denied.
      @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }
      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        return choosePhoto(callback, params);
      }
    });
    web.setDownloadListener((url, userAgent, disposition, mime, length) -> {
      // Only blob: URLs on an allowed page start an export; all other downloads are ignored.
      if (url != null && url.startsWith("blob:") && trusted()) download(url, URLUtil.guessFileName(url, disposition, mime));
    });
  }

  /**
   * The injected script installs, once per page, a handler that hides install buttons and sends
   * blob download clicks as [href, name] over a message port. The port listener is added on every
   * call and accepts only the message carrying this call's random tag. Then a fresh channel is
   * made, ports[0] kept here and ports[1] posted to the page.
   */
  private void ready(WebView view) {
    if (!trusted()) return;
    String channelTag = "TILORA-" + UUID.randomUUID().toString();
    view.evaluateJavascript("(function(){addEventListener('message',function attach(e){if(e.data!=="
        + JSONObject.quote(channelTag) + "||!e.ports[0])return;window.__ELSA_PORT=e.ports[0];removeEventListener('message',attach);});if(window.__ELSA_WRAPPER)return;window.__ELSA_WRAPPER=1;for(const id of ['install','install-app']){const el=document.getElementById(id);if(el)el.hidden=true;}document.addEventListener('click',function(e){const a=e.target&&e.target.closest&&e.target.closest('a[download]');if(!a||!a.href.startsWith('blob:')||!window.__ELSA_PORT)return;try{window.__ELSA_PORT.postMessage(JSON.stringify([a.href,a.download]));e.preventDefault();}catch(_){}},true);})()", ignored -> {
      if (!trusted() || web != view) return;
      closeChannel();
      try {
        WebMessagePort[] ports = view.createWebMessageChannel(); channel = ports[0];
        WebMessagePort current = channel;
        channel.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
          @Override public void onMessage(WebMessagePort port, WebMessage message) {
            // Messages from a replaced channel, from a disallowed page, or longer than 2048 chars
            // are dropped.
            if (channel != current || !trusted() || message.getData() == null || message.getData().length() > 2048) return;
            try { JSONArray value = new JSONArray(message.getData()); download(value.getString(0), value.optString(1)); }
            catch (JSONException ignored) {}
          }
        }, ui);
        // The target origin is the current mode's origin, so the port is delivered only to that
        // page.
        view.postWebMessage(new WebMessage(channelTag, new WebMessagePort[]{ports[1]}),
            Uri.parse("https://" + (offline ? LOCAL : HOST)));
      } catch (IllegalStateException | UnsupportedOperationException disabled) { closeChannel(); }
    });
    if (needClearHistory) { view.clearHistory(); needClearHistory = false; }
    // A second ready for the same load only re-runs the script; the cover logic runs once per
    // load.
    if (!waiting) return;
    waiting = false; loaded = true; long token = started;
    // Keeps the cover up at least 410 ms after load started: ready at 150 ms hides it 260 ms
    // later, at 600 ms at once; a newer load changes started and cancels this.
    ui.postDelayed(() -> { if (started == token && !waiting && trusted()) hide(); },
        Math.max(0L, 410 - (SystemClock.uptimeMillis() - started)));
  }

  /**
   * Always returns true, so the WebView waits for the callback, which receives null at once
   * outside the photo variant or on a disallowed page. An unanswered earlier request is answered
   * with null first.
   */
  private boolean choosePhoto(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
    if (!sim() || !trusted()) { callback.onReceiveValue(null); return true; }
    if (picker != null) picker.onReceiveValue(null); picker = callback; cameraUri = null;
    Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
        .addCategory(Intent.CATEGORY_OPENABLE).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    try {
      // Makes an empty cache file exposed under the package's ".camera" authority; if that fails,
      // only the document picker is offered.
      File directory = new File(getCacheDir(), "camera"); if (!directory.exists() && !directory.mkdirs()) throw new IOException();
      File image = File.createTempFile("elsa-", ".jpg", directory);
      cameraUri = Uri.parse("content://" + getPackageName() + ".camera/" + image.getName());
      capture.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri); capture.setClipData(ClipData.newRawUri("TILORA photo", cameraUri));
      capture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    } catch (IOException error) { cameraUri = null; }
    try {
      // If the page asks for capture, the camera opens directly; otherwise a chooser opens with
      // the camera as an extra option.
      if (params.isCaptureEnabled() && cameraUri != null) {
        try { startActivityForResult(capture, PHOTO); return true; } catch (ActivityNotFoundException missing) { cameraUri = null; }
      }
      Intent chooser = Intent.createChooser(open, "انتخاب عکس");
      if (cameraUri != null) chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{capture});
      startActivityForResult(chooser, PHOTO);
    } catch (ActivityNotFoundException missing) { picker.onReceiveValue(null); picker = null; }
    return true;
  }

  private void closeChannel() {
    // An already closed port may throw IllegalStateException, which is ignored; the field is
    // cleared either way.
    if (channel != null) { try { channel.close(); } catch (IllegalStateException ignored) {} channel = null; }
  }

  // Copies a page blob into a temp file in base64 chunks, then asks the user where to save it.
  private void download(String blobUrl, String requested) {
    // The blob URL must belong to the current mode's origin, including the "/" after it.
    if (!trusted() || !blobUrl.startsWith("blob:" + (offline ? "https://" + LOCAL : "https://" + HOST) + "/")) return;
    // One export at a time; a repeated click on the same blob is ignored without a message.
    if (activeBlob != null) { if (!blobUrl.equals(activeBlob)) toast("یک فایل در حال ذخیره‌سازیه."); return; }
    // A staged file still waiting for a save location blocks new exports.
    if (exportFile != null) { toast("اول محل ذخیره فایل قبلی رو مشخص کن."); return; }
    activeBlob = blobUrl; long token = activeExport = SystemClock.uptimeMillis();
    // Replaces anything other than letters, digits, dot, underscore, space or hyphen: "a/b:c.pdf"
    // becomes "a-b-c.pdf"; a null name gets a default base name.
    exportName = requested == null ? "TILORA" : requested.replaceAll("[^\\p{L}\\p{N}._ -]", "-");
    if (exportName.isEmpty() || exportName.length() > 120) exportName = "TILORA-report";
    // The fetch runs asynchronously in the page; awaitBlob polls the result.
    web.evaluateJavascript("window.__ELSA_X={};(async()=>{try{const b=await (await fetch(" + JSONObject.quote(blobUrl)
        + ")).blob();window.__ELSA_X={b};}catch(e){window.__ELSA_X={error:true}}})();", ignored -> awaitBlob(token, 0));
  }
  /**
   * False after destroy, after a failure, when a newer export starts, or once the page is no
   * longer allowed.
   */
  private boolean downloadLive(long token) { return !finished && activeBlob != null && token == activeExport && trusted(); }
  /**
   * Polls every 75 ms for up to 150 attempts. The script returns [size, type], [-1, ''] on fetch
   * error, or null while pending; -1 fails the size check.
   */
  private void awaitBlob(long token, int attempt) {
    if (!downloadLive(token)) { failExport(); return; }
    if (attempt >= 150) {
      failExport();
      toast("فایل آماده نشد. دوباره خروجی بگیر."); return;
    }
    web.evaluateJavascript("(()=>{const x=window.__ELSA_X;return x?.b?[x.b.size,x.b.type]:x?.error?[-1,'']:null})()", result -> {
      if (!downloadLive(token)) { failExport(); return; }
      if (result != null && !result.equals("null")) {
        try {
          JSONArray value = new JSONArray(result); int size = value.getInt(0); String type = value.getString(1);
          // Empty blobs and blobs over 125 MiB (131,072,000 bytes) are rejected.
          if (size <= 0 || size > 125 * 1024 * 1024) throw new IOException();
          exportMime = normalMime(type, exportName); String extension = exportMime.equals("application/pdf")
              ? ".pdf" : exportMime.equals("image/png") ? ".png" : (exportMime.equals("image/jpeg") ? ".jpg" : ".xlsx");
          // Adds the extension if missing: "plan" with image/png becomes "plan.png"; ".jpeg" is
          // accepted for jpg.
          if (!exportName.toLowerCase(Locale.ROOT).endsWith(extension)
              && !(extension.equals(".jpg") && exportName.toLowerCase(Locale.ROOT).endsWith(".jpeg"))) exportName += extension;
          exportFile = File.createTempFile("download-", ".tmp", getCacheDir()); stageOut = new FileOutputStream(exportFile);
          requestChunk(token, 0, size);
        } catch (Exception error) { failExport(); toast("فایل قابل ذخیره نبود."); }
        return;
      }
      ui.postDelayed(() -> awaitBlob(token, attempt + 1), 75);
    });
  }
  /**
   * The reported type or a name suffix selects pdf, then png, then jpeg in that order; anything
   * else is xlsx. An empty type with "x.png" gives png, while "application/pdf" with "x.png" gives
   * pdf. The suffix check is case-sensitive.
   */
  private static String normalMime(String reported, String name) {
    if (!"application/pdf".equals(reported) && !name.endsWith(".pdf")) {
      if (!"image/png".equals(reported) && !name.endsWith(".png")) {
        if (!"image/jpeg".equals(reported) && !name.endsWith(".jpg") && !name.endsWith(".jpeg"))
          return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        return "image/jpeg";
      } return "image/png";
    } return "application/pdf";
  }
  /**
   * Compares the leading bytes with the fixed signature listed for the chosen type; files under 8
   * bytes fail, and any unlisted type fails.
   */
  private static boolean validHeader(File file, String mime) {
    if (file == null || mime == null || file.length() < 8) return false;
    int[] expected;
    switch (mime) {
      case "application/pdf": expected = new int[]{0x25, 0x50, 0x44, 0x46, 0x2d}; break;
      case "image/png": expected = new int[]{0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a}; break;
      case "image/jpeg": expected = new int[]{0xff, 0xd8, 0xff}; break;
      case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
        expected = new int[]{0x50, 0x4b, 0x03, 0x04}; break;
      default: return false;
    }
    try (InputStream stream = new FileInputStream(file)) {
      for (int byteValue : expected) if (stream.read() != byteValue) return false; return true;
    } catch (IOException rejected) { return false; }
  }
  private void requestChunk(long token, int offset, int total) {
    if (!downloadLive(token)) { failExport(); return; }
    // When all bytes are in, the file is closed and activeBlob cleared, the page object removed,
    // the header checked, and a save location requested; the SAVE result continues in
    // onActivityResult.
    if (offset >= total) {
      try { stageOut.close(); } catch (IOException error) { failExport(); return; } stageOut = null; activeBlob = null;
      web.evaluateJavascript("delete window.__ELSA_X", null);
      if (!validHeader(exportFile, exportMime)) {
        failExport();
        toast("فرمت فایل خروجی معتبر نیست."); return;
      }
      try {
        startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType(exportMime).putExtra(Intent.EXTRA_TITLE, exportName), SAVE);
      } catch (ActivityNotFoundException error) { failExport(); toast("انتخاب محل ذخیره در دسترس نیست."); }
      return;
    }
    // Slices are at most 48,000 bytes: 100,000 bytes go as 0–48,000, 48,000–96,000,
    // 96,000–100,000.
    int chunk = Math.min(48_000, total - offset);
    // The page writes the base64 slice into its part field, or "!" on read failure, which then
    // fails decoding or the length check.
    web.evaluateJavascript("(()=>{const x=window.__ELSA_X;if(!x?.b)return; x.part=null;x.b.slice(" + offset + "," + (offset + chunk)
        + ").arrayBuffer().then(a=>{x.part=btoa(String.fromCharCode(...new Uint8Array(a)));}).catch(()=>{x.part='!'});})()",
        result -> awaitChunk(token, offset, total, chunk, 0));
  }
  private void awaitChunk(long token, int offset, int total, int requested, int attempt) {
    // Polls every 25 ms for up to 160 attempts per slice before giving up.
    if (!downloadLive(token) || attempt >= 160) { failExport(); return; }
    web.evaluateJavascript("window.__ELSA_X?.part||null", result -> {
      if (!downloadLive(token)) { failExport(); return; }
      if (result == null || result.equals("null")) { ui.postDelayed(() -> awaitChunk(token, offset, total, requested, attempt + 1), 25); return; }
      try {
        byte[] bytes = Base64.decode((String) new JSONTokener(result).nextValue(), Base64.DEFAULT);
        // The decoded slice must match the requested length exactly, or the export fails.
        if (bytes.length != requested) throw new IOException();
        stageOut.write(bytes); requestChunk(token, offset + requested, total);
      } catch (Exception error) { failExport(); toast("ذخیره فایل ناموفق بود."); }
    });
  }
  /**
   * Resets export state and deletes the staged file; once cleared, further calls do nothing more.
   */
  private void failExport() {
    activeBlob = null;
    if (stageOut != null) { try { stageOut.close(); } catch (IOException ignored) {} stageOut = null; }
    if (exportFile != null) { exportFile.delete(); exportFile = null; }
  }
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // For PHOTO, a picked document is used only if it is a content URI whose type is an image or
    // unknown. Otherwise a non-empty camera file is used and deleted after 90 s.
    Uri valid = null;
    if (requestCode == PHOTO && picker != null) {
      Uri candidate = resultCode == RESULT_OK && data != null ? data.getData() : null;
      if (candidate != null) { try { if ("content".equals(candidate.getScheme())) { String type = getContentResolver().getType(candidate); if (type == null || type.startsWith("image/")) valid = candidate; } } catch (SecurityException | IllegalArgumentException ignored) {} }
      boolean camera = false;
      if (resultCode == RESULT_OK && valid == null && cameraUri != null) {
        File capture = new File(new File(getCacheDir(), "camera"), cameraUri.getLastPathSegment());
        if (capture.length() > 0) {
          valid = cameraUri; camera = true; shotFiles.add(capture); ui.postDelayed(() -> { capture.delete(); shotFiles.remove(capture); }, 90_000);
        } else capture.delete();
      }
      // An unused camera file is deleted and URI permissions are revoked, and the page callback is
      // answered exactly once.
      if (!camera && cameraUri != null) new File(new File(getCacheDir(), "camera"), cameraUri.getLastPathSegment()).delete();
      if (cameraUri != null) revokeUriPermission(cameraUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      picker.onReceiveValue(valid == null ? null : new Uri[]{valid}); picker = null; cameraUri = null;
    } else if (requestCode == SAVE && exportFile != null) {
      // Clearing exportFile first lets a new export start; a cancelled save just deletes the
      // staged file.
      File source = exportFile; exportFile = null; Uri output = data != null ? data.getData() : null;
      if (resultCode != RESULT_OK || output == null) { source.delete(); return; }
      // The copy runs on io in 64 KiB buffers, deletes the staged file in finally, and posts the
      // result toast to the main thread.
      io.execute(() -> {
        boolean saved = false;
        try (InputStream input = new FileInputStream(source); OutputStream target = getContentResolver().openOutputStream(output, "w")) {
          if (target == null) throw new IOException();
          byte[] buffer = new byte[65_536]; int read; while ((read = input.read(buffer)) != -1) target.write(buffer, 0, read);
          saved = true;
        } catch (IOException | SecurityException ignored) {
        } finally { source.delete(); } final boolean ok = saved;
        ui.post(() -> toast(ok ? "فایل ذخیره شد." : "فایل ذخیره نشد."));
      });
    }
  }

  @Override public void onBackPressed() {
    // A cover over a fully loaded, allowed page is dismissed first.
    if (overlay != null && loaded && !waiting && trusted()) { hide(); return; }
    // Offline in the photo variant, Back is handed to the page's back function; the activity
    // finishes unless it returns true.
    if (offline && sim() && trusted()) {
      web.evaluateJavascript("typeof elsaStudioBack==='function'&&elsaStudioBack()", result -> {
        if (!"true".equals(result)) finish(); }); return;
    }
    // Goes back in history only on an allowed page; otherwise default Back handling runs.
    if (trusted() && web.canGoBack()) web.goBack(); else super.onBackPressed();
  }

  /**
   * Deletes by lastModified age: with a 2 h limit, a file changed 3 h ago is removed. Only
   * download-/elsa- files in the root, but every file under camera.
   */
  private static void prune(File directory, long maxAge) {
    File[] files = directory.listFiles(); if (files == null) return;
    long now = System.currentTimeMillis();
    for (File file : files) if (file.isFile() && (file.getName().startsWith("download-") || file.getName().startsWith("elsa-"))
        && now - file.lastModified() > maxAge) file.delete();
    files = new File(directory, "camera").listFiles();
    if (files != null) for (File file : files) if (file.isFile() && now - file.lastModified() > maxAge) file.delete();
  }

  @Override protected void onDestroy() {
    // Setting finished first makes pending callbacks bail out; shutdown lets a running copy finish
    // but accepts no new work.
    finished = true; closeChannel(); failExport(); ui.removeCallbacksAndMessages(null); io.shutdown();
    for (File p : shotFiles) p.delete(); shotFiles.clear();
    if (web != null) { if (web.getParent() != null) ((ViewGroup) web.getParent()).removeView(web); web.destroy(); }
    super.onDestroy();
  }
}
