/*
 * Robolectric tests that drive the app as Android would. They send push and button broadcasts and
 * idle the main looper until queued work is done. Then they check the posted notifications,
 * further broadcasts, started activities and services, media players, and the lines logged under
 * the tag FirebaseAnalytics. Push handling in ParseReceiver is checked only through these effects.
 * Helpers send input (send, push, press), read results (posted, events) and run started services
 * (start, assertButton).
 */
package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.activity.NotificationActivity;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.parsepush.ParseReceiver;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Robolectric has already created this application and run its onCreate, so the channel and
     * the image loader exist in every test.
     */
    private final BrandedApplication app = (BrandedApplication) RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    /**
     * The create listener fills this in creation order, so index 0 is the player of the service
     * under test.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    /**
     * Idling runs the receiver, which Robolectric queues on the main looper. The method then takes
     * the next recorded service start, or null if none was made.
     */
    private Intent send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    private void push(String action, String data) {
        // Keeps the broadcast inside this app's package and puts the JSON under com.parse.Data,
        // where the receiver reads it.
        send(new Intent("com.parse.push.intent." + action).putExtra("com.parse.Data", data).setPackage(app.getPackageName()));
    }

    /** Presses a player notification's button. */
    private Intent press(Class<?> receiver, String button) {
        // The same explicit intent that a StreamService notification button holds, with action
        // BROADCAST_PLAYER_PLAY or BROADCAST_PLAYER_STOP.
        return send(new Intent(app, receiver).setAction("com.quarotor.mix1043.BROADCAST_PLAYER_" + button));
    }

    private List<Notification> posted() {
        return shadowOf(manager).getAllNotifications();
    }

    private static List<String> events() {
        // Each line is an event name followed by its parameters in key order, for example
        // streaming_player action=play source=lock screen.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(item -> item.msg).toList();
    }

    @Test
    public void pushPostsMessageAndSummary() {
        // With no sound key, one push posts two notifications, the message and its summary. Both
        // carry only vibration and a tap that opens NotificationActivity.
        push("RECEIVE", "{\"title\":\"News\",\"alert\":\"Hello\"}");
        assertNotNull(manager.getNotificationChannel("branded_notification_channel"));
        assertEquals(2, posted().size());
        // One of the two uses ParseReceiver.NOTIFICATION_ID.
        assertNotNull(shadowOf(manager).getNotification(ParseReceiver.NOTIFICATION_ID));
        for (Notification n : posted()) {
            assertEquals("News", n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Hello", n.extras.getString(Notification.EXTRA_TEXT));
            assertEquals("Hello", n.extras.getString(Notification.EXTRA_BIG_TEXT));
            assertEquals(Notification.DEFAULT_VIBRATE, n.defaults);
            assertEquals(NotificationActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        }
    }

    @Test
    public void alertTitleAndSoundRules() {
        // An alert is required: a push with only a title posts nothing.
        push("RECEIVE", "{\"title\":\"News\"}");
        assertTrue(posted().isEmpty());
        // Without a title the app name is used, and the sound push-sound.wav maps to the raw
        // resource push_sound.
        push("RECEIVE", "{\"alert\":\"a\",\"sound\":\"push-sound.wav\"}");
        assertEquals(app.getString(R.string.app_name), posted().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("android.resource://com.quarotor.branded/" + R.raw.push_sound, posted().get(0).sound.toString());
        manager.cancelAll();
        // cancelAll before each push keeps get(0) on the newest notification. An unknown sound
        // name falls back to all defaults, sound included.
        push("RECEIVE", "{\"alert\":\"a\",\"sound\":\"bell.wav\"}");
        assertEquals(Notification.DEFAULT_ALL, posted().get(0).defaults);
        manager.cancelAll();
        // With PushSounds off, only vibration is left, whatever sound the push names.
        app.getSharedPreferences("com.quarotor.branded", 0).edit().putBoolean("PushSounds", false).commit();
        push("RECEIVE", "{\"alert\":\"a\",\"sound\":\"bell.wav\"}");
        assertEquals(Notification.DEFAULT_VIBRATE, posted().get(0).defaults);
    }

    @Test
    public void pushWithPictureShowsItOrOnlyTheTextIfItFails() throws Exception {
        // A drawable on disk serves as the picture. The second pass appends .gone, so loading
        // fails and the notifications must still post, without a large icon.
        String png = new File("src/main/res/drawable/ic_notification.png").getAbsolutePath();
        for (String file : List.of(png, png + ".gone")) {
            manager.cancelAll();
            push("RECEIVE", "{\"alert\":\"Look\",\"media-url\":\"file://" + file + "\"}");
            // The image loads on the loader's own thread and is handed back on the main looper.
            for (int i = 0; i < 100 && posted().isEmpty(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The wait above allows up to 100 rounds of 50 ms, about five seconds, before this
            // count is checked.
            assertEquals(2, posted().size());
            for (Notification n : posted()) {
                assertEquals(file.endsWith(".png"), n.getLargeIcon() != null);
                assertEquals("Look", n.extras.getString(Notification.EXTRA_TEXT));
            }
        }
    }

    @Test
    public void chatPushIsPassedOnInAppOnlyOnTheChatScreen() {
        // The path names a chat show in percent-encoded form, and the receiver decodes it into
        // deepLinkShowName.
        String chat = "{\"alert\":\"Hi\",\"url\":\"app://chat/Morning%20Show\"}";
        app.setOnChatScreen(true);
        push("RECEIVE", chat);
        assertTrue(posted().isEmpty());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Index 1, because index 0 is the push broadcast the test itself sent.
        assertEquals(ParseReceiver.ACTION_RESP_MESSAGE, sent.get(1).getAction());
        assertEquals("Morning Show", sent.get(1).getStringExtra("deepLinkShowName"));

        app.setOnChatScreen(false);
        push("RECEIVE", chat);
        // Off the chat screen, the same push is posted as usual.
        assertEquals(2, posted().size());
    }

    @Test
    public void tapOpensMainActivityThroughOnPushOpen() throws Exception {
        // A 120-character alert: the expected tap event holds its first 97 characters plus ...,
        // 100 characters in all.
        String alert = "a".repeat(120);
        push("RECEIVE", "{\"alert\":\"" + alert + "\",\"url\":\"app://chat/x\",\"pushStatusId\":\"p1\"}");
        // Robolectric only records the activity start, so the test builds NotificationActivity
        // itself from the recorded intent.
        posted().get(0).contentIntent.send();
        Robolectric.buildActivity(NotificationActivity.class, shadowOf(app).getNextStartedActivity()).create();
        // Delivers the OPEN broadcast that the activity sent to ParseReceiver.
        shadowOf(Looper.getMainLooper()).idle();

        // Because the url is a chat deep link, the tap logs a live_chat entry after
        // push_notification_tap.
        assertEquals(List.of("push_notification_tap alert_id=p1 message=" + alert.substring(0, 97)
                + "... source=push_notification url=app://chat/x",
                "live_chat action=entry origin=message push"), events());
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Exactly NEW_TASK and CLEAR_TOP, since the start comes from a receiver and not from an
        // activity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags());
        // The push JSON reaches MainActivity under the same extra.
        assertTrue(main.getStringExtra("com.parse.Data").contains("p1"));
    }

    @Test
    public void openWithoutUrlLogsNothingButOpensMainActivity() {
        // An OPEN with no url and no pushStatusId logs no event.
        push("OPEN", "{\"alert\":\"Hi\"}");
        assertTrue(events().isEmpty());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Runs the service that a button started, as Android would; its source can play. */
    private StreamService start(Class<? extends StreamService> type, Intent started, String url) {
        // MediaInfo(1000, 0) makes the URL playable, 1000 ms long with no preparation delay, so
        // prepareAsync completes when the looper idles.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The receiver must have started exactly this service type.
        assertEquals(type.getName(), started.getComponent().getClassName());
        // Robolectric only records service starts, so the service is built with the recorded
        // intent and receives one start command with start id 1.
        StreamService service = Robolectric.buildService(type, started).create().startCommand(0, 1).get();
        // Runs the prepared listener, which starts playback.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private static void assertButton(StreamService service, String title, Class<?> receiver) {
        // actions[0] is the only button, and its PendingIntent must target the given receiver.
        Notification.Action button = shadowOf(service).getLastForegroundNotification().actions[0];
        assertEquals(title, button.title);
        assertEquals(receiver.getName(), shadowOf(button.actionIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void streamButtonsPlayAndStopTheStream() {
        // The receiver turns the PLAY button into a start of StreamService.
        Intent play = press(NotificationPlayerBroadcastReceiver.class, "PLAY");
        StreamService service = start(StreamService.class, play, app.getString(R.string.stream_url));
        assertTrue(players.get(0).isPlaying());
        assertButton(service, "Stop", NotificationPlayerBroadcastReceiver.class);

        // The STOP start goes to the running instance with start id 2, as a second start would.
        service.onStartCommand(press(NotificationPlayerBroadcastReceiver.class, "STOP"), 0, 2);
        assertFalse(players.get(0).isPlaying());
        // The service has left the foreground, but the detached notification now offers Play.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertButton(service, "Play", NotificationPlayerBroadcastReceiver.class);
        // Each press logs one streaming_player event with source lock screen.
        assertEquals(List.of("streaming_player action=play source=lock screen",
                "streaming_player action=pause source=lock screen"), events());
    }

    @Test
    public void podcastButtonsPlayAndPauseTheSelectedPodcastOnly() {
        // With no podcast selected, the podcast receiver starts nothing and logs nothing.
        assertNull(press(NotificationPodcastPlayerBroadcastReceiver.class, "PLAY"));
        assertTrue(events().isEmpty());

        app.setSelectedPodcast(new Podcast("Ep 1", "http://localhost/ep1.mp3"));
        Intent play = press(NotificationPodcastPlayerBroadcastReceiver.class, "PLAY");
        // The player is registered under the selected podcast's URL, so it plays only if that URL
        // is used.
        StreamService service = start(PodcastService.class, play, "http://localhost/ep1.mp3");
        assertTrue(players.get(0).isPlaying());
        assertEquals("Ep 1", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        assertButton(service, "Stop", NotificationPodcastPlayerBroadcastReceiver.class);

        service.onStartCommand(press(NotificationPodcastPlayerBroadcastReceiver.class, "STOP"), 0, 2);
        assertFalse(players.get(0).isPlaying());
        // Each press logs two events, podcast then podcast_player, and origin is logged as null.
        assertEquals(List.of("podcast action=play origin=null podcast=Ep 1",
                "podcast_player action=audio_playback podcast=Ep 1 source=lock screen",
                "podcast action=pause origin=null podcast=Ep 1",
                "podcast_player action=audio_pause podcast=Ep 1 source=lock screen"), events());
    }
}
