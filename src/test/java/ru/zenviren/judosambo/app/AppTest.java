/*
 * Robolectric tests that drive MainActivity through its WebViewClient and the "Android" bridge,
 * then check the loaded URLs, started intents, MediaStore rows, window flags and evaluated
 * scripts. Helpers build requests, fetch the client and bridge from the shadow WebView, and run a
 * whole file write through fileBegin, fileChunk and fileEnd. Started activities are read from a
 * queue, and each read takes the next intent off it, so checks follow the order of the calls.
 */
package ru.zenviren.judosambo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  /**
   * JUnit creates a new instance for each test, so every test starts with a fresh activity;
   * navigation reassigns it to check screen mode.
   */
  MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

  /**
   * A main-frame GET with a gesture, where only the URL varies.
   */
  static WebResourceRequest req(final String url){ return new WebResourceRequest(){
    public Uri getUrl(){ return Uri.parse(url); }
    public boolean isForMainFrame(){ return true; }
    public boolean isRedirect(){ return false; }
    public boolean hasGesture(){ return true; }
    public String getMethod(){ return "GET"; }
    public Map<String,String> getRequestHeaders(){ return null; }
  }; }
  WebViewClient client(){ return shadowOf(a.web).getWebViewClient(); }
  Bridge bridge(){ return (Bridge)shadowOf(a.web).getJavascriptInterface("Android"); }
  String js(){ return shadowOf(a.web).getLastEvaluatedJavascript(); }
  Intent started(){ return shadowOf(a).getNextStartedActivity(); }
  /**
   * send wraps the shared intent in a chooser, so the real intent is the chooser's EXTRA_INTENT.
   */
  Intent shared(){ return started().getParcelableExtra(Intent.EXTRA_INTENT); }
  /**
   * The MIME type follows the extension; the return value is fileEnd's result, such as
   * "saved:content:…" or "shared".
   */
  String write(String name, String target){
    String id = bridge().fileBegin(name, name.endsWith(".mp4") ? "video/mp4" : "application/json");
    assertTrue(bridge().fileChunk(id, "e30="));   // "{}"
    return bridge().fileEnd(id, target);
  }
  int count(Uri base, String path, String name){
    // A LIKE pattern of "%" counts every row in the folder.
    Cursor c = a.getContentResolver().query(base, null, MediaStore.MediaColumns.RELATIVE_PATH + "=? AND "
      + MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ?", new String[]{ path, name }, null);
    int n = c.getCount(); c.close(); return n;
  }

  /**
   * The page stays hidden until onPageFinished, and a request for the host root is answered with
   * the index page.
   */
  @Test public void start() throws Exception {
    assertEquals("https://appassets.androidplatform.net/index.html", shadowOf(a.web).getLastLoadedUrl());
    assertNotNull(bridge());
    assertEquals(View.INVISIBLE, a.web.getVisibility());
    WebResourceResponse r = client().shouldInterceptRequest(a.web, req("https://appassets.androidplatform.net/"));
    assertTrue(new String(r.getData().readAllBytes(), "UTF-8").contains("Judo &amp; Sambo Tournament"));
    client().onPageFinished(a.web, "https://appassets.androidplatform.net/index.html");
    assertEquals(View.VISIBLE, a.web.getVisibility());
  }

  @Test public void assets(){
    WebResourceResponse r = client().shouldInterceptRequest(a.web, req("https://appassets.androidplatform.net/index.html"));
    assertEquals("text/html", r.getMimeType());
    assertEquals("utf-8", r.getEncoding());
    assertEquals("no-store", r.getResponseHeaders().get("Cache-Control"));
    // A path that climbs out of the asset root gets 404, while a foreign host gets null so the
    // WebView loads it itself.
    assertEquals(404, client().shouldInterceptRequest(a.web, req("https://appassets.androidplatform.net/a/../../x")).getStatusCode());
    assertEquals(404, client().shouldInterceptRequest(a.web, req("https://appassets.androidplatform.net/none.js")).getStatusCode());
    assertNull(client().shouldInterceptRequest(a.web, req("https://example.org/index.html")));
  }

  @Test public void navigation(){
    // Asset and data URLs stay in the WebView; other addresses are opened externally,
    // local-network ones included.
    assertFalse(client().shouldOverrideUrlLoading(a.web, req("https://appassets.androidplatform.net/b.html")));
    assertFalse(client().shouldOverrideUrlLoading(a.web, req("data:text/plain,x")));
    assertTrue(client().shouldOverrideUrlLoading(a.web, req("https://example.org/")));
    assertEquals(Uri.parse("https://example.org/"), started().getData());
    assertTrue(client().shouldOverrideUrlLoading(a.web, req("http://192.168.1.5:8080/")));
    assertEquals(Intent.ACTION_VIEW, started().getAction());
    assertNotNull(bridge());

    // Through the ".Screen" alias, a local-network address loads in the WebView, and the bridge
    // appears only after onPageStarted on the asset page.
    a = Robolectric.buildActivity(MainActivity.class,
      new Intent().setComponent(new ComponentName("ru.zenviren.judosambo.app", "ru.zenviren.judosambo.app.Screen"))).setup().get();
    assertFalse(client().shouldOverrideUrlLoading(a.web, req("http://192.168.1.5:8080/")));
    assertNull(started());
    assertNull(bridge());
    client().onPageStarted(a.web, "https://appassets.androidplatform.net/index.html", null);
    assertNotNull(bridge());
  }

  @Test public void renderLoss(){
    WebView dead = a.web;
    // Renderer loss is reported as handled; the page is then reloaded in a new WebView with the
    // bridge attached and the old one destroyed.
    assertTrue(client().onRenderProcessGone(dead, null));
    assertNotSame(dead, a.web);
    assertTrue(shadowOf(dead).wasDestroyCalled());
    assertEquals("https://appassets.androidplatform.net/index.html", shadowOf(a.web).getLastLoadedUrl());
    assertNotNull(bridge());
  }

  @Test public void fileTargets() throws Exception {
    // The folder check expects "Final  Day/2" to become "Final Day-2": the double space collapsed
    // and the slash replaced.
    assertTrue(write("clip.mp4", "video:Final  Day/2").startsWith("saved:content:"));
    assertEquals(1, count(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/Judo & Sambo Tournament/Final Day-2/", "%"));
    assertFalse(new java.io.File(a.shareDir(), "clip.mp4").exists());

    // Sixteen backups to the default folder leave fifteen, with the first one, b0.json, pruned.
    for(int i=0; i<16; i++) assertTrue(write("b" + i + ".json", "backup").startsWith("saved:content:"));
    assertEquals(15, count(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "Download/Judo Sambo Tournament backups/", "%"));
    assertEquals(0, count(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "Download/Judo Sambo Tournament backups/", "b0.json"));

    write("notes.json", "backup:Club");
    // Thirty-two files are written and thirty-one remain, notes.json among them, so pruning only
    // counts names that start with kody-backup-.
    for(int i=0; i<31; i++) write("kody-backup-" + i + ".json", "backup:Club");
    assertEquals(31, count(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "Download/Club/", "%"));
    assertEquals(1, count(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "Download/Club/", "notes.json"));

    assertTrue(write("list.json", "download").startsWith("saved:"));
    assertEquals(1, count(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "Download/Judo & Sambo Tournament/", "%"));

    // Any other target shares the file, and reading the URI through ShareProvider returns the
    // written bytes.
    assertEquals("shared", write("x.json", "elsewhere"));
    Intent i = shared();
    assertEquals(Uri.parse("content://ru.zenviren.judosambo.app.share/x.json"), i.getParcelableExtra(Intent.EXTRA_STREAM));
    assertEquals("{}", new String(a.getContentResolver().openInputStream(i.getParcelableExtra(Intent.EXTRA_STREAM)).readAllBytes(), "UTF-8"));

    String id = bridge().fileBegin("y", "text/plain");
    // A chunk that doesn't decode fails, and an unknown id fails in both fileChunk and fileEnd.
    assertFalse(bridge().fileChunk(id, "A"));
    assertFalse(bridge().fileChunk("f999", "e30="));
    assertEquals("err", bridge().fileEnd("f999", "download"));
  }

  @Test public void keepAndShareMany(){
    String id = bridge().fileBegin("p 1.png", "image/png"), id2 = bridge().fileBegin("v.mp4", "video/mp4");
    bridge().fileChunk(id, "AAAA");
    // fileKeep returns the name even with no chunks written; a second call on the same id gives
    // "", as the id is spent.
    assertEquals("p 1.png", bridge().fileKeep(id));
    assertEquals("v.mp4", bridge().fileKeep(id2));
    assertEquals("", bridge().fileKeep(id));

    bridge().shareMany("p 1.png\nv.mp4", "*/*", "Send");
    ArrayList<Uri> l = shared().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    assertEquals(Uri.parse("content://ru.zenviren.judosambo.app.share/p%201.png"), l.get(0));
    assertEquals(2, l.size());

    bridge().shareManyTo("p 1.png", "v.mp4", "image/png", "org.example.chat");
    Intent i = started();
    assertEquals("org.example.chat", i.getPackage());
    assertEquals("*/*", i.getType());
    assertEquals(2, i.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
  }

  @Test public void shareAndCopyText(){
    bridge().shareText("Итоги");
    assertEquals("Итоги", shared().getStringExtra(Intent.EXTRA_TEXT));
    bridge().shareTextTo("Итоги", "org.example.chat");
    assertEquals("org.example.chat", started().getPackage());
    assertTrue(bridge().copyText("Сетка"));
    assertEquals("Сетка", ((ClipboardManager)a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
  }

  @Test public void deviceKey(){
    // The key is 32 hex digits and stays the same across calls; for the second ANDROID_ID value
    // the test expects an empty key.
    Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
    String k = bridge().deviceKey();
    assertTrue(k.matches("[0-9a-f]{32}"));
    assertEquals(k, bridge().deviceKey());
    Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    assertEquals("", bridge().deviceKey());
  }

  @Test public void screenAndLinks(){
    bridge().keepScreen(true);
    assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    bridge().keepScreen(false);
    assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    bridge().openUrl("https://example.org/rules");
    assertEquals(Uri.parse("https://example.org/rules"), started().getData());
  }

  @Test public void biometrics(){
    ShadowBiometricManager m = Shadow.extract(a.getSystemService(BiometricManager.class));
    m.setCanAuthenticate(false);
    assertNotEquals("ready", bridge().bioStatus());
    // When biometrics are not ready, bioAuth returns 0 and shows no prompt.
    assertEquals(0, bridge().bioAuth("Вход", "Судья"));
    m.setCanAuthenticate(true);
    assertEquals("ready", bridge().bioStatus());
    int id = bridge().bioAuth("Вход", "Судья");
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    // Idling the main looper runs the posted prompt work and the result script.
    shadowOf(a.getMainLooper()).idle();
    assertEquals("window.__bioResult&&window.__bioResult(" + id + ",\"ok\")", js());
    id = bridge().bioAuth("Вход", "Судья");
    // Cancellation comes back through onAuthenticationError, so the page gets "error:" followed by
    // the code.
    bridge().bioCancel();
    shadowOf(a.getMainLooper()).idle();
    assertEquals("window.__bioResult&&window.__bioResult(" + id + ",\"error:5\")", js());
  }
}
