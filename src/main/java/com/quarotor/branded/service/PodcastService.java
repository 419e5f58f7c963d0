/*
 * Reuses all of StreamService's playback and notification flow and overrides only its four hooks.
 * It uses the application's selected podcast, the podcast receiver and notification id 2, which
 * keeps it apart from the stream's id 1.
 */
package com.quarotor.branded.service;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

/**
 * Plays the selected podcast, the same way StreamService plays the stream.
 *
 */
public class PodcastService extends StreamService {
    @Override
    protected String getStreamUrl() {
        // Read only when the service creates its player, so changing the selection later does not
        // change what is already playing.
        return BrandedApplication.getContext().getSelectedPodcast().getAudioUrl();
    }

    @Override
    protected String getNotificationTitle() {
        return BrandedApplication.getContext().getSelectedPodcast().getTitle();
    }

    @Override
    protected Class<?> getReceiverClass() {
        return NotificationPodcastPlayerBroadcastReceiver.class;
    }

    @Override
    protected int getNotificationId() {
        return 2;
    }
}
