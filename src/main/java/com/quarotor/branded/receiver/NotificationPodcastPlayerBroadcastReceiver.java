/*
 * Turns lock-screen play and stop broadcasts into commands for PodcastService, but only while the
 * app has a selected podcast. Each command is started as a foreground service. It is followed by
 * two analytics calls: a general podcast event and a podcast-player event with the source "lock
 * screen". Both calls carry the selected podcast. Without a selection, or for any other action,
 * nothing happens.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

/**
 * The BroadcastReceiver for when the podcast player playback changes from a notification trigger.
 *
 */
public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null && intent != null) {
            if (intent.getAction().equals("com.quarotor.mix1043.BROADCAST_PLAYER_STOP")) {
                // With no selected podcast the broadcast is dropped, so neither the service nor
                // analytics are touched.
                if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                    Intent i = new Intent(context, PodcastService.class);
                    i.setAction("com.quarotor.mix1043.ACTION_PLAYER_STOP");
                    ContextCompat.startForegroundService(context, i);
                    // The general event is logged with null as its third argument, and the player
                    // event uses AUDIO_PAUSE for this stop action.
                    Analytics.getInstance(context).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                    Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen",
                            BrandedApplication.getContext().getSelectedPodcast(), context);
                }
            } else if (intent.getAction().equals("com.quarotor.mix1043.BROADCAST_PLAYER_PLAY")) {
                if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                    Intent i = new Intent(context, PodcastService.class);
                    i.setAction("com.quarotor.mix1043.ACTION_PLAYER_PLAY");
                    ContextCompat.startForegroundService(context, i);
                    Analytics.getInstance(context).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                    // Playback is logged as AUDIO_PLAYBACK, mirroring AUDIO_PAUSE in the stop
                    // branch.
                    Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen",
                            BrandedApplication.getContext().getSelectedPodcast(), context);
                }
            }
        }
    }
}
