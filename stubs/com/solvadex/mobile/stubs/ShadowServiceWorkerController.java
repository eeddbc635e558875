// Stand-in for the WebView provider's service-worker controller, which Robolectric lacks (its
// getInstance() throws with no WebView provider). It keeps the client and the settings' flags.
package com.solvadex.mobile.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * getInstance() always returns one static controller that only stores the given client and
 * settings flags, so values set earlier stay visible to later callers; no service worker is ever
 * configured or run.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
  private static final Controller INSTANCE = new Controller();

  @Implementation public static ServiceWorkerController getInstance() { return INSTANCE; }

  public static final class Controller extends ServiceWorkerController {
    public ServiceWorkerClient client; public final Settings settings = new Settings();
    @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return settings; }
    @Override public void setServiceWorkerClient(ServiceWorkerClient client) { this.client = client; }
  }

  public static final class Settings extends ServiceWorkerWebSettings {
    private int cacheMode = WebSettings.LOAD_DEFAULT; private boolean content = true, file = true, block;
    @Override public void setCacheMode(int mode) { cacheMode = mode; }
    @Override public int getCacheMode() { return cacheMode; }
    @Override public void setAllowContentAccess(boolean allow) { content = allow; }
    @Override public boolean getAllowContentAccess() { return content; }
    @Override public void setAllowFileAccess(boolean allow) { file = allow; }
    @Override public boolean getAllowFileAccess() { return file; }
    @Override public void setBlockNetworkLoads(boolean flag) { block = flag; }
    @Override public boolean getBlockNetworkLoads() { return block; }
  }
}
