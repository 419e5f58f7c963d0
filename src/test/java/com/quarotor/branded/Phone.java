/*
 * Runs as a command-line driver rather than a test. It reads steps from the steps system property
 * and turns each one into the broadcast, tap or app-state change that Android or a user would
 * cause. After each step, settle idles the looper, launches any requested activities and services,
 * and prints new notifications, broadcasts, analytics lines and player states. Counters and maps
 * keep what has already been printed, so each report shows only what that step changed.
 */
package com.quarotor.branded;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: does the ";"-separated steps in -Dsteps as Android would and prints what the app did.
 * Its name keeps it out of "mvn test".
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    private final BrandedApplication app = (BrandedApplication) RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    /**
     * One object per service class name; later starts reuse it, as Android keeps a started service
     * alive.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Insertion order prints the players in creation order, each with the short name of the
     * service that created it.
     */
    private final Map<MediaPlayer, String> players = new LinkedHashMap<>();
    /**
     * The last notification printed for each id, so that only new or rebuilt ones are reported.
     */
    private final Map<Integer, Notification> shown = new HashMap<>();
    /**
     * The target of the tap step. It stays null until a notification has been printed, so a tap
     * before that throws.
     */
    private Notification newest;
    /**
     * Set just before a service starts, so the create listener can label the player that service
     * creates.
     */
    private String starting;
    /**
     * Broadcasts already accounted for. send counts its own, so the report lists only the
     * broadcasts the app sent.
     */
    private int broadcasts;
    /**
     * Analytics log lines already printed.
     */
    private int events;

    @Test
    public void run() throws Exception {
        // The host lets every media source play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.put(player, starting));
        // With no steps property, the one empty step is unknown, and the default case stops the
        // run.
        for (String step : System.getProperty("steps", "").split(";")) {
            // Splits off the first word only: push {"alert":"Hi"} gives push and the whole JSON.
            String[] words = step.trim().split(" ", 2);
            String rest = words.length > 1 ? words[1] : "";
            System.out.println("> " + step.trim());
            switch (words[0]) {
                case "push", "open" -> send(new Intent(words[0].equals("push") ? "com.parse.push.intent.RECEIVE"
                        : "com.parse.push.intent.OPEN").putExtra("com.parse.Data", rest).setPackage(app.getPackageName()));
                case "tap" -> newest.contentIntent.send();
                case "stream", "podcast" -> send(new Intent(app, words[0].equals("stream") ? NotificationPlayerBroadcastReceiver.class
                        : NotificationPodcastPlayerBroadcastReceiver.class).setAction("com.quarotor.mix1043.BROADCAST_PLAYER_" + rest.toUpperCase()));
                case "select" -> app.setSelectedPodcast(new Podcast(rest.replaceAll(" \\S+$", ""), rest.replaceAll(".* ", "")));
                // Any word other than on turns the setting off, here and for sounds.
                case "chat" -> app.setOnChatScreen(rest.equals("on"));
                case "sounds" -> app.getSharedPreferences("com.quarotor.branded", 0).edit()
                        .putBoolean("PushSounds", rest.equals("on")).commit();
                default -> throw new IllegalArgumentException("unknown step: " + step);
            }
            // Only a step whose text contains media-url waits for an image download.
            settle(step.contains("media-url"));
        }
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Counted here so that settle does not print this step's own broadcast.
        broadcasts++;
    }

    /** Runs what the app started, as Android would, until nothing is left; then reports. */
    private void settle(boolean loadsImage) throws Exception {
        // The count before waiting, so the loop stops as soon as the image's notifications appear.
        int before = manager.getActiveNotifications().length;
        shadowOf(Looper.getMainLooper()).idle();
        // An image loads on the loader's own thread; its notification follows on the main looper.
        for (int i = 0; loadsImage && i < 100 && manager.getActiveNotifications().length == before; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Activities are taken before services, one per round. Whatever a started component starts
        // is queued and drained in the same loop.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null
                || (next = shadowOf(app).getNextStartedService()) != null; ) {
            Intent started = next;
            String name = started.getComponent().getClassName();
            Class<?> type = Class.forName(name);
            System.out.println("  started: " + describe(started));
            if (Activity.class.isAssignableFrom(type)) {
                // setup creates, starts and resumes the activity, as a launch would.
                Robolectric.buildActivity(type.asSubclass(Activity.class), started).setup();
            } else {
                starting = started.getComponent().getShortClassName();
                // The service is created on its first start only, and every start command uses
                // start id 1.
                services.computeIfAbsent(name, n -> Robolectric.buildService(type.asSubclass(Service.class), started).create().get())
                        .onStartCommand(started, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification n = posted.getNotification();
            // put returns the previous object. A different one means the notification is new or
            // was rebuilt, so it is printed and becomes the tap target.
            if (shown.put(posted.getId(), n) != n) {
                newest = n;
                // Only the first action is printed, which is the player button.
                System.out.println("  notification " + posted.getId() + ": " + n.extras.get(Notification.EXTRA_TITLE)
                        + " / " + n.extras.get(Notification.EXTRA_TEXT) + " style=" + n.extras.get(Notification.EXTRA_TEMPLATE)
                        + " sound=" + n.sound + " defaults=" + n.defaults
                        + (n.actions == null ? "" : " button=" + n.actions[0].title));
            }
        }
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Prints only the broadcasts that come after those already counted.
        for (; broadcasts < sent.size(); broadcasts++) {
            System.out.println("  broadcast: " + describe(sent.get(broadcasts)));
        }
        List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("FirebaseAnalytics");
        for (; events < logged.size(); events++) {
            System.out.println("  analytics: " + logged.get(events).msg);
        }
        // Lists every player created so far, so a paused one still shows as not playing.
        players.forEach((player, service) -> System.out.println("  " + service + (player.isPlaying() ? " playing" : " not playing")));
    }

    private static String describe(Intent intent) {
        // Shows the action and component without extras detail, then the full extras bundle.
        return intent.toShortString(false, true, false, false) + " " + intent.getExtras();
    }
}
