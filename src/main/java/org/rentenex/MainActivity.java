/*
 * Hosts one WebView with JavaScript and DOM storage enabled, whose client answers requests under
 * the appassets https prefix from the APK's assets. The view is then handed to UpgradeGate, which
 * is started in onCreate and stopped in onDestroy.
 */
package org.rentenex;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.net.URLConnection;

import org.rentenex.upgrade.UpgradeGate;

public final class MainActivity extends Activity {
  private static final String ASSETS = "https://appassets.androidplatform.net/assets/";

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    WebView view = new WebView(this);
    view.getSettings().setJavaScriptEnabled(true);
    view.getSettings().setDomStorageEnabled(true);
    view.setWebViewClient(new WebViewClient() {
      /**
       * The https address is answered from the app's assets, as UpgradeGate answers its import page.
       */
      @Override public WebResourceResponse shouldInterceptRequest(
          WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        // Returning null leaves every other URL for the WebView to load itself.
        if (!url.startsWith(ASSETS)) return null;
        // For example, the path /assets/web/index.html becomes web/index.html, the name
        // AssetManager.open expects.
        String path = request.getUrl().getPath().substring("/assets/".length());
        try {
          return new WebResourceResponse(
              URLConnection.guessContentTypeFromName(path), "UTF-8", getAssets().open(path));
        } catch (IOException ignored) {
          // A missing asset still gets a non-null response, with no type or data, so the request
          // never reaches the network.
          return new WebResourceResponse(null, null, null);
        }
      }
    });
    UpgradeGate.start(this, view);
  }

  @Override protected void onDestroy() {
    UpgradeGate.stop(this);
    super.onDestroy();
  }
}
