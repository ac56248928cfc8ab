/*
 * Exposes native services to page JavaScript: chunked file writing that ends in saving to media,
 * backups, downloads or sharing, plus clipboard, sharing, printing, screen, biometric and
 * device-key calls. A file is written by calling fileBegin, which returns an id, then fileChunk
 * with base64 data, then fileEnd or fileKeep. The three maps keyed by that id are touched only in
 * synchronized methods. Hub calls run on their own threads and answer asynchronously through a.js,
 * calling window.__hubLine for stream lines and window.__hubFound for discovery results. The hubs
 * map and hubStop set are shared between those threads and hubClose.
 */
package ru.zenviren.judosambo.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

// Мост JavaScript -> Android
public class Bridge {
  /**
   * Both default folders have the same name, so plain videos and plain downloads end up in one
   * media folder.
   */
  static final String FILES_DIR = "Judo & Sambo Tournament", VIDEO_DIR = "Judo & Sambo Tournament";
  static final String BACKUP_DIR = "Judo Sambo Tournament backups";
  /**
   * Source of write ids "f1", "f2", …; it is changed only inside synchronized fileBegin.
   */
  int    seq   = 0;
  /**
   * outs, files and mimes always gain and lose an id together: they are filled in fileBegin and
   * emptied in fileEnd or fileKeep.
   */
  final HashMap<String,OutputStream> outs  = new HashMap<String,OutputStream>();
  final HashMap<String,File>         files = new HashMap<String,File>();
  final HashMap<String,String>       mimes = new HashMap<String,String>();
  /**
   * Open stream connections by page id, so hubClose can disconnect one from the JavaScript thread
   * while its reader thread is blocked.
   */
  final ConcurrentHashMap<String,HttpURLConnection> hubs = new ConcurrentHashMap<String,HttpURLConnection>();
  /**
   * Ids the page asked to close; the reader loop checks it, and its finally block removes the id
   * to decide whether to report "closed".
   */
  final Set<String> hubStop = Collections.newSetFromMap(new ConcurrentHashMap<String,Boolean>());

  void hubLine(String id, String line){
    // Both id and line are passed as quoted JavaScript string literals, so a hub line reaches the
    // page as text and is not run as code.
    a.js("window.__hubLine&&window.__hubLine(" + JSONObject.quote(String.valueOf(id)) + "," + JSONObject.quote(line) + ")");
  }

  final MainActivity a;
  Bridge(MainActivity a){ this.a = a; }

