/*
 * Backs the page's activation, license and profile sync features against a fixed HTTPS origin, and
 * fronts an app updater. Page calls arrive through JavaScript interface methods. Network work is
 * queued on one background thread, and results go back as typed JSON events through the shared
 * listener. Activation state, the cached license and activation details, and two random
 * per-install secrets live in private shared preferences. An HTTP 401 on any authenticated request
 * clears the active flag.
 */
package com.sybetia.preview;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class MobileCloud{
    private static final String ORIGIN="https://vendor-portal.example";
    /**
     * A single-thread executor runs requests one at a time, in the order they are submitted.
     */
    private final Activity activity;private final ObdController.Listener listener;private final AppUpdater updater;private final SharedPreferences preferences;private final ExecutorService worker=Executors.newSingleThreadExecutor();
    /**
     * The updater gets the same listener, so update events reach the page by the same path as
     * cloud events.
     */
    MobileCloud(Activity owner,ObdController.Listener eventListener){activity=owner;listener=eventListener;updater=new AppUpdater(owner,eventListener);preferences=owner.getSharedPreferences("mobile-cloud",Activity.MODE_PRIVATE);}
    // Random 32-byte hex secret, created once per name and kept in preferences.
    private String secret(String name){String value=preferences.getString(name,null);if(value!=null)return value;byte[] bytes=new byte[32];new SecureRandom().nextBytes(bytes);StringBuilder builder=new StringBuilder();for(byte item:bytes)builder.append(String.format(Locale.ROOT,"%02x",item&0xff));value=builder.toString();preferences.edit().putString(name,value).commit();return value;}
    /**
     * Each event gets its type and the current active flag added to it. The event is delivered on
     * the calling thread, which is the worker for network results.
     */
    private void emit(String type,JSONObject data){try{data.put("type",type);data.put("active",preferences.getBoolean("active",false));listener.event(data);}catch(JSONException ignored){}}
    private JSONObject request(String path,String method,JSONObject body,boolean authenticated)throws Exception{
        ApiClient client=new ApiClient(ORIGIN+path);
        // Only authenticated calls send the credential secret as a bearer token. A 401 on such a
        // call marks the install inactive before the error is rethrown.
        try{return client.send(method,body,authenticated?secret("credential"):null);}catch(ApiException error){if(authenticated&&error.status==401)preferences.edit().putBoolean("active",false).commit();throw error;}
    }
    /**
     * Only the nested activation object is cached; payloads without one leave the cache unchanged.
     */
    private void cacheActivation(JSONObject payload){JSONObject activation=payload.optJSONObject("activation");if(activation!=null)preferences.edit().putString("activation",activation.toString()).commit();}
    /**
     * Returns synchronously to the page. A missing activation cache reads as an empty object.
     */
    @JavascriptInterface public String status(){JSONObject data=new JSONObject();try{data.put("active",preferences.getBoolean("active",false));data.put("license",preferences.getString("license",""));data.put("activation",new JSONObject(preferences.getString("activation","{}")));}catch(JSONException ignored){}return data.toString();}
    public boolean isActivated(){return preferences.getBoolean("active",false);}
    /**
     * Runs only when already active. A 401 reports that activation is gone. Other HTTP errors and
     * network failures report offline, so the page shows cached details.
     */
    @JavascriptInterface public void verifyActivation(){if(!isActivated())return;worker.execute(()->{try{JSONObject profile=request("/api/profile","GET",null,true);cacheActivation(profile);emit("licenseDetails",profile);}catch(ApiException error){if(error.status==401)emit("cloudError",message("激活已停用或设备已解绑 / Activation disabled or device unbound"));else emit("licenseOffline",message("暂时无法刷新，显示本机缓存 / Refresh unavailable. Showing cached details"));}catch(Exception error){emit("licenseOffline",message("当前离线，显示本机缓存 / Offline. Showing cached details"));}});}
    /**
     * The code must be HG- followed by eight dash-separated groups of four hex digits, in any
     * case. The device and credential secrets are sent without a bearer header. If the response
     * lacks a license, getString throws, and the attempt is reported as a cloud error without
     * setting active.
     */
    @JavascriptInterface public void activate(String code){if(code==null||!code.matches("(?i)HG-(?:[0-9A-F]{4}-){7}[0-9A-F]{4}")){emit("cloudError",message("请输入 HG- 开头的完整激活码，记录编号不是激活码 / Enter the full HG- activation code, not the record ID"));return;}worker.execute(()->{try{JSONObject response=request("/api/activate","POST",new JSONObject().put("code",code).put("device",secret("device")).put("credential",secret("credential")),false);preferences.edit().putBoolean("active",true).putString("license",response.getString("license")).commit();cacheActivation(response);emit("activated",response);}catch(Exception error){emit("cloudError",message(error.getMessage()));}});}
    /**
     * Copies the credential secret itself, and only while active.
     */
    @JavascriptInterface public void copySyncKey(){if(!preferences.getBoolean("active",false))return;activity.runOnUiThread(()->{ClipboardManager manager=(ClipboardManager)activity.getSystemService(Activity.CLIPBOARD_SERVICE);manager.setPrimaryClip(ClipData.newPlainText("HIKIGAUGE Mobile private sync key",secret("credential")));emit("keyCopied",message("同步密钥已复制，请勿发给他人 / Private sync key copied"));});}
    /**
     * Payloads over 60000 characters are dropped silently. Invalid JSON throws inside the worker
     * and becomes a cloud error event.
     */
    @JavascriptInterface public void saveProfile(String json){if(json==null||json.length()>60000)return;worker.execute(()->{try{emit("profileSaved",request("/api/profile","PUT",new JSONObject(json),true));}catch(Exception error){emit("cloudError",message(error.getMessage()));}});}
    @JavascriptInterface public void loadProfile(){worker.execute(()->{try{emit("profileLoaded",request("/api/profile","GET",null,true));}catch(Exception error){emit("cloudError",message(error.getMessage()));}});}
    @JavascriptInterface public void checkUpdate(){updater.check();}
    @JavascriptInterface public void downloadUpdate(){updater.download();}
    @JavascriptInterface public void cancelUpdate(){updater.cancel();}
    @JavascriptInterface public void installUpdate(){updater.install();}
    @JavascriptInterface public String updateState(){return updater.snapshot();}
    public void installPermissionResult(){updater.permissionResult();}
    /**
     * shutdownNow interrupts a running request and discards queued ones.
     */
    public void close(){updater.close();worker.shutdownNow();}
    /**
     * A null text, such as an exception with no message, becomes the generic network-unavailable
     * message.
     */
    private static JSONObject message(String text){JSONObject data=new JSONObject();try{data.put("message",text==null?"网络连接失败 / Network unavailable":text);}catch(JSONException ignored){}return data;}
    /**
     * Carries the HTTP status so callers can tell 401 from other failures.
     */
    private static final class ApiException extends IOException{final int status;ApiException(int value,String text){super(text);status=value;}}
    private static final class ApiClient{
        private final String url;ApiClient(String value){url=value;}
        JSONObject send(String method,JSONObject body,String bearer)throws Exception{
            HttpsURLConnection connection=(HttpsURLConnection)new URL(url).openConnection();
            // Redirects are not followed, and connect and read each time out after 12 seconds. The
            // body is written as UTF-8 JSON.
            try{connection.setInstanceFollowRedirects(false);connection.setConnectTimeout(12000);connection.setReadTimeout(12000);connection.setRequestMethod(method);connection.setRequestProperty("Accept","application/json");if(bearer!=null)connection.setRequestProperty("Authorization","Bearer "+bearer);if(body!=null){connection.setDoOutput(true);connection.setRequestProperty("Content-Type","application/json");try(OutputStream output=connection.getOutputStream()){output.write(body.toString().getBytes(StandardCharsets.UTF_8));}}
                // Non-2xx responses are read from the error stream; if there is none, the status
                // alone is thrown. Reading stops once the total would pass 70000 bytes: with 68000
                // bytes already read, another 4096-byte chunk makes 72096, and the call throws.
                int code=connection.getResponseCode();InputStream input=code>=200&&code<300?connection.getInputStream():connection.getErrorStream();if(input==null)throw new IOException("HTTP "+code);ByteArrayOutputStream bytes=new ByteArrayOutputStream();try(InputStream source=input){byte[] buffer=new byte[4096];int read;while((read=source.read(buffer))!=-1){if(bytes.size()+read>70000)throw new IOException("Response too large");bytes.write(buffer,0,read);}}
                // Error bodies must also be JSON. Their error field becomes the message, falling
                // back to "HTTP" plus the code. A non-JSON body throws a JSONException instead.
                JSONObject data=new JSONObject(new String(bytes.toByteArray(),StandardCharsets.UTF_8));if(code<200||code>=300)throw new ApiException(code,data.optString("error","HTTP "+code));return data;
            }finally{connection.disconnect();}
        }
    }
}
