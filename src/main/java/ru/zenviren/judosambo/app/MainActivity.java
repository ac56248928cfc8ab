/*
 * The start: one WebView with the bundled page and the bridge under the name "Android", plus the
 * native work that AppClient and Bridge hand over: opening links, printing, keeping the screen on,
 * saving to media, pruning backups and sharing files of shareDir through ShareProvider. Started
 * through the launcher alias ".Screen", it runs in screen mode.
 */
package ru.zenviren.judosambo.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Keeps one WebView at a time in web, while bridge and bio stay for the whole activity, so a
 * WebView rebuilt after a renderer loss gets the same Bridge and Bio.
 */
public class MainActivity extends Activity {
  /**
   * Printed HTML uses the same host as its base URL, so both reach assets through AppClient.
   */
  static final String START = "https://appassets.androidplatform.net/index.html";
  WebView web;
  Bridge bridge;
  Bio bio;

  @Override protected void onCreate(Bundle b){
    super.onCreate(b);
    // Bridge and Bio must exist before newWeb, because newWeb attaches bridge to the fresh
    // WebView.
    bridge = new Bridge(this); bio = new Bio(this);
    newWeb();
  }

  // WebView со стартовой страницей; скрыт, пока она не загрузится
  void newWeb(){
    // Each call builds a new WebView and makes it the content view, which drops the previous one
    // from the window.
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true); web.getSettings().setDomStorageEnabled(true);
    web.setWebViewClient(new AppClient(this));
    web.setVisibility(View.INVISIBLE);
    setContentView(web);
    // A JavaScript interface takes effect from the next page load, so it is attached before
    // loadUrl for the first page to see "Android".
    bridgeAttach();
    web.loadUrl(START);
  }

  /**
   * True only when started through the launcher alias, whose class name ends in ".Screen".
   */
  boolean screenApp(){ return getComponentName().getClassName().endsWith(".Screen"); }
  void bridgeAttach(){ web.addJavascriptInterface(bridge, "Android"); }
  /**
   * Like adding, removal applies from the next page load in the WebView.
   */
  void bridgeDetach(){ web.removeJavascriptInterface("Android"); }
  void pageFinished(){ web.setVisibility(View.VISIBLE); }
  // Упавший рендерер: страница заново в новом WebView
  void renderGone(WebView v){ if(v==web) newWeb(); v.destroy(); }

  /**
   * evaluateJavascript must run on the UI thread, so scripts from Bridge or Bio callbacks are
   * posted there; they go to whatever web is current when the post runs.
   */
  void js(final String s){ runOnUiThread(new Runnable(){ public void run(){ web.evaluateJavascript(s, null); }}); }

  void openExternal(Uri u){
    // A link with no app to handle it is dropped without a result.
    try{ startActivity(new Intent(Intent.ACTION_VIEW, u)); }catch(ActivityNotFoundException e){}
  }
  void openUrl(String s){ if(s!=null) openExternal(Uri.parse(s)); }

  /**
   * Bridge calls arrive off the UI thread, and window flags are changed only on it.
   */
  void keepScreen(final boolean on){ runOnUiThread(new Runnable(){ public void run(){
    if(on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }}); }

  void printPage(final String file){ runOnUiThread(new Runnable(){ public void run(){ print(web, file); }}); }
  // HTML печатается из невидимого WebView, когда он загрузит его с ассетами
  void printHtml(final String html, final String file){ runOnUiThread(new Runnable(){ public void run(){
    // This WebView is never added to the layout; it lives only to be printed.
    WebView v = new WebView(MainActivity.this);
    v.setWebViewClient(new AppClient(MainActivity.this){
      // The subclass keeps AppClient's request handling, so assets under the base URL still load
      // before printing.
      @Override public void onPageFinished(WebView w, String url){ print(w, file); }
    });
    v.loadDataWithBaseURL("https://appassets.androidplatform.net/", html, "text/html", "utf-8", null);
  }}); }
  void print(WebView v, String file){
    ((PrintManager)getSystemService(PRINT_SERVICE)).print(file, v.createPrintDocumentAdapter(file), null);
  }

  File shareDir(){ return shareDir(this); }
  /**
   * mkdirs runs on every call, so callers get an existing cache/share folder; ShareProvider
   * resolves names against the same folder.
   */
  static File shareDir(Context c){ File d = new File(c.getCacheDir(), "share"); d.mkdirs(); return d; }

  // Видео в Movies/<sub>/, прочее в Download/<sub>/; временный файл удаляется после копирования
  String saveToMedia(File f, String mime, boolean video, String sub){
    // RELATIVE_PATH and the Downloads collection need API 29, so older devices get null.
    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null;
    ContentResolver cr = getContentResolver(); Uri u = null;
    try{
      ContentValues v = new ContentValues();
      v.put(MediaStore.MediaColumns.DISPLAY_NAME, f.getName());
      v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
      // For example, video=true and sub "Club" gives "Movies/Club/"; video=false gives
      // "Download/Club/".
      v.put(MediaStore.MediaColumns.RELATIVE_PATH, (video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_DOWNLOADS) + "/" + sub + "/");
      u = cr.insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
      OutputStream o = cr.openOutputStream(u);
      try{ Files.copy(f.toPath(), o); } finally{ o.close(); }
      // The temporary file is removed only after a full copy; on failure it stays.
      f.delete();
      return u.toString();
    }catch(Exception e){
      // A half-written media entry is removed so a failed copy leaves nothing behind in the shared
      // folder.
      try{ if(u!=null) cr.delete(u, null, null); }catch(Exception x){}
      return null;
    }
  }

  /**
   * An empty prefix makes the LIKE pattern "%", which matches every name in the folder.
   */
  void pruneBackups(String folder, int keep){ pruneBackups(folder, keep, ""); }
  // В Download/<folder>/ остаются keep новейших файлов приложения с именем на prefix
  void pruneBackups(String folder, int keep, String prefix){
    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
    Uri base = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
    try{
      Cursor c = getContentResolver().query(base, new String[]{ MediaStore.MediaColumns._ID },
        MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ?",
        new String[]{ Environment.DIRECTORY_DOWNLOADS + "/" + folder + "/", prefix + "%" },
        MediaStore.MediaColumns.DATE_ADDED + " DESC, " + MediaStore.MediaColumns._ID + " DESC");
      // The first keep rows are skipped and the rest deleted: with keep 15 and 16 files, only the
      // oldest goes.
      for(int n=0; c.moveToNext(); n++)
        if(n>=keep) getContentResolver().delete(ContentUris.withAppendedId(base, c.getLong(0)), null, null);
      c.close();
    }catch(Exception e){}
  }

  // === Отправка через системное «Поделиться» ===
  static ArrayList<Uri> uris(String[] names){
    ArrayList<Uri> l = new ArrayList<Uri>();
    // Empty names are skipped, so a trailing newline in a list adds no URI; names are encoded, for
    // example "p 1.png" becomes "p%201.png".
    for(String n : names) if(n.length()>0) l.add(Uri.parse("content://ru.zenviren.judosambo.app.share/" + Uri.encode(n)));
    return l;
  }
  void shareFile(File f, String mime){
    send(new Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uris(new String[]{ f.getName() }).get(0)), null, null);
  }
  void shareMany(String[] names, String mime, String title){
    send(new Intent(Intent.ACTION_SEND_MULTIPLE).setType(mime).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris(names)), title, null);
  }
  void shareText(String text){ shareTextTo(text, null); }
  void shareTextTo(String text, String to){
    send(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null, to);
  }
  void shareManyTo(String imgNames, String[] vids, String imgMime, String to){
    ArrayList<Uri> l = uris(imgNames==null ? new String[0] : imgNames.split("\n")), v = uris(vids);
    String type = v.isEmpty() ? imgMime : l.isEmpty() ? "video/*" : "*/*";
    l.addAll(v);
    send(new Intent(Intent.ACTION_SEND_MULTIPLE).setType(type).putParcelableArrayListExtra(Intent.EXTRA_STREAM, l), null, to);
  }
  // Сразу в приложение to, если оно есть, иначе через выбор приложения
  void send(Intent i, String title, String to){
    // The receiving app needs this grant to read the content URIs.
    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // The copy with a package set is tried first; if no activity matches, the unmodified intent
    // goes to the chooser.
    if(to!=null && to.length()>0) try{ startActivity(new Intent(i).setPackage(to)); return; }catch(ActivityNotFoundException e){}
    startActivity(Intent.createChooser(i, title));
  }
}
