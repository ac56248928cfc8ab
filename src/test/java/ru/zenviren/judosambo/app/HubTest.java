/*
 * Tests the bridge's hub calls against a running hub server whose address comes from HUB_URL.
 * hubOpen streams each line to the page as a __hubLine script, hubPost sends a line that open
 * streams relay, hubClose ends the reader thread named "jt-hub" without a "closed" event, and
 * hubFind reports found hubs through __hubFound. Because threads and sockets are real, await polls
 * the evaluated scripts.
 */
package ru.zenviren.judosambo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Хаб-заглушка из stubs/with-hub, адрес в HUB_URL
@RunWith(RobolectricTestRunner.class)
public class HubTest {
  static final String HUB = System.getenv("HUB_URL");
  MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
  Bridge b = (Bridge)shadowOf(a.web).getJavascriptInterface("Android");

  // Ждёт, пока страница получит скрипт с part, не дольше 20 с
  String await(String part) throws Exception {
    // Polls 400 times at 50 ms, which is 20 s, idling the main looper first so posted scripts run.
    for(int i=0; i<400; i++){
      shadowOf(Looper.getMainLooper()).idle();
      String s = shadowOf(a.web).getLastEvaluatedJavascript();
      if(s!=null && s.contains(part)) return s;
      Thread.sleep(50);
    }
    throw new AssertionError("no " + part + " in " + shadowOf(a.web).getLastEvaluatedJavascript());
  }

  static boolean reading(){
    // True while any live thread is still named "jt-hub".
    for(Thread t : Thread.getAllStackTraces().keySet()) if("jt-hub".equals(t.getName())) return true;
    return false;
  }

  @Test public void streamPostAndClose() throws Exception {
    b.hubOpen("s1", HUB + "/live");
    await("open");
    b.hubPost(HUB + "/live", "{\"mat\":2,\"score\":\"ippon\"}");
    assertEquals("window.__hubLine&&window.__hubLine(\"s1\"," + JSONObject.quote("{\"mat\":2,\"score\":\"ippon\"}") + ")", await("ippon"));
    b.hubClose("s1");
    // В JDK disconnect ждёт блокированного чтения: ещё одна строка будит читающий поток
    b.hubPost(HUB + "/live", "{\"mat\":3}");
    for(int i=0; i<400 && reading(); i++) Thread.sleep(50);
    assertFalse(reading());
    // After the close, no stop handle is left behind.
    assertTrue(b.hubStop.isEmpty());
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(shadowOf(a.web).getLastEvaluatedJavascript().contains("closed"));

    // Поток, закончившийся сам, после hubClose открывается заново под тем же id
    b.hubOpen("s3", HUB.replace(":47816", ":47817") + "/live");
    // From this address the stream is expected to end by itself with a "closed" event.
    await("closed");
    b.hubClose("s3");
    b.hubOpen("s3", HUB + "/live");
    await("\"s3\",\"{\\\"event\\\":\\\"open");
    b.hubClose("s3");
    b.hubPost(HUB + "/live", "{\"mat\":4}");

    b.hubOpen("s2", "http://127.0.0.1:47816/live");
    // Here the "closed" event is expected at once, with no await.
    assertEquals("window.__hubLine&&window.__hubLine(\"s2\",\"{\\\"event\\\":\\\"closed\\\"}\")", shadowOf(a.web).getLastEvaluatedJavascript());
  }

  @Test public void find() throws Exception {
    // The port given is the one in HUB, and the result is expected to list HUB alone.
    b.hubFind("cb", "47816");
    assertEquals("window.__hubFound&&window.__hubFound(\"cb\"," + JSONObject.quote(new JSONArray().put(HUB).toString()) + ")", await("__hubFound"));
  }
}
