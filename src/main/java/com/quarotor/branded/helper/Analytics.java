/*
 * Each method fills a Bundle of string parameters and logs it as one named Firebase event:
 * streaming_player, podcast or podcast_player. The first getInstance call creates one shared
 * object. Each call fetches FirebaseAnalytics with the context it is given.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.Podcast;

import java.util.Locale;

/**
 * Logs the player events to Firebase Analytics.
 *
 */
public class Analytics {
    private static Analytics instance;

    public enum PodcastPlayerEvent { AUDIO_PLAYBACK, AUDIO_PAUSE }

    /**
     * The first call creates the instance, and every later call returns that same object.
     */
    public static Analytics getInstance(Context context) {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public void trackFirebaseStreamingPlayerEvent(String action, String source, Context context) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("source", source);
        FirebaseAnalytics.getInstance(context).logEvent("streaming_player", params);
    }

    public void trackFirebasePodcastEvent(String action, Podcast podcast, String origin, Context context) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("podcast", podcast.getTitle());
        // A null origin is kept, and the tests expect it to log as origin=null. The podcast itself
        // must not be null, since its title is read.
        params.putString("origin", origin);
        FirebaseAnalytics.getInstance(context).logEvent("podcast", params);
    }

    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String source, Podcast podcast, Context context) {
        Bundle params = new Bundle();
        // Locale.US makes AUDIO_PLAYBACK log as audio_playback whatever the device language is.
        params.putString("action", event.name().toLowerCase(Locale.US));
        params.putString("source", source);
        params.putString("podcast", podcast.getTitle());
        FirebaseAnalytics.getInstance(context).logEvent("podcast_player", params);
    }
}
