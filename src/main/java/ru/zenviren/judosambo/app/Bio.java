/*
 * Biometric check for the page through the system BiometricPrompt. auth shows the prompt on the UI
 * thread and returns a request id; the outcome reaches the page through a.js as
 * window.__bioResult(id, "ok" | "cancel" | "error:<code>").
 */
package ru.zenviren.judosambo.app;

import android.content.DialogInterface;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

import org.json.JSONObject;

public class Bio {
  final MainActivity a;
  int seq = 0;
  CancellationSignal cancel;
  Bio(MainActivity a){ this.a = a; }

  // "ready", "none" (нет отпечатков), "nohardware" или "unavailable"
  String status(){
    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return "unavailable";
    switch(a.getSystemService(BiometricManager.class).canAuthenticate()){
      case BiometricManager.BIOMETRIC_SUCCESS: return "ready";
      case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED: return "none";
      case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE: return "nohardware";
      default: return "unavailable";
    }
  }

  void result(int id, String r){ a.js("window.__bioResult&&window.__bioResult(" + id + "," + JSONObject.quote(r) + ")"); }

  // 0, если проверку не начать
  synchronized int auth(final String title, final String reason){
    if(!"ready".equals(status())) return 0;
    final int id = ++seq;
    a.runOnUiThread(new Runnable(){ public void run(){
      try{
        cancel = new CancellationSignal();
        new BiometricPrompt.Builder(a).setTitle(title).setDescription(reason)
          .setNegativeButton("Отмена", a.getMainExecutor(), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface d, int w){ result(id, "cancel"); }})
          .build().authenticate(cancel, a.getMainExecutor(), new BiometricPrompt.AuthenticationCallback(){
            @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r){ result(id, "ok"); }
            @Override public void onAuthenticationError(int code, CharSequence m){ result(id, "error:" + code); }
          });
      }catch(Exception e){ result(id, "error"); }
    }});
    return id;
  }

  void cancelLater(){ a.runOnUiThread(new Runnable(){ public void run(){ if(cancel!=null) cancel.cancel(); }}); }
}
