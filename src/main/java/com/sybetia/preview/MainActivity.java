/*
 * Hosts a locked-down WebView that runs the bundled page and bridges it to native OBD, cloud and
 * device features. Two JavaScript interfaces are exposed: the cloud object, and an anonymous
 * bridge that forwards page calls to the OBD controller, clipboard, screen brightness, alert tones
 * and exit handling. Native events travel back as JSON arguments to optional window callbacks,
 * always evaluated on the UI thread. The OBD controller and the cloud object refer to each other
 * only through the activity's fields: the controller asks whether the cloud is activated, and
 * every cloud event can disconnect OBD.
 */
package com.sybetia.preview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;

public final class MainActivity extends Activity{
    /**
     * The alert handler runs on the main looper and carries only the delayed second beep, so
     * clearing it cancels a pending beep. exitPromptOpen stops a second exit dialog from stacking
     * on the first.
     */
    private WebView web;private ObdController obd;private MobileCloud cloud;private final Handler alertHandler=new Handler(Looper.getMainLooper());private ToneGenerator alertTone;private boolean exitPromptOpen;
    @Override public void onCreate(Bundle saved){super.onCreate(saved);
        // On API 33 and later, the system back gesture goes through the same onBackPressed logic
        // as older devices.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,this::onBackPressed);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(Color.rgb(16,17,19));getWindow().setNavigationBarColor(Color.rgb(16,17,19));immersive();
        // The WebView may not load network resources or file and content URLs. Each OBD event is
        // pushed into the page. An event whose phase is "locked" first asks the page to require
        // activation. The activation check reads the cloud field at call time, so it reports false
        // until the cloud object exists. After any cloud event in which the cloud is no longer
        // activated, OBD disconnects with false.
        web=new WebView(this);web.setBackgroundColor(Color.rgb(16,17,19));web.getSettings().setJavaScriptEnabled(true);web.getSettings().setDomStorageEnabled(true);web.getSettings().setAllowFileAccess(false);web.getSettings().setAllowContentAccess(false);web.getSettings().setAllowFileAccessFromFileURLs(false);web.getSettings().setAllowUniversalAccessFromFileURLs(false);web.getSettings().setBlockNetworkLoads(true);obd=new ObdController(this,event->runOnUiThread(()->{if("locked".equals(event.optString("phase"))&&web!=null)web.evaluateJavascript("window.requireHikiActivation&&window.requireHikiActivation()",null);if(web!=null)web.evaluateJavascript("window.HikigaugeObdEvent&&window.HikigaugeObdEvent("+event+")",null);}),()->cloud!=null&&cloud.isActivated());cloud=new MobileCloud(this,event->runOnUiThread(()->{if(!cloud.isActivated()&&obd!=null)obd.disconnect(false);if(web!=null)web.evaluateJavascript("window.HikigaugeCloudEvent&&window.HikigaugeCloudEvent("+event+")",null);}));web.addJavascriptInterface(cloud,"NativeCloud");
        web.addJavascriptInterface(new Object(){
            @JavascriptInterface public void requestExit(){runOnUiThread(MainActivity.this::confirmExit);}
            @JavascriptInterface public void scan(String target){runOnUiThread(()->obd.scan(target));}
            @JavascriptInterface public void connect(String address,String pin){runOnUiThread(()->obd.connect(address,pin));}
            @JavascriptInterface public void disconnect(){runOnUiThread(()->obd.disconnect(true));}
            // Unlike most bridge methods, this one and setBleProfile call the controller directly
            // on the WebView's JavaScript bridge thread rather than posting to the UI thread.
            @JavascriptInterface public void setPids(String json){obd.setPids(json);}
            // Null text or text over 16000 characters is dropped without any event back to the
            // page.
            @JavascriptInterface public void copyReadReport(String text){if(text==null||text.length()>16000)return;runOnUiThread(()->{ClipboardManager clipboard=(ClipboardManager)getSystemService(CLIPBOARD_SERVICE);clipboard.setPrimaryClip(ClipData.newPlainText("HIKIGAUGE reading diagnostics",text));});}
            @JavascriptInterface public void setBleProfile(String value){obd.setBleProfile(value);}
            // A negative percent returns control to the system brightness. Otherwise the value is
            // clamped to 0.15 to 1: 5 gives 0.15, 60 gives 0.6, and 150 gives 1.
            @JavascriptInterface public void setBrightness(int percent){runOnUiThread(()->{WindowManager.LayoutParams parameters=getWindow().getAttributes();parameters.screenBrightness=percent<0?WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE:Math.max(0.15f,Math.min(1,percent/100f));getWindow().setAttributes(parameters);});}
            @JavascriptInterface public void readCodes(){runOnUiThread(()->obd.diagnostics(false));}
            // Clearing codes only runs after the user confirms the bilingual warning; Cancel does
            // nothing.
            @JavascriptInterface public void clearCodes(){runOnUiThread(()->new AlertDialog.Builder(MainActivity.this).setTitle("清除故障码 / Clear DTCs").setMessage("请停车、熄火并保持点火开启。清除会重置排放故障码、冻结帧和就绪状态，不能修复故障；永久故障码不能用此操作清除。\nPark, engine OFF, ignition ON. This erases emissions codes, freeze frames and readiness status. It does not repair faults or erase permanent codes.").setPositiveButton("确认清除 / Clear",(dialog,button)->obd.diagnostics(true)).setNegativeButton("取消 / Cancel",null).show());}
            @JavascriptInterface public void openWebsite(){runOnUiThread(()->startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://vendor-portal.example/#updates"))));}
            @JavascriptInterface public void playAlert(){runOnUiThread(MainActivity.this::playAlertSound);}
            @JavascriptInterface public void stopAlert(){runOnUiThread(MainActivity.this::stopAlertSound);}
        },"NativeObd");
        // Only bundled assets may load; any other request gets an empty response.
        web.setWebViewClient(new WebViewClient(){@Override public boolean shouldOverrideUrlLoading(WebView view,WebResourceRequest request){return!request.getUrl().toString().startsWith("file:///android_asset/");}@Override public WebResourceResponse shouldInterceptRequest(WebView view,WebResourceRequest request){String value=request.getUrl().toString();return value.startsWith("file:///android_asset/")?null:new WebResourceResponse("text/plain","UTF-8",new ByteArrayInputStream(new byte[0]));}});
        // JavaScript confirm() is shown as a native dialog. Dismissing it with back or an outside
        // tap cancels the result, so the page's call is always answered.
        web.setWebChromeClient(new WebChromeClient(){@Override public boolean onJsConfirm(WebView view,String url,String message,JsResult result){new AlertDialog.Builder(MainActivity.this).setMessage(message).setPositiveButton("确认 / Confirm",(dialog,button)->result.confirm()).setNegativeButton("取消 / Cancel",(dialog,button)->result.cancel()).setOnCancelListener(dialog->result.cancel()).show();return true;}});
        setContentView(web);web.loadUrl("file:///android_asset/index.html");}
    /**
     * Any earlier alert is stopped first. Then two 160 ms beeps play 240 ms apart at volume 85 on
     * the music stream. The tone generator is created lazily. If creating or starting it throws,
     * it is released and nulled so the next call tries again.
     */
    private void playAlertSound(){stopAlertSound();try{if(alertTone==null)alertTone=new ToneGenerator(AudioManager.STREAM_MUSIC,85);alertTone.startTone(ToneGenerator.TONE_PROP_BEEP,160);alertHandler.postDelayed(()->{ if(alertTone!=null)alertTone.startTone(ToneGenerator.TONE_PROP_BEEP,160);},240);}catch(RuntimeException ignored){if(alertTone!=null){alertTone.release();alertTone=null;}}}
    private void stopAlertSound(){alertHandler.removeCallbacksAndMessages(null);if(alertTone!=null)alertTone.stopTone();}
    private void immersive(){getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);}
    /**
     * Immersive flags are reapplied each time the window regains focus, because the system can
     * reveal the bars while focus is elsewhere.
     */
    @Override public void onWindowFocusChanged(boolean focused){super.onWindowFocusChanged(focused);if(focused)immersive();}
    @Override protected void onPause(){if(web!=null)web.onPause();super.onPause();}
    @Override protected void onResume(){super.onResume();if(web!=null)web.onResume();}
    /**
     * Leaving the foreground silences alerts and tells the OBD controller it is in the background;
     * the WebView is paused separately in onPause.
     */
    @Override protected void onStop(){stopAlertSound();if(obd!=null)obd.background();super.onStop();}
    /**
     * Request code ObdController.PERMISSIONS carries the OBD permission result.
     */
    @Override public void onRequestPermissionsResult(int code,String[] permissions,int[] results){super.onRequestPermissionsResult(code,permissions,results);if(code==ObdController.PERMISSIONS)obd.permissionResult();}
    /**
     * ObdController.ENABLE goes to the OBD enable result and AppUpdater.INSTALL_PERMISSION to the
     * update install permission.
     */
    @Override protected void onActivityResult(int code,int result,Intent data){super.onActivityResult(code,result,data);if(code==ObdController.ENABLE)obd.enableResult();if(code==AppUpdater.INSTALL_PERMISSION&&cloud!=null)cloud.installPermissionResult();}
    /**
     * The flag is cleared only by the dismiss listener, so repeated back presses while the dialog
     * is showing are ignored. Exit stops sound, disconnects OBD with false and finishes; Cancel
     * just dismisses.
     */
    private void confirmExit(){if(exitPromptOpen||isFinishing())return;exitPromptOpen=true;new AlertDialog.Builder(this).setTitle("退出 HIKIGAUGE？ / Exit app?").setMessage("退出会停止读取并断开蓝牙，激活与设置会保留。 / Exiting stops readings and disconnects Bluetooth. Activation and settings are kept.").setNegativeButton("取消 / Cancel",(dialog,button)->{}).setPositiveButton("退出 / Exit",(dialog,button)->{stopAlertSound();if(obd!=null)obd.disconnect(false);finish();}).setOnDismissListener(dialog->exitPromptOpen=false).show();}
    /**
     * WebView history is used first. After that the page may consume back through its handler. The
     * result arrives as a JSON string, so only the literal "true" keeps the app open; a missing
     * handler yields false and leads to the exit prompt.
     */
    @Override public void onBackPressed(){if(web==null){confirmExit();return;}if(web.canGoBack()){web.goBack();return;}web.evaluateJavascript("Boolean(window.handleHikigaugeBack&&window.handleHikigaugeBack())",value->{if(!"true".equals(value))confirmExit();});}
    /**
     * Teardown stops and releases the tone, closes the cloud, destroys the controller, then
     * unregisters both bridges before destroying the WebView. Setting web to null makes later
     * event callbacks skip their page updates.
     */
    @Override protected void onDestroy(){stopAlertSound();if(alertTone!=null){alertTone.release();alertTone=null;}if(cloud!=null)cloud.close();if(obd!=null)obd.destroy();if(web!=null){web.removeJavascriptInterface("NativeObd");web.removeJavascriptInterface("NativeCloud");web.destroy();web=null;}super.onDestroy();}
}
