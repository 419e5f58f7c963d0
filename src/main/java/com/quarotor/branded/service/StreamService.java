/*
 * Runs as a foreground service that drives one MediaPlayer from start commands. PLAY posts a
 * notification with a Stop button and starts or resumes playback. STOP pauses and leaves a
 * notification with a Play button. Subclasses swap the source, title, receiver and notification id
 * through four protected hooks. A service instance creates its player once, prepares it
 * asynchronously and releases it in onDestroy.
 */
package com.quarotor.branded.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.quarotor.branded.R;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

import java.io.IOException;

/**
 * Plays the station stream, controlled from the player notification's button.
 *
 */
public class StreamService extends Service {
    /**
     * Any other action, or a null intent, only reposts the notification with a Play button.
     */
    public static final String ACTION_PLAYER_PLAY = "com.quarotor.mix1043.ACTION_PLAYER_PLAY";
    public static final String ACTION_PLAYER_STOP = "com.quarotor.mix1043.ACTION_PLAYER_STOP";

    private MediaPlayer player;
    private boolean prepared;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any action other than PLAY builds the notification in its not-playing
        // form.
        boolean play = intent != null && ACTION_PLAYER_PLAY.equals(intent.getAction());
        // After startForegroundService the service has to enter the foreground promptly, whatever
        // the action.
        startForeground(getNotificationId(), buildNotification(play));
        if (play) {
            play();
        } else if (intent != null && ACTION_PLAYER_STOP.equals(intent.getAction())) {
            // Only a player that is playing is paused. A STOP that arrives before any player
            // exists still detaches the notification.
            if (player != null && player.isPlaying()) {
                player.pause();
            }
            // Detaching keeps the notification, so its Play button stays.
            stopForeground(STOP_FOREGROUND_DETACH);
        }
        // With START_NOT_STICKY the system does not recreate the service after its process is
        // killed, so playback does not restart by itself.
        return START_NOT_STICKY;
    }

    /**
     * The first call creates and prepares the player, and the prepared listener starts it. Later
     * calls resume only once prepared is true, so a PLAY that arrives while preparing adds
     * nothing.
     */
    private void play() {
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(mp -> {
                // Once this is set, a PLAY after STOP resumes the same player instead of preparing
                // it again.
                prepared = true;
                mp.start();
            });
            try {
                player.setDataSource(getStreamUrl());
                player.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (prepared) {
            player.start();
        }
    }

    /**
     * The button is an explicit broadcast, since both player receivers share the same action names.
     */
    private Notification buildNotification(boolean playing) {
        Intent button = new Intent(this, getReceiverClass());
        // The button sends the opposite of the current state: STOP while playing, PLAY otherwise.
        button.setAction(playing ? "com.quarotor.mix1043.BROADCAST_PLAYER_STOP" : "com.quarotor.mix1043.BROADCAST_PLAYER_PLAY");
        // On API 31 and above, a PendingIntent must state whether it is mutable or immutable.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, button,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // This must match the channel BrandedApplication creates, or nothing shows on API 26 and
        // above.
        return new NotificationCompat.Builder(this, "branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getNotificationTitle())
                .addAction(R.drawable.ic_notification, playing ? "Stop" : "Play", pendingIntent)
                .build();
    }

    /**
     * Called only when play creates the player, and this service never replaces it.
     */
    protected String getStreamUrl() {
        return getString(R.string.stream_url);
    }

    protected String getNotificationTitle() {
        return getString(R.string.app_name);
    }

    protected Class<?> getReceiverClass() {
        return NotificationPlayerBroadcastReceiver.class;
    }

    /**
     * PodcastService returns 2, so the stream's and the podcast's foreground notifications do not
     * replace each other.
     */
    protected int getNotificationId() {
        return 1;
    }

    @Override
    public void onDestroy() {
        // The player is null if PLAY never came, so there is nothing to release then.
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A started-only service: binding returns null.
        return null;
    }
}
