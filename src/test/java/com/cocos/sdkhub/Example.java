/*
 * Plays the game's side end to end and prints what happened instead of asserting: it fakes
 * permissions and a Wi-Fi network, inits the agent, queues two events, lets the heartbeat and
 * uploads run for 6 s, then drives the debug Push and Custom plug-ins.
 */
package com.cocos.sdkhub;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.cocos.sdkhub.analytics.CAAgent;
import com.cocos.sdkhub.analytics.event.CustomEvent;
import com.cocos.sdkhub.analytics.internal.LogManager;
import com.cocos.sdkhub.framework.debug.CustomDebug;
import com.cocos.sdkhub.framework.debug.PushDebug;
import com.cocos.sdkhub.framework.wrapper.CustomWrapper;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import server.AnalyticsServer;

/**
 * The game's part, as a game that links this SDK plays it, on Robolectric and against the
 * stand-in analytics server at the analytics.url setting. No test: its name keeps it out of the
 * test run; the README gives the command that starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // what the phone and the installer give: the manifest's permissions and a Wi-Fi network
    shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.INTERNET);
    // A connected, available Wi-Fi network with subtype 0, so network lookups see Wi-Fi.
    NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
    ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    shadowOf(connectivity).setActiveNetworkInfo(wifi);
    // Both the active network and the per-type entry are set, so either kind of lookup finds it.
    shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);

    // Must be set as a system property; without it URI.create throws and the run stops.
    String uploadUrl = System.getProperty("analytics.url");
    // The server listens on the port written in that URL.
    AnalyticsServer server = new AnalyticsServer(URI.create(uploadUrl).getPort());

    CAAgent.sharedInstance().init(app, uploadUrl);
    LogManager logManager = CAAgent.sharedInstance().getLogManager();
    logManager.addEvent(new CustomEvent(app, "level_start", new JSONObject().put("level", 1)));
    logManager.addEvent(new CustomEvent(app, "purchase", new JSONObject().put("item", "sword").put("coins", 30)));
    logManager.enableHeartBeat(true);
    logManager.resume();
    // Only time passes here; the background tasks do the uploads and the play-time ticks.
    Thread.sleep(6000);
    logManager.pause();
    logManager.destroy();
    System.out.println("sent records: " + logManager.getSendCount() + ", play time: " + logManager.getPlayTime() + " s");

    PushDebug push = new PushDebug(app);
    // The calls are wrapped as Runnables so each one is followed by the same idle-and-print step.
    Runnable[] calls = {push::startPush, () -> push.setAlias("player1"),
        () -> push.setTags(new ArrayList<>(Arrays.asList("vip", "eu")))};
    for (Runnable call : calls) {
      call.run();
      // The plug-in's toasts are posted to the main looper and appear only once it is idled.
      shadowOf(Looper.getMainLooper()).idle();
      System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }

    // Set before CustomDebug is made, since its result arrives one second later on the main
    // looper.
    CustomWrapper.setOnCustomResultListener((plugin, code, msg) ->
        System.out.println("custom result from " + plugin.getPluginId() + ": " + code + " " + msg));
    new CustomDebug(app);
    // Advances the looper clock by the full second the result waits for.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    server.stop();
  }
}
