/*
 * Keeps one global instance, set in onCreate, that other classes use to share the chat-screen flag
 * and the selected podcast. Before any screen, receiver or service runs, it also prepares the
 * image loader and the notification channel that posted notifications rely on.
 */
package com.quarotor.branded;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.quarotor.branded.model.Podcast;

/**
 * The application: holds the state that the chat and podcast screens set.
 *
 */
public class BrandedApplication extends Application {
    /**
     * Stays null until onCreate runs, so getContext returns null before that.
     */
    private static BrandedApplication instance;

    private boolean onChatScreen;
    /**
     * Null until a screen sets it. PodcastService reads its URL and title from this field, so it
     * must be set before that service starts.
     */
    private Podcast selectedPodcast;

    public static BrandedApplication getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // ImageLoader throws until it is initialised; push pictures load through it.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // On API 26 and above nothing shows without the channel the notifications name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // StreamService builds its notifications with this same id, and the app name is the
            // channel name users see.
            NotificationChannel channel = new NotificationChannel("branded_notification_channel",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    public boolean isOnChatScreen() {
        return onChatScreen;
    }

    public void setOnChatScreen(boolean onChatScreen) {
        this.onChatScreen = onChatScreen;
    }

    public Podcast getSelectedPodcast() {
        return selectedPodcast;
    }

    public void setSelectedPodcast(Podcast selectedPodcast) {
        this.selectedPodcast = selectedPodcast;
    }
}