  // === Файлы: запись по частям ===
  static String safeName(String n){
    // Replaces path separators, reserved characters and control characters with "-" so the name
    // stays a single file inside shareDir.
    if(n==null) n=""; n=n.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]","-").trim();
    if(n.length()==0) n="file";
    // Over 150 characters, a short extension is kept; e.g. a 200-character name ending ".mp4"
    // becomes its first 146 characters plus ".mp4". An extension longer than 8 characters is
    // simply cut off.
    if(n.length()>150){ int i=n.lastIndexOf('.'); String ext=(i>0&&n.length()-i<=8)?n.substring(i):"";
      n=n.substring(0,150-ext.length())+ext; }
    return n;
  }

  @JavascriptInterface
  public synchronized String fileBegin(String name, String mime){
    try{
      // An existing file with the same sanitized name in shareDir is overwritten; any failure
      // returns "" instead of an id.
      File f = new File(a.shareDir(), safeName(name));
      OutputStream o = new BufferedOutputStream(new FileOutputStream(f), 65536);
      String id = "f"+(++seq);
      outs.put(id, o); files.put(id, f); mimes.put(id, mime);
      return id;
    } catch(Exception e){ return ""; }
  }
  @JavascriptInterface
  public synchronized boolean fileChunk(String id, String b64){
    OutputStream o = outs.get(id);
    if(o==null) return false;
    // Chunks are appended in call order; false means an unknown id or bad base64, and the id stays
    // registered either way.
    try{ o.write(Base64.decode(b64, Base64.DEFAULT)); return true; }
    catch(Exception e){ return false; }
  }
  @JavascriptInterface
  public synchronized String fileEnd(String id, String target){
    // Entries are removed before closing, so an id works only once, even when close fails and
    // "err" is returned.
    OutputStream o = outs.remove(id); File f = files.remove(id); String mime = mimes.remove(id);
    if(o==null||f==null) return "err";
    try{ o.close(); }catch(Exception e){ return "err"; }
    if("video".equals(target) || (target!=null&&target.startsWith("video:"))){
      String sub = VIDEO_DIR;
      if(target.startsWith("video:")){
        // e.g. "video:Final  Day/2" becomes "Final Day-2", so the video goes to "Judo & Sambo
        // Tournament/Final Day-2"; leading dots are stripped so the folder name cannot start with
        // a dot.
        String t = target.substring(6).replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]+","-").replaceAll("\\s+"," ").trim();
        while(t.startsWith(".")) t = t.substring(1).trim();
        if(t.length()>80) t = t.substring(0,80).trim();
        if(t.length()>0) sub = VIDEO_DIR + "/" + t;
      }
      String uri = a.saveToMedia(f, mime, true, sub);
      if(uri!=null) return "saved:"+uri;
    } else if(target!=null && (target.startsWith("backup:")||target.startsWith("download:"))){
      boolean backup = target.startsWith("backup:");
      // The offset skips "backup:" (7) or "download:" (9); an empty result falls back to the
      // default backup or files folder.
      String type = target.substring(backup ? 7 : 9).replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]+","-").replaceAll("\\s+"," ").trim();
      while(type.startsWith(".")) type = type.substring(1).trim();
      if(type.length()>60) type = type.substring(0,60).trim();
      if(type.length()==0) type = backup ? BACKUP_DIR : FILES_DIR;
      String uri = a.saveToMedia(f, mime, false, type);
      // After a successful prefixed backup, pruneBackups runs on that folder with limit 30 and
      // prefix "kody-backup-".
      if(uri!=null){ if(backup) a.pruneBackups(type, 30, "kody-backup-"); return "saved:"+uri; }
    } else if("backup".equals(target)){
      String uri = a.saveToMedia(f, mime, false, BACKUP_DIR);
      if(uri!=null){ a.pruneBackups(BACKUP_DIR, 15); return "saved:"+uri; }
      // Only plain "backup" deletes the temp file and reports "nodir" on failure; every other
      // failed save or unknown target falls through to sharing.
      f.delete();
      return "nodir";
    } else if("download".equals(target)){
      String uri = a.saveToMedia(f, mime, false, FILES_DIR);
      if(uri!=null) return "saved:"+uri;
    }
    a.shareFile(f, mime);   // иначе отдаём файл через системное «Поделиться»
    return "shared";
  }
  @JavascriptInterface
  public synchronized String fileKeep(String id){
    OutputStream o = outs.remove(id); File f = files.remove(id); mimes.remove(id);
    if(o==null||f==null) return "";
    try{ o.close(); }catch(Exception e){ return ""; }
    // Closes the stream and returns only the bare file name in shareDir, which later shareMany or
    // shareManyTo calls pass back; "" on an unknown id or close failure.
    return f.getName();
  }

  @JavascriptInterface
  public void shareMany(String names, String mime, String title){
    // Names arrive separated by newlines; null gives an empty array.
    String[] arr = names==null ? new String[0] : names.split("\n");
    a.shareMany(arr, mime, title);
  }

  // === Системные листы ===
  @JavascriptInterface
  public void shareText(String text){ a.shareText(text); }
  @JavascriptInterface
  public boolean copyText(String text){
    try{
      // Any failure, including a null manager, returns false.
      ClipboardManager cb = (ClipboardManager)a.getSystemService(Context.CLIPBOARD_SERVICE);
      cb.setPrimaryClip(ClipData.newPlainText("text", text));
      return true;
    }catch(Throwable e){ return false; }
  }

  @JavascriptInterface
  public String deviceKey(){
    try{
      String id = Settings.Secure.getString(a.getContentResolver(), Settings.Secure.ANDROID_ID);
      // Слишком короткий или известный общий ANDROID_ID не годится как ключ устройства.
      if(id == null || id.length() < 8 || "9774d56d682e549c".equals(id)) return "";
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      // The "jt-iid:" prefix means the key differs from a plain hash of ANDROID_ID; it is empty
      // whenever the id is unusable or hashing fails.
      byte[] d = md.digest(("jt-iid:" + id).getBytes("UTF-8"));
      StringBuilder s = new StringBuilder();
      // Hex-encodes the first 16 digest bytes into 32 lowercase characters; masking with 15
      // handles negative bytes, e.g. byte 0xA3 gives "a3".
      for(int i=0;i<16;i++){ s.append(Character.forDigit((d[i]>>4)&15,16)); s.append(Character.forDigit(d[i]&15,16)); }
      return s.toString();
    }catch(Throwable e){ return ""; }
  }

  static boolean hubUrlOk(String url){
    return url != null && url.length() < 4000 &&
      url.matches("^http://(10\\.\\d{1,3}|192\\.168|172\\.(1[6-9]|2\\d|3[01]))\\.\\d{1,3}\\.\\d{1,3}:\\d{2,5}/[A-Za-z0-9_,/-]*$");
  }

  // Локальная потоковая связь с хабом: строки NDJSON читаются в фоновом потоке Android
  // и по одной передаются в страницу.
  @JavascriptInterface
  public void hubOpen(final String id, final String url){
    if(id==null) return;
    // A rejected URL is reported straight away as a "closed" event, so the page always learns that
    // the stream ended.
    if(!hubUrlOk(url)){ hubLine(id, "{\"event\":\"closed\"}"); return; }
    // A stop mark left by a hubClose for an ended stream belongs to no reader; the new stream drops it.
    hubStop.remove(id);
    new Thread(new Runnable(){ public void run(){
      HttpURLConnection c=null;
      try{
        c = (HttpURLConnection)new URL(url).openConnection();
        // The 75 s read timeout ends an idle stream with an exception, which still reaches the
        // finally block.
        c.setConnectTimeout(4000); c.setReadTimeout(75000); c.setUseCaches(false);
        c.setRequestProperty("Accept", "application/x-ndjson");
        hubs.put(id,c);
        // Registering before checking hubStop covers a hubClose that came before the connection
        // existed; this return still runs finally, which consumes the stop mark without reporting
        // "closed".
        if(hubStop.contains(id)) return;
        BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
        String l;
        while(!hubStop.contains(id) && (l=r.readLine())!=null)
          if(l.length()>0 && l.length()<70000) hubLine(id,l);
      } catch(Throwable e){} finally {
        hubs.remove(id);
        try{ if(c!=null) c.disconnect(); }catch(Throwable e){}
        // "closed" is sent only for ends the page did not request; a requested stop just removes
        // its mark.
        if(!hubStop.remove(id)) hubLine(id, "{\"event\":\"closed\"}");
      }
    }}, "jt-hub").start();
  }

  @JavascriptInterface
  public void hubClose(final String id){
    if(id==null) return;
    // The stop mark is set before the connection is removed, so the reader loop exits even if it
    // registers later.
    hubStop.add(id);
    final HttpURLConnection c = hubs.remove(id);
    // Disconnecting on a separate thread lets this JavaScript call return without waiting on the
    // network.
    if(c!=null) new Thread(new Runnable(){ public void run(){ try{c.disconnect();}catch(Throwable e){} } }, "jt-hub-close").start();
  }

  @JavascriptInterface
  public void hubPost(final String url, final String body){
    // Bodies over 65536 characters or bad URLs are dropped silently; the page gets no result
    // either way.
    if(!hubUrlOk(url) || body==null || body.length()>65536) return;
    new Thread(new Runnable(){ public void run(){
      HttpURLConnection c=null;
      try{
        byte[] b=body.getBytes("UTF-8");
        c=(HttpURLConnection)new URL(url).openConnection();
        c.setConnectTimeout(4000); c.setReadTimeout(8000); c.setDoOutput(true);
        c.setRequestMethod("POST"); c.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
        // Fixed-length mode uses the UTF-8 byte count, which may exceed the character count
        // checked above.
        c.setFixedLengthStreamingMode(b.length); OutputStream o=c.getOutputStream(); o.write(b); o.close();
        // Reading the response code makes the request complete; the status itself is ignored.
        c.getResponseCode();
      }catch(Throwable e){}
      finally{ try{ if(c!=null) c.disconnect(); }catch(Throwable e){} }
    }}, "jt-hub-post").start();
  }

  // Автопоиск локального хаба: сканируем свои /24 сети и принимаем только
  // ответ /hub/ping, содержащий "hub".
  @JavascriptInterface
  public void hubFind(final String cb, final String portStr){
    if(cb==null) return;
    new Thread(new Runnable(){ public void run(){
      final List<String> found = Collections.synchronizedList(new ArrayList<String>());
      int p=47816; try{p=Integer.parseInt(portStr);}catch(Throwable e){}
      // An unparsable or out-of-range port falls back to 47816.
      final int port=p>=1&&p<=65535?p:47816;
      try{
        Set<String> own=new HashSet<String>();
        LinkedHashSet<String> nets=new LinkedHashSet<String>();
        Enumeration<NetworkInterface> ifs=NetworkInterface.getNetworkInterfaces();
        while(ifs!=null&&ifs.hasMoreElements()){
          NetworkInterface ni=ifs.nextElement();
          try{ if(!ni.isUp()||ni.isLoopback()) continue; }catch(Throwable e){ continue; }
          Enumeration<InetAddress> ads=ni.getInetAddresses();
          while(ads.hasMoreElements()){
            InetAddress ad=ads.nextElement();
            if(ad instanceof Inet4Address&&ad.isSiteLocalAddress()){
              String ip=ad.getHostAddress(); own.add(ip);
              nets.add(ip.substring(0,ip.lastIndexOf('.')+1));
            }
          }
        }
        ExecutorService pool=Executors.newFixedThreadPool(48);
        int net=0;
        for(final String pre:nets){
          if(net++==3) break; // не больше трёх подсетей
          for(int host=1;host<255;host++){
            final String addr=pre+host;
            if(own.contains(addr)) continue;
            pool.execute(new Runnable(){ public void run(){
              HttpURLConnection c=null;
              try{
                String base="http://"+addr+":"+port;
                c=(HttpURLConnection)new URL(base+"/hub/ping").openConnection();
                // Each probe waits at most 0.6 s to connect and 0.9 s to read, and 48 threads run
                // probes in parallel.
                c.setConnectTimeout(600); c.setReadTimeout(900); c.setUseCaches(false);
                if(c.getResponseCode()!=200) return;
                // A single read of up to 256 bytes must contain the quoted word "hub"; a longer or
                // split reply may not match.
                InputStream in=c.getInputStream(); byte[] buf=new byte[256]; int n=in.read(buf); in.close();
                if(n>0 && new String(buf,0,n,"UTF-8").contains("\"hub\"") && hubUrlOk(base+"/"))
                  found.add(base);
              }catch(Throwable e){} finally{ try{ if(c!=null) c.disconnect(); }catch(Throwable e){} }
            }});
          }
        }
        // Waits at most 12 s; probes still running after that are not included in the reply.
        pool.shutdown(); pool.awaitTermination(12, TimeUnit.SECONDS);
      }catch(Throwable e){}
      JSONArray out=new JSONArray();
      // Sorts addresses as strings and reports at most 8, as a JSON array string passed to
      // window.__hubFound together with cb.
      synchronized(found){ Collections.sort(found); for(int i=0;i<found.size()&&i<8;i++) out.put(found.get(i)); }
      a.js("window.__hubFound&&window.__hubFound("+JSONObject.quote(cb)+","+JSONObject.quote(out.toString())+")");
    }}, "jt-hub-find").start();
  }
  @JavascriptInterface
  public void shareTextTo(String text, String to){ a.shareTextTo(text, to); }

  // Имена файлов приходят списком через перевод строки
  @JavascriptInterface
  public void shareManyTo(String imgNames, String vidNames, String imgMime, String to){
    // Videos arrive as newline-separated names, while image names are passed on as one unsplit
    // string.
    String[] vids = vidNames==null ? new String[0] : vidNames.split("\n");
    a.shareManyTo(imgNames, vids, imgMime, to);
  }

  @JavascriptInterface
  public void printPage(String file){ a.printPage(file); }

  @JavascriptInterface
  public void printHtml(String html, String file){ a.printHtml(html, file); }

  @JavascriptInterface
  public void keepScreen(boolean on){ a.keepScreen(on); }

  @JavascriptInterface
  public void openUrl(String s){ a.openUrl(s); }

  @JavascriptInterface
  public boolean canSaveMedia(){ return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q; }
  @JavascriptInterface
  public int sdk(){ return Build.VERSION.SDK_INT; }

  @JavascriptInterface
  public String bioStatus(){ return a.bio.status(); }

  @JavascriptInterface
  public int bioAuth(String title, String reason){ return a.bio.auth(title, reason); }

  @JavascriptInterface
  public void bioCancel(){ a.bio.cancelLater(); }
}
