/*
 * Serves the page's bundled files from the asset folder "www" under the platform asset host, and
 * decides where each navigation goes. Requests to that host are answered from assets with a
 * content type chosen by extension and caching disabled, while other hosts pass through untouched.
 * Asset, blob, data and about navigations stay in the WebView. Private-LAN and site addresses stay
 * there only in screen mode, after the bridge is detached, and everything else is handed to the
 * activity to open outside. Page start and finish callbacks for asset pages re-attach the bridge
 * in screen mode and notify the activity.
 */
package ru.zenviren.judosambo.app;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

// Обслуживание встроенных ассетов и защита свободного просмотра внешнего мира
// Внешние ссылки получают системный механизм открытия, WebView при этом остаётся рабочей страницей.
public class AppClient extends WebViewClient {
  final MainActivity a;
  AppClient(MainActivity a){ this.a = a; }

  /**
   * Lowercases first so "LOGO.PNG" still gives image/png; any extension not listed falls back to
   * application/octet-stream.
   */
  static String mime(String p){
    p = p.toLowerCase();
    if(p.endsWith(".html") || p.endsWith(".htm")) return "text/html";
    if(p.endsWith(".js") || p.endsWith(".mjs")) return "application/javascript";
    if(p.endsWith(".json") || p.endsWith(".webmanifest")) return "application/json";
    if(p.endsWith(".css")) return "text/css";
    if(p.endsWith(".png")) return "image/png";
    if(p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
    if(p.endsWith(".svg")) return "image/svg+xml";
    if(p.endsWith(".webp")) return "image/webp";
    if(p.endsWith(".wav")) return "audio/wav";
    if(p.endsWith(".woff2")) return "font/woff2";
    if(p.endsWith(".txt")) return "text/plain";
    return "application/octet-stream";
  }
  /**
   * A new 404 with an empty body and an empty header map, returned for refused paths and for
   * assets that fail to open.
   */
  static WebResourceResponse notFound(){
    return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found",
      new HashMap<String,String>(), new ByteArrayInputStream(new byte[0]));
  }

  @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
    Uri uri = req.getUrl();
    // Returning null lets the WebView load every other host itself, so only the asset host is
    // served from the package.
    if(uri == null || !"appassets.androidplatform.net".equals(uri.getHost())) return null;
    String p = uri.getPath();
    // An empty or root path becomes "/index.html", which is read from the asset "www/index.html".
    if(p == null || p.length() == 0 || "/".equals(p)) p = "/index.html";
    // Any ".." in the path is refused before it is joined to "www", so a request cannot reach
    // assets outside that folder.
    if(p.contains("..")) return notFound();
    try {
      InputStream in = a.getAssets().open("www" + p);
      String mime = mime(p);
      // Only textual types get a utf-8 encoding; e.g. "/app.mjs" maps to application/javascript
      // and gets utf-8, while "/logo.png" gets a null encoding.
      boolean text = mime.startsWith("text/") || mime.endsWith("javascript") || mime.endsWith("json")
        || mime.endsWith("+xml");
      WebResourceResponse r = new WebResourceResponse(mime, text ? "utf-8" : null, in);
      HashMap<String,String> h = new HashMap<String,String>();
      // no-store is set on every asset response so the WebView does not keep cached copies of
      // package files.
      h.put("Cache-Control", "no-store");
      r.setResponseHeaders(h);
      return r;
    } catch(IOException e) { return notFound(); }
  }

  // Адреса, которые в режиме экрана остаются внутри WebView: сайт приложения по HTTPS
  // и HTTP-адреса локальной сети с явным портом.
  static boolean siteUrl(Uri u){
    return "https".equals(u.getScheme()) && "app-site.example".equals(u.getHost());
  }

  static boolean lanUrl(Uri u){
    String h = u.getHost();
    return "http".equals(u.getScheme()) && h != null && u.getPort() > 0 &&
      h.matches("^(10\\.\\d{1,3}|192\\.168|172\\.(1[6-9]|2\\d|3[01]))\\.\\d{1,3}\\.\\d{1,3}$");
  }

  /**
   * Returning false lets the WebView navigate; returning true means the activity has taken the URL
   * and the current page stays loaded.
   */
  @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
    Uri u = req.getUrl();
    if(u == null) return false;
    String h = u.getHost();
    if("appassets.androidplatform.net".equals(h)) return false;
    String s = u.getScheme();
    if("blob".equals(s) || "data".equals(s) || "about".equals(s)) return false;
    // In screen mode, LAN and site pages load inside the WebView with the bridge detached first;
    // onPageStarted attaches it again only when an asset page starts.
    if(a.screenApp() && (lanUrl(u) || siteUrl(u))) { a.bridgeDetach(); return false; }
    a.openExternal(u);
    return true;
  }

  /**
   * Returning true tells the WebView the lost renderer was handled, so the app process is not
   * terminated; the activity receives the dead view to recover.
   */
  @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail d) {
    a.renderGone(view);
    return true;
  }

  @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
    if(!a.screenApp() || url == null || !url.startsWith("https://appassets.androidplatform.net/")) return;
    a.bridgeAttach();
  }

  @Override public void onPageFinished(WebView view, String url) {
    if(url == null || !url.startsWith("https://appassets.androidplatform.net/")) return;
    a.pageFinished();
  }
}
