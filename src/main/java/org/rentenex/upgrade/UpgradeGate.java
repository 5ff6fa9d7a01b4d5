/*
 * Moves a web app's stored data from the page at EXPORT to the page at IMPORT before the main
 * WebView is shown. A separate migration WebView loads the export page, which streams records
 * through the JavaScript bridge into numbered staging files. It then seals them with a summary
 * written atomically to a no-backup directory. The import page reads the records back in chunks
 * and reports matching counts, and a shared-preferences flag then marks completion so later starts
 * go straight to START. Bridge calls and UI-thread tasks share one lock on the gate. Any page
 * error disposes the gate and shows a retry panel.
 */
package org.rentenex.upgrade;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.system.Os;
import android.system.OsConstants;
import android.util.AtomicFile;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PushbackReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

public final class UpgradeGate {
  private static final String PREFS = "rentenex_origin_upgrade_v1";
  private static final String EXPORT = "file:///android_asset/htmlapp/root/index.html";
  private static final String START = "https://appassets.androidplatform.net/assets/web/index.html";
  private static final String IMPORT = "https://appassets.androidplatform.net/assets/upgrade/import.html";
  private static final String BRIDGE = "RentenexUpgrade";
  /**
   * Cap on the total bytes across all record files, 2^31; checked while writing and again when
   * reloading a sealed set.
   */
  private static final long MAX_BYTES = 2147483648L;
  /**
   * Each write step first requires 16 MiB of usable space under the root directory.
   */
  private static final long MIN_FREE = 16777216L;
  /**
   * Upper bound in chars for a readChunk result, plus one for a trailing surrogate; append accepts
   * up to two more chars than this.
   */
  private static final int CHUNK = 65536;
  /**
   * Every summary must hold each of these keys as a whole non-negative number, and finish compares
   * all of them against the sealed summary.
   */
  private static final String[] COUNTS = {"localStorage", "databases", "idbRecords", "records"};
  /**
   * Maps each activity to its live gate; weak keys let a finished activity be collected without a
   * stop call.
   */
  private static final Map<Activity, UpgradeGate> ACTIVE = new WeakHashMap<>();

  private final Activity activity;
  private final WebView mainView;
  private final SharedPreferences preferences;
  private final File root;
  private final File staging;
  private final AtomicFile metadata;
  private WebView migrationView;
  private JSONObject summary;
  private FileOutputStream recordStream;
  private OutputStreamWriter writer;
  private PushbackReader reader;
  /**
   * The one URL allowed to load in the migration view's main frame; it switches from EXPORT to
   * IMPORT only in ImportTask.
   */
  private String permittedPage;
  /**
   * During export this is both the count of closed records and the index of the file being
   * written; after sealing it is the sealed count.
   */
  private int records;
  private long bytes;
  private boolean sealed;
  private boolean captureStarted;
  private boolean captureFailed;
  private boolean complete;
  private boolean disposed;

  /**
   * Reloads a sealed record set if one exists so a restart resumes at import; any unreadable,
   * oversized or inconsistent metadata throws, and start turns that into the error panel.
   */
  private UpgradeGate(Activity activity, WebView mainView) throws Exception {
    this.activity = activity;
    this.mainView = mainView;
    preferences = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
    root = new File(activity.getNoBackupFilesDir(), "rentenex-origin-upgrade-v1");
    staging = new File(root, "staging");
    metadata = new AtomicFile(new File(root, "sealed.json"));
    if (!root.isDirectory() && !root.mkdirs()) throw new IOException();
    // A leftover backup from an interrupted AtomicFile write also counts, since openRead falls
    // back to it.
    if (metadata.getBaseFile().exists() || new File(root, "sealed.json.bak").exists()) {
      byte[] data;
      try (FileInputStream input = metadata.openRead();
           ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[4096];
        for (int count; (count = input.read(buffer)) != -1;) {
          // Same 1 MiB limit that seal applies when writing the metadata.
          if (output.size() + count > 1024 * 1024) throw new IOException();
          output.write(buffer, 0, count);
        }
        data = output.toByteArray();
      }
      summary = new JSONObject(new String(data, StandardCharsets.UTF_8)).getJSONObject("summary");
      validateSummary(summary);
      long expected = integer(summary, "records");
      // records is an int, so a larger sealed count is rejected rather than truncated.
      if (expected > Integer.MAX_VALUE) throw new IOException();
      records = (int) expected;
      for (int index = 0; index < records; index++) {
        File file = recordFile(index);
        // Subtracting from the cap avoids long overflow: with 2,000,000,000 bytes already counted,
        // a 200,000,000-byte file fails because only 147,483,648 remain.
        if (!file.isFile() || file.length() > MAX_BYTES - bytes) throw new IOException();
        bytes += file.length();
      }
      sealed = true;
    }
  }

