/*
 * The app's start on this machine, where Robolectric is its host: MainActivity is launched under
 * Robolectric as Android would launch it, with the stand-in servers on port 443 (release files from
 * the folder -Dreleases names, target/releases by default). It prints the page that the app
 * loads, its NativeCloud status, an update check against the stand-in, and each event that Java
 * hands the page. Run it with the README's start command.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sybetia.preview.MainActivity;
import com.sybetia.preview.MobileCloud;
import com.sybetia.preview.RecordingWebView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import servers.StandInServers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class StartApp {
  @Test public void start() throws Exception {
    Path releases = Path.of(System.getProperty("releases", "target/releases"));
    Files.createDirectories(releases.resolve("downloads"));
    try (StandInServers servers = new StandInServers(releases)) {
      ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
      WebView web = (WebView) ((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0);
      RecordingWebView page = Shadow.extract(web);
      System.out.println("Started " + app.get().getPackageName() + " on " + page.getLastLoadedUrl());
      MobileCloud cloud = (MobileCloud) page.getJavascriptInterface("NativeCloud");
      System.out.println("NativeCloud.status(): " + cloud.status());
      cloud.checkUpdate();
      for (int i = 0; i < 300 && !cloud.updateState().matches(".*\"phase\":\"(current|available|ready|error)\".*"); i++) {
        // Under Robolectric the main looper runs only when idled, so work the app posts to it
        // waits for these calls, unlike on a device, where it runs by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Thread.sleep(10);
      }
      shadowOf(Looper.getMainLooper()).idle();
      for (String script : RecordingWebView.scripts) System.out.println("page <- " + script);
      app.pause().stop().destroy();
    }
  }
}
