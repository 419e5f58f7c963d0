/*
 * Turns lock-screen play and stop broadcasts into play or stop commands for StreamService, started
 * as a foreground service. After each command it logs a streaming-player analytics event with the
 * source "lock screen". Broadcasts with any other action do nothing.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

/**
 * The BroadcastReceiver for when the streaming player playback changes from a notification trigger.
 *
 */
public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null && intent != null) {
            if (intent.getAction().equals("com.quarotor.mix1043.BROADCAST_PLAYER_STOP")) {
                Intent i = new Intent(context, StreamService.class);
                i.setAction("com.quarotor.mix1043.ACTION_PLAYER_STOP");
                // A foreground start is used because the broadcast can arrive while the app is in
                // the background, where plain service starts are restricted from API 26.
                ContextCompat.startForegroundService(context, i);
                Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause", "lock screen", context);
            } else if (intent.getAction().equals("com.quarotor.mix1043.BROADCAST_PLAYER_PLAY")) {
                Intent i = new Intent(context, StreamService.class);
                i.setAction("com.quarotor.mix1043.ACTION_PLAYER_PLAY");
                ContextCompat.startForegroundService(context, i);
                Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play", "lock screen", context);
            }
        }
    }
}