  /**
   * Any earlier gate for this activity is disposed first, so the retry button can call this again
   * safely.
   */
  public static void start(Activity activity, WebView mainView) {
    stop(activity);
    UpgradeGate gate = null;
    try {
      SharedPreferences preferences = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
      if (preferences.getBoolean("complete", false)) {
        restoreMain(activity, mainView);
        mainView.loadUrl(START);
        return;
      }
      gate = new UpgradeGate(activity, mainView);
      ACTIVE.put(activity, gate);
      gate.showMigration();
    } catch (Exception ignored) {
      if (gate != null) gate.dispose();
      ACTIVE.remove(activity);
      showError(activity, mainView);
    }
  }

  public static void stop(Activity activity) {
    UpgradeGate gate = ACTIVE.remove(activity);
    if (gate != null) gate.dispose();
  }

  private void showMigration() {
    migrationView = new WebView(activity);
    WebSettings settings = migrationView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setDatabaseEnabled(true);
    settings.setAllowFileAccess(true);
    settings.setAllowContentAccess(false);
    settings.setAllowFileAccessFromFileURLs(true);
    settings.setAllowUniversalAccessFromFileURLs(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setSupportMultipleWindows(false);
    settings.setMediaPlaybackRequiresUserGesture(true);
    migrationView.setWebViewClient(new GateClient());
    migrationView.addJavascriptInterface(new Bridge(), BRIDGE);
    activity.setContentView(migrationView);
    // A gate that was already sealed at construction skips export and opens the import page
    // directly.
    permittedPage = sealed ? IMPORT : EXPORT;
    migrationView.loadUrl(permittedPage);
  }

  private File recordFile(int index) {
    return new File(staging, "record-" + index + ".json");
  }

  /**
   * Accepts only Number values that are whole, non-negative and at most 2^53−1; for 3.5 the long
   * is 3 but the double is 3.5, so it throws, and the string "3" fails the instanceof check.
   */
  private static long integer(JSONObject source, String key) throws Exception {
    Object value = source.get(key);
    if (!(value instanceof Number)) throw new IOException();
    Number number = (Number) value;
    long result = number.longValue();
    double floating = number.doubleValue();
    if (result < 0 || Double.isNaN(floating) || Double.isInfinite(floating) ||
        floating > 9007199254740991D || floating != result) throw new IOException();
    return result;
  }

  private static void validateSummary(JSONObject source) throws Exception {
    for (String key : COUNTS) integer(source, key);
  }

  private void require(boolean condition) throws IOException { if (!condition) throw new IOException(); }

  private void diskSpace() throws IOException { require(root.getUsableSpace() >= MIN_FREE); }

  /**
   * Opens and fsyncs the directory itself so newly created or renamed entries in it survive a
   * crash.
   */
  private static void syncDirectory(File directory) throws Exception {
    if (!directory.isDirectory()) throw new IOException();
    FileDescriptor descriptor = Os.open(directory.getAbsolutePath(), OsConstants.O_RDONLY, 0);
    try { Os.fsync(descriptor); } finally { Os.close(descriptor); }
  }

  /**
   * The field is cleared before closing so a close that throws cannot leave a stale reader behind.
   */
  private void closeReader() throws IOException {
    if (reader != null) {
      PushbackReader current = reader;
      reader = null;
      current.close();
    }
  }

  /**
   * Sets captureFailed so append, endRecord and seal refuse until startExport runs again; the
   * partial record file stays on disk until then.
   */
  private void abortCapture() {
    captureFailed = true;
    if (writer != null) {
      try { writer.close(); } catch (Exception ignored) {}
      writer = null;
    }
    if (recordStream != null) {
      try { recordStream.close(); } catch (Exception ignored) {}
      recordStream = null;
    }
  }

  /**
   * Empties staging of record files; any other entry, such as a directory or an unexpected name,
   * makes the call fail instead of being deleted.
   */
  private void startExport() throws Exception {
    require(!sealed && !complete && EXPORT.equals(permittedPage));
    abortCapture();
    closeReader();
    if (staging.exists()) {
      File[] contents = staging.listFiles();
      require(contents != null);
      for (File file : contents) {
        require(file.isFile() && file.getName().matches("record-[0-9]+\\.json"));
        require(file.delete());
      }
    } else {
      require(staging.mkdirs());
    }
    diskSpace();
    records = 0;
    bytes = 0;
    summary = null;
    captureStarted = true;
    captureFailed = false;
  }

  /**
   * The first chunk of each record creates or truncates record-N.json, N being the current count.
   */
  private void append(JSONObject request) throws Exception {
    require(!sealed && !complete && captureStarted && !captureFailed);
    Object value = request.get("chunk");
    require(value instanceof String);
    String chunk = (String) value;
    require(chunk.length() <= CHUNK + 2);
    diskSpace();
    if (writer == null) {
      recordStream = new FileOutputStream(recordFile(records), false);
      writer = new OutputStreamWriter(new CaptureOutput(), StandardCharsets.UTF_8);
    }
    writer.write(chunk);
    // Flushing after every chunk pushes the encoded bytes through CaptureOutput at once, so the
    // size and space checks run per call.
    writer.flush();
  }

  /**
   * Closing the writer drains the encoder, but CaptureOutput ignores close, so recordStream stays
   * open for the fsync; the count rises only after the file is durable.
   */
  private void endRecord() throws Exception {
    require(!sealed && !complete && captureStarted && !captureFailed);
    require(writer != null && records < Integer.MAX_VALUE);
    diskSpace();
    writer.close();
    writer = null;
    recordStream.getFD().sync();
    recordStream.close();
    recordStream = null;
    records++;
  }

  /**
   * The page's summary must report exactly as many records as were closed, and no record may be
   * open.
   */
  private void seal(JSONObject request) throws Exception {
    require(!sealed && !complete && captureStarted && !captureFailed);
    require(writer == null && recordStream == null);
    JSONObject captured = request.getJSONObject("summary");
    validateSummary(captured);
    require(integer(captured, "records") == records);
    byte[] data = new JSONObject().put("summary", captured).toString().getBytes(StandardCharsets.UTF_8);
    require(data.length <= 1024 * 1024);
    diskSpace();
    // Both directories are synced before the metadata is written, so the record files are durable
    // before the file that marks them sealed.
    syncDirectory(staging);
    syncDirectory(root);
    FileOutputStream output = null;
    try {
      output = metadata.startWrite();
      output.write(data);
      output.getFD().sync();
      metadata.finishWrite(output);
    } catch (Throwable failure) {
      // failWrite discards the partial new file and leaves any previous metadata in place.
      if (output != null) metadata.failWrite(output);
      throw failure;
    }
    summary = captured;
    sealed = true;
    // Persists AtomicFile's final rename of sealed.json.
    syncDirectory(root);
  }

  /**
   * Requires a record opened through openRecord; returns up to CHUNK chars, or CHUNK+1 when a
   * surrogate pair straddles the boundary, with eof true on an empty read.
   */
  private JSONObject readChunk() throws Exception {
    require(sealed && !complete && IMPORT.equals(permittedPage) && reader != null);
    char[] buffer = new char[CHUNK];
    int count = reader.read(buffer);
    if (count == -1) return new JSONObject().put("ok", true).put("text", "").put("eof", true);
    StringBuilder chunk = new StringBuilder(count + 1);
    chunk.append(buffer, 0, count);
    // Keep surrogate pairs together across chunk boundaries.
    if (count > 0 && Character.isHighSurrogate(buffer[count - 1])) {
      int next = reader.read();
      if (next != -1) {
        if (Character.isLowSurrogate((char) next)) chunk.append((char) next);
        else reader.unread(next);
      }
    }
    // Peeks one char so the last chunk already reports eof; a file of exactly 65536 chars yields
    // one chunk with eof true.
    int continuation = reader.read();
    if (continuation != -1) reader.unread(continuation);
    return new JSONObject().put("ok", true).put("text", chunk.toString()).put("eof", continuation == -1);
  }

  /**
   * The restored counts must match the sealed summary key by key, and completion is recorded only
   * if the synchronous commit succeeds.
   */
  private void finish(JSONObject request) throws Exception {
    require(sealed && IMPORT.equals(permittedPage));
    JSONObject restored = request.getJSONObject("summary");
    validateSummary(restored);
    for (String key : COUNTS) require(integer(restored, key) == integer(summary, key));
    require(writer == null && recordStream == null);
    closeReader();
    require(preferences.edit().putBoolean("complete", true).commit());
    complete = true;
  }

  /**
   * Synchronized because WebView calls it off the UI thread; only a main-frame load of exactly the
   * permitted page, itself one of the two pages, passes, so every subresource is refused.
   */
  private synchronized boolean allowed(String url, boolean mainFrame) {
    return !disposed && mainFrame && url != null && url.equals(permittedPage) &&
        (EXPORT.equals(url) || IMPORT.equals(url));
  }

  /**
   * An empty 403 response, used for every refused request.
   */
  private static WebResourceResponse blocked() {
    return new WebResourceResponse(
        "text/plain", "UTF-8", 403, "Blocked",
        Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
  }

  /**
   * Marks the gate disposed first so later bridge calls and queued tasks do nothing, then closes
   * any open files and tears down the migration view.
   */
  private synchronized void dispose() {
    disposed = true;
    abortCapture();
    try { closeReader(); } catch (IOException ignored) {}
    if (migrationView != null) {
      migrationView.removeJavascriptInterface(BRIDGE);
      migrationView.stopLoading();
      detach(migrationView);
      migrationView.destroy();
      migrationView = null;
    }
  }

  private static void detach(View view) {
    if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
  }

  /**
   * A view that still has a parent cannot be set as content, so mainView is removed from its old
   * parent first.
   */
  private static void restoreMain(Activity activity, WebView mainView) {
    detach(mainView);
    activity.setContentView(mainView);
  }

  /**
   * The retry button calls start again, which rebuilds the gate from whatever is on disk.
   */
  private static void showError(Activity activity, WebView mainView) {
    LinearLayout panel = new LinearLayout(activity);
    panel.setOrientation(LinearLayout.VERTICAL);
    int padding = (int) (24 * activity.getResources().getDisplayMetrics().density);
    panel.setPadding(padding, padding, padding, padding);
    TextView message = new TextView(activity);
    message.setText("Your data upgrade could not start or continue. Your existing data has not been cleared. Free some device storage if needed, then retry. Do not clear app data or uninstall.");
    panel.addView(message);
    Button retry = new Button(activity);
    retry.setText("Retry upgrade");
    retry.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View ignored) { start(activity, mainView); }
    });
    panel.addView(retry);
    activity.setContentView(panel);
  }

  private final class GateClient extends WebViewClient {
    /**
     * Every navigation is cancelled; pages change only through loadUrl calls made here.
     */
    @Override public boolean shouldOverrideUrlLoading(WebView view, String url) { return true; }
    @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      return true;
    }
    @Override public WebResourceResponse shouldInterceptRequest(
        WebView view, WebResourceRequest request) {
      // Non-GET methods are refused even for the permitted page.
      if (!allowed(request.getUrl().toString(), request.isForMainFrame()) ||
          !"GET".equals(request.getMethod())) return blocked();
      return resource(request.getUrl().toString());
    }
    /**
     * The URL-only variant carries no frame information, so it refuses everything.
     */
    @Override public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return blocked();
    }
    private WebResourceResponse resource(String url) {
      if (EXPORT.equals(url)) return null;
      try {
        return new WebResourceResponse(
            "text/html", "UTF-8", activity.getAssets().open("upgrade/import.html"));
      } catch (IOException ignored) {
        // Request interception runs off the UI thread, so teardown is posted to it.
        activity.runOnUiThread(new ErrorTask());
        return blocked();
      }
    }
    @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
      // Any page start other than the permitted page ends the migration with the error panel.
      if (!allowed(url, true)) {
        view.stopLoading();
        activity.runOnUiThread(new ErrorTask());
      }
    }
    @Override public void onReceivedError(
        WebView view, WebResourceRequest request, WebResourceError error) {
      // Only main-frame failures abort the migration; subresource errors are ignored.
      if (request.isForMainFrame()) activity.runOnUiThread(new ErrorTask());
    }
    @Override public void onReceivedHttpError(
        WebView view, WebResourceRequest request, WebResourceResponse response) {
      if (request.isForMainFrame()) activity.runOnUiThread(new ErrorTask());
    }
  }

  /**
   * Each message is a JSON object with an op field; replies are JSON strings with ok true or a
   * fixed failure reply, and all work runs under the gate's lock.
   */
  public final class Bridge {
    @JavascriptInterface public String call(String message) {
      synchronized (UpgradeGate.this) {
        String operation = "";
        try {
          require(!disposed && message != null && message.length() <= 1024 * 1024);
          JSONObject request = new JSONObject(message);
          operation = request.getString("op");
          JSONObject response = new JSONObject().put("ok", true);
          if ("meta".equals(operation)) {
            // Lets the page find out which step to run after a reload or restart.
            response.put("phase", complete ? "complete" : sealed ? "import" : "export");
            response.put("summary", summary == null ? JSONObject.NULL : summary);
            response.put("records", records);
          } else if ("startExport".equals(operation)) startExport();
          else if ("append".equals(operation)) append(request);
          else if ("endRecord".equals(operation)) endRecord();
          else if ("seal".equals(operation)) seal(request);
          else if ("openImport".equals(operation)) {
            require(sealed && !complete);
            // Page switching must happen on the UI thread; the reply returns before the import
            // page loads.
            activity.runOnUiThread(new ImportTask());
          } else if ("openRecord".equals(operation)) {
            // Any earlier reader is closed, and the index must be below the sealed count, which
            // also keeps the int cast in range.
            require(sealed && !complete && IMPORT.equals(permittedPage));
            long index = integer(request, "index");
            require(index < records);
            closeReader();
            reader = new PushbackReader(new InputStreamReader(
                new FileInputStream(recordFile((int) index)), StandardCharsets.UTF_8), 2);
          } else if ("readChunk".equals(operation)) return readChunk().toString();
          else if ("finish".equals(operation)) finish(request);
          else if ("openApp".equals(operation)) {
            require(complete);
            activity.runOnUiThread(new AppTask());
          } else throw new IOException();
          return response.toString();
        } catch (Exception ignored) {
          // A failed capture step marks the capture failed so a half-written record cannot be
          // sealed; the page must call startExport again.
          if (!sealed && ("append".equals(operation) || "endRecord".equals(operation) ||
              "startExport".equals(operation))) {
            abortCapture();
          }
          return "{\"ok\":false,\"error\":\"Migration operation failed. Retry without clearing app data.\"}";
        }
      }
    }
  }

  /**
   * Counts encoded bytes against MAX_BYTES and checks free space before each write reaches the
   * record file.
   */
  private final class CaptureOutput extends OutputStream {
    @Override public void write(int value) throws IOException {
      write(new byte[] {(byte) value}, 0, 1);
    }
    @Override public void write(byte[] buffer, int offset, int length) throws IOException {
      diskSpace();
      require(length <= MAX_BYTES - bytes);
      recordStream.write(buffer, offset, length);
      bytes += length;
    }
    /**
     * Left empty so closing the writer keeps recordStream open for endRecord's fsync.
     */
    @Override public void close() {}
  }

  private final class ImportTask implements Runnable {
    @Override public void run() {
      synchronized (UpgradeGate.this) {
        // Rechecks state because the task runs later, after the gate may have been disposed or
        // completed.
        if (disposed || !sealed || complete) return;
        // Set before loadUrl so the request and page-start checks accept the import page.
        permittedPage = IMPORT;
        migrationView.getSettings().setAllowFileAccessFromFileURLs(false);
        migrationView.getSettings().setAllowFileAccess(false);
        migrationView.loadUrl(IMPORT);
      }
    }
  }

  private final class AppTask implements Runnable {
    @Override public void run() {
      synchronized (UpgradeGate.this) {
        if (disposed || !complete) return;
        // Disposes and unregisters the gate before handing the screen back to the main WebView.
        dispose();
        ACTIVE.remove(activity);
        try {
          restoreMain(activity, mainView);
          mainView.loadUrl(START);
        } catch (Exception ignored) { showError(activity, mainView); }
      }
    }
  }

  private final class ErrorTask implements Runnable {
    @Override public void run() {
      synchronized (UpgradeGate.this) {
        // The disposed check makes repeated error reports show the panel only once.
        if (disposed) return;
        dispose();
        showError(activity, mainView);
      }
    }
  }
}
