/*
 * Robolectric tests launch MainActivity and drive UpgradeGate through its RentenexUpgrade
 * JavaScript bridge. Each bridge call sends a JSON object whose op field names the step, such as
 * startExport, append, seal, openImport, readChunk, finish or openApp, and gets back a JSON reply
 * with an ok flag. Staged records are written under the no-backup files directory, and one test
 * renames a record there to force the error view. The WebViewClient is called directly with
 * hand-built requests, to check which pages are served and which get 403.
 */
package org.rentenex.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.rentenex.MainActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpgradeGateTest {
  private static final String EXPORT = "file:///android_asset/htmlapp/root/index.html";
  private static final String START = "https://appassets.androidplatform.net/assets/web/index.html";
  private static final String IMPORT = "https://appassets.androidplatform.net/assets/upgrade/import.html";
  private static final String SUMMARY =
      "{\"summary\":{\"localStorage\":1,\"databases\":0,\"idbRecords\":1,\"records\":2}}";
  // The surrogate pair stands at characters 65535 and 65536, across the first chunk's end.
  private static final String LONG = "a".repeat(65535) + "\uD83D\uDE00" + "tail";

  /**
   * Each call runs a new activity through its full lifecycle, while files that UpgradeGate wrote
   * carry over between launches within a test.
   */
  private static Activity launch() {
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  private static View content(Activity activity) {
    // This is whatever UpgradeGate last set as content: a WebView, or the error layout holding a
    // TextView and a retry Button.
    return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  private static JSONObject call(View view, String op, String fields) throws Exception {
    UpgradeGate.Bridge bridge = (UpgradeGate.Bridge)
        shadowOf((WebView) view).getJavascriptInterface("RentenexUpgrade");
    // The op name is merged into the given fields, and Bridge.call takes and returns a JSON
    // string.
    JSONObject request = new JSONObject(fields).put("op", op);
    return new JSONObject(bridge.call(request.toString()));
  }

  private static void ok(View view, String op, String fields) throws Exception {
    JSONObject reply = call(view, op, fields);
    assertTrue(op + ": " + reply, reply.getBoolean("ok"));
  }

  private static void refused(View view, String op, String fields) throws Exception {
    assertFalse(op, call(view, op, fields).getBoolean("ok"));
  }

  private static String chunk(String text) {
    return new JSONObject(Collections.singletonMap("chunk", text)).toString();
  }

  /** Exports two records, the first one long, and seals them. */
  private static View seal(Activity activity) throws Exception {
    View view = content(activity);
    ok(view, "startExport", "{}");
    // The first append is 65537 chars: 65535 a's plus both halves of the surrogate pair. The
    // second append, "tail", belongs to the same record.
    ok(view, "append", chunk(LONG.substring(0, 65537)));
    ok(view, "append", chunk(LONG.substring(65537)));
    ok(view, "endRecord", "{}");
    ok(view, "append", chunk("{\"key\":\"k\"}"));
    ok(view, "endRecord", "{}");
    // SUMMARY says records 2, matching the two endRecord calls above.
    ok(view, "seal", SUMMARY);
    return view;
  }

  private static String read(View view, int index) throws Exception {
    ok(view, "openRecord", "{\"index\":" + index + "}");
    StringBuilder text = new StringBuilder();
    // The loop stops after the reply whose eof is true, and that reply's text is still appended.
    for (JSONObject part = null; part == null || !part.getBoolean("eof");) {
      part = call(view, "readChunk", "{}");
      String chunk = part.getString("text");
      // A chunk keeps a surrogate pair whole, so it may be sent back as one append.
      assertTrue(chunk.length() <= 65537 && !chunk.matches("(?s).*[\uD800-\uDBFF]"));
      text.append(chunk);
    }
    return text.toString();
  }

  private static WebResourceResponse get(View view, String url, boolean mainFrame, String method) {
    WebViewClient client = shadowOf((WebView) view).getWebViewClient();
    // Only the URL, the main-frame flag and the method vary, and no headers are sent.
    return client.shouldInterceptRequest((WebView) view, new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return method; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    });
  }

  private static String text(InputStream input) throws Exception {
    return new String(input.readAllBytes(), "UTF-8");
  }

  /**
   * Gives the file where seal leaves the staged JSON of the record at index.
   */
  private static File staged(Activity activity, int index) {
    return new File(activity.getNoBackupFilesDir(),
        "rentenex-origin-upgrade-v1/staging/record-" + index + ".json");
  }

  @Test public void firstLaunchMovesTheDataThenOpensTheApp() throws Exception {
    Activity activity = launch();
    // A fresh launch opens the export page first.
    assertEquals(EXPORT, shadowOf((WebView) content(activity)).getLastLoadedUrl());
    View view = seal(activity);
    ok(view, "openImport", "{}");
    assertEquals(IMPORT, shadowOf((WebView) view).getLastLoadedUrl());
    // The import page is served byte for byte from the asset upgrade/import.html.
    assertEquals(text(activity.getAssets().open("upgrade/import.html")),
        text(get(view, IMPORT, true, "GET").getData()));
    assertEquals(LONG, read(view, 0));
    assertEquals("{\"key\":\"k\"}", read(view, 1));
    ok(view, "finish", SUMMARY);
    ok(view, "openApp", "{}");
    View main = content(activity);
    // openApp swaps in a new WebView rather than reusing the import one.
    assertFalse(main == view);
    assertEquals(START, shadowOf((WebView) main).getLastLoadedUrl());

    // Once the upgrade is finished, a new launch goes straight to the app page.
    View relaunched = content(launch());
    assertEquals(START, shadowOf((WebView) relaunched).getLastLoadedUrl());
    assertEquals(text(activity.getAssets().open("web/index.html")),
        text(get(relaunched, START, true, "GET").getData()));
  }

  @Test public void aRelaunchAfterSealResumesAtImportOrShowsTheErrorWithRetry() throws Exception {
    seal(launch());
    Activity resumed = launch();
    // A sealed but unfinished upgrade resumes at the import page.
    assertEquals(IMPORT, shadowOf((WebView) content(resumed)).getLastLoadedUrl());

    File record = staged(resumed, 1);
    File aside = new File(record.getPath() + ".aside");
    // With record 1 missing, the next start fails and shows the error text with a retry Button.
    assertTrue(record.renameTo(aside));
    Activity failed = launch();
    ViewGroup error = (ViewGroup) content(failed);
    assertTrue(((TextView) error.getChildAt(0)).getText().toString().contains("could not start"));
    // The record is restored before the click, so the retry reaches the import page.
    assertTrue(aside.renameTo(record));
    ((Button) error.getChildAt(1)).performClick();
    assertEquals(IMPORT, shadowOf((WebView) content(failed)).getLastLoadedUrl());
  }

  @Test public void theBridgeRefusesWhatBreaksItsRules() throws Exception {
    Activity activity = launch();
    View view = content(activity);
    // An op outside its phase.
    refused(view, "readChunk", "{}");
    refused(view, "openApp", "{}");
    refused(view, "unknown", "{}");

    // After a refused append, appending needs a new startExport.
    ok(view, "startExport", "{}");
    // At 65539 chars this append is longer than the 65537 that seal's first append got through.
    refused(view, "append", chunk("a".repeat(65539)));
    refused(view, "append", chunk("a"));
    ok(view, "startExport", "{}");
    ok(view, "append", chunk("a"));
    ok(view, "endRecord", "{}");

    // A fractional or negative count, or one that differs from the records ended.
    refused(view, "seal", "{\"summary\":{\"localStorage\":0.5,\"databases\":0,\"idbRecords\":0,\"records\":1}}");
    refused(view, "seal", "{\"summary\":{\"localStorage\":-1,\"databases\":0,\"idbRecords\":0,\"records\":1}}");
    refused(view, "seal", "{\"summary\":{\"localStorage\":1,\"databases\":0,\"idbRecords\":0,\"records\":2}}");
    ok(view, "seal", "{\"summary\":{\"localStorage\":1,\"databases\":0,\"idbRecords\":0,\"records\":1}}");
    // Once sealed, the export cannot be restarted.
    refused(view, "startExport", "{}");

    // finish with a count that differs leaves the upgrade incomplete.
    ok(view, "openImport", "{}");
    refused(view, "finish", "{\"summary\":{\"localStorage\":2,\"databases\":0,\"idbRecords\":0,\"records\":1}}");
    // meta reports the current phase, which stays import, so a relaunch resumes there.
    assertEquals("import", call(view, "meta", "{}").getString("phase"));
    assertEquals(IMPORT, shadowOf((WebView) content(launch())).getLastLoadedUrl());
  }

  @Test public void theClientRefusesNavigationAndBlocksAllButThePermittedPage() throws Exception {
    Activity activity = launch();
    WebView view = (WebView) content(activity);
    WebViewClient client = shadowOf(view).getWebViewClient();
    // Returning true keeps the WebView from loading START itself.
    assertTrue(client.shouldOverrideUrlLoading(view, START));
    // In the export phase, a main-frame GET of the export page passes through as null, while a
    // subframe request, a POST or the import page gets 403.
    assertEquals(null, get(view, EXPORT, true, "GET"));
    assertEquals(403, get(view, EXPORT, false, "GET").getStatusCode());
    assertEquals(403, get(view, EXPORT, true, "POST").getStatusCode());
    assertEquals(403, get(view, IMPORT, true, "GET").getStatusCode());

    // When another URL starts loading, the WebView is replaced by a LinearLayout.
    client.onPageStarted(view, START, null);
    assertTrue(content(activity) instanceof LinearLayout);
  }
}
