/*
 * Handles Parse push broadcasts by either passing chat links to an open chat screen or posting a
 * notification. On receive, a chat URL arriving while the app reports the chat screen as shown
 * becomes a local broadcast carrying the decoded show name. Any other push with an alert goes to
 * generateNotification, after an optional picture download through ImageLoader if the payload has
 * "media-url". That method posts one notification per push under a random id, plus a group summary
 * under a fixed id. On open, the payload is logged to Firebase Analytics and MainActivity is
 * started with the same extras.
 */
package com.quarotor.branded.parsepush;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.ParsePushBroadcastReceiver;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.activity.NotificationActivity;
import com.quarotor.branded.helper.Utility;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom receiver to handle when a push notification is received.
 *
 */
public class ParseReceiver extends ParsePushBroadcastReceiver {
    /**
     * Fixed id for the group summary, so each new push replaces the previous summary rather than
     * adding another one.
     */
    public static final int NOTIFICATION_ID = 888888;
    /**
     * Shared by the summary and every individual notification so the system bundles them together.
     */
    public static final String NOTIFICATION_GROUP_KEY = "com.quarotor.mix1043.NOTIFICATION_GROUP";
    /**
     * Action of the local broadcast that tells a visible chat screen a chat push arrived, in place
     * of a notification.
     */
    public static final String ACTION_RESP_MESSAGE = "com.quarotor.intent.action.MESSAGE_RECEIVED";

    /**
     * Does nothing unless the intent carries a "com.parse.Data" JSON string; malformed JSON is
     * caught before MainActivity is started.
     */
    @Override
    protected void onPushOpen(Context context, Intent intent) {
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null && intent.getStringExtra("com.parse.Data") != null) {
                try {
                    JSONObject data = new JSONObject(intent.getStringExtra("com.parse.Data"));
                    // The null fallback makes absent keys yield null, so the analytics block below
                    // runs only when both url and alert are present.
                    String url = data.optString("url", null);
                    String message = data.optString("alert", null);
                    // Without a fallback a missing key gives an empty string, which is why the
                    // check below also tests isEmpty.
                    String pushStatusId = data.optString("pushStatusId");

                    if (url != null && message != null) {
                        Bundle params = new Bundle();
                        // Message and url pass through Utility.truncate with a limit of 97 before
                        // being logged.
                        params.putString("message", Utility.truncate(message, 97));
                        params.putString("url", Utility.truncate(url, 97));
                        params.putString("source", "push_notification");
                        if (pushStatusId != null && !pushStatusId.isEmpty()) {
                            params.putString("alert_id", pushStatusId);
                        }
                        FirebaseAnalytics.getInstance(context).logEvent("push_notification_tap", params);

                        // Chat links also log a separate live_chat entry event, using a fresh
                        // Bundle so the tap parameters are not mixed in.
                        if (url.startsWith("app://chat")) {
                            params = new Bundle();
                            params.putString("action", "entry");
                            params.putString("origin", "message push");
                            FirebaseAnalytics.getInstance(context).logEvent("live_chat", params);
                        }
                    }

                    System.out.println("OPENING PUSH NOTIFICATION AND GOING TO MAIN ACTIVITY");
                    Intent mainIntent = new Intent(context, MainActivity.class);
                    // Copies all push extras, including the raw "com.parse.Data" JSON, so
                    // MainActivity can read the payload itself.
                    if (intent.getExtras() != null) {
                        mainIntent.putExtras(intent.getExtras());
                    }
                    // NEW_TASK is needed to start an activity from a receiver context; CLEAR_TOP
                    // reuses an existing MainActivity and removes activities above it.
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(mainIntent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Replaces the default Parse display entirely; no notification appears unless this method
     * posts one.
     */
    @Override
    protected void onPushReceive(final Context context, final Intent intent) {
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null && intent.getStringExtra("com.parse.Data") != null) {
                try {
                    JSONObject data = new JSONObject(intent.getStringExtra("com.parse.Data"));
                    System.out.println("PUSH RECEIVED");

                    boolean onChatScreen = BrandedApplication.getContext().isOnChatScreen();
                    // With no fallback, a missing url gives "" rather than null, which fails
                    // startsWith and falls through to the notification path.
                    String url = data.optString("url");
                    if (url != null && url.startsWith("app://chat") && onChatScreen) {
                        Intent newIntent = new Intent();
                        newIntent.setAction(ACTION_RESP_MESSAGE);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        String linkPath = url.split("app://")[1];
                        String[] pathParts = linkPath.split("/");
                        if (pathParts.length > 1) {
                            if (!pathParts[1].isEmpty()) {
                                try {
                                    newIntent.putExtra("deepLinkShowName", URLDecoder.decode(pathParts[1], "UTF-8"));
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // The visible chat screen receives the broadcast and no notification is
                        // posted for this push.
                        context.sendBroadcast(newIntent);
                    } else {
                        // A missing title later falls back to the app name, while a missing alert
                        // means no notification is posted at all.
                        String title = null;
                        if (data.has("title")) {
                            title = data.getString("title");
                        }

                        String message = null;
                        if (data.has("alert")) {
                            message = data.getString("alert");
                        }

                        // No "sound" key gives vibration only, "push-sound.wav" selects the
                        // bundled sound, and any other value selects the system default sound.
                        boolean sound = false;
                        boolean defaultSound = true;
                        if (data.has("sound")) {
                            sound = true;
                            defaultSound = !data.getString("sound").equals("push-sound.wav");
                        }

                        // With a picture the notification is posted later from the loader callback
                        // rather than before this method returns.
                        if (data.has("media-url")) {
                            DisplayImageOptions options = new DisplayImageOptions.Builder()
                                    .bitmapConfig(Bitmap.Config.ARGB_8888)
                                    .cacheOnDisk(true)
                                    .build();
                            String imageUrl = data.getString("media-url");
                            // The anonymous listener can only capture effectively final locals, so
                            // the parsed values are copied here.
                            final String finalMessage = message;
                            final String finalTitle = title;
                            final boolean finalSound = sound;
                            final boolean finalDefaultSound = defaultSound;
                            ImageLoader.getInstance().loadImage(imageUrl, options, new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    // A null bitmap, also routed here on failure or cancellation,
                                    // still posts a text-only notification when there is a
                                    // message.
                                    if (loadedImage != null) {
                                        if (finalMessage != null) {
                                            generateNotification(context, intent, finalTitle, finalMessage, loadedImage, finalSound, finalDefaultSound);
                                        }
                                    } else {
                                        if (finalMessage != null) {
                                            generateNotification(context, intent, finalTitle, finalMessage, null, finalSound, finalDefaultSound);
                                        }
                                    }
                                }

                                // Without its picture, the push is still shown.
                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    onLoadingComplete(imageUri, view, null);
                                }

                                // A cancelled load is treated like a failed one, so the push is
                                // still shown without its picture.
                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {
                                    onLoadingComplete(imageUri, view, null);
                                }
                            });
                        } else {
                            // Without a picture the notification is posted at once, provided there
                            // is an alert.
                            if (message != null) {
                                generateNotification(context, intent, title, message, null, sound, defaultSound);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds two builders with the same title, text, tap target, style and sound: a group summary
     * and the individual notification. Both open NotificationActivity with the push extras.
     */
    private void generateNotification(Context context, Intent intent, String title, String message, Bitmap image,
                                      boolean soundExtra, boolean defaultSound) {
        Random random = new Random();
        // nextInt(8999) gives 0 to 8998, so the request code falls in 999 to 9997 and the id in
        // 1000 to 9998. Varying both keeps pushes from replacing one another's extras and
        // notifications.
        int notificationReqCode = random.nextInt(8999) + 999;
        int msAlertNotificationId = random.nextInt(8999) + 1000;

        Intent tapIntent = new Intent(context, NotificationActivity.class);
        if (intent.getExtras() != null) {
            tapIntent.putExtras(intent.getExtras());
        }
        // Limits the tap intent to this app's own package.
        tapIntent.setPackage(context.getPackageName());

        PendingIntent pendingIntent;
        // FLAG_IMMUTABLE is only available from API 23, so older versions pass FLAG_UPDATE_CURRENT
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(context, notificationReqCode,
                    tapIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, notificationReqCode,
                    tapIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationManager msAlertNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder notificationSummaryMsBuilder =
                new NotificationCompat.Builder(context, "branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(context.getResources().getColor(R.color.link_color));
        if (title == null) {
            notificationSummaryMsBuilder
                    .setContentTitle(context.getResources().getString(R.string.app_name));
        } else {
            notificationSummaryMsBuilder
                    .setContentTitle(title);
        }
        // The summary shares the same PendingIntent, so tapping it opens the latest push's
        // payload.
        notificationSummaryMsBuilder
                .setContentText(message)
                .setGroupSummary(true)
                .setGroup(NOTIFICATION_GROUP_KEY)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        NotificationCompat.Builder notificationMsBuilder =
                new NotificationCompat.Builder(context, "branded_notification_channel")
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(context.getResources().getColor(R.color.link_color));
        if (title == null) {
            notificationMsBuilder
                    .setContentTitle(context.getResources().getString(R.string.app_name));
        } else {
            notificationMsBuilder
                    .setContentTitle(title);
        }
        notificationMsBuilder
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setGroup(NOTIFICATION_GROUP_KEY);

        // bigLargeIcon(null) hides the large icon while expanded, so the picture is not shown
        // twice.
        if (image != null) {
            notificationSummaryMsBuilder
                    .setLargeIcon(image)
                    .setStyle(new NotificationCompat.BigPictureStyle()
                            .bigPicture(image)
                            .bigLargeIcon(null));

            notificationMsBuilder
                    .setLargeIcon(image)
                    .setStyle(new NotificationCompat.BigPictureStyle()
                            .bigPicture(image)
                            .bigLargeIcon(null));
        } else {
            // Without a picture, BigTextStyle lets a long alert expand past one line.
            notificationSummaryMsBuilder
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

            notificationMsBuilder
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        }

        // An absent "PushSounds" key means sounds are on; a stored value is used as is.
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.quarotor.branded", Context.MODE_PRIVATE);
        boolean pushSounds = true;
        if (sharedPreferences.contains("PushSounds")) {
            pushSounds = sharedPreferences.getBoolean("PushSounds", false);
        }

        // With sounds on, the payload's flags choose between the bundled sound, all defaults or
        // vibration only. With sounds off, only vibration is set.
        if (pushSounds) {
            if (soundExtra && !defaultSound) {
                notificationSummaryMsBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.push_sound));
                notificationMsBuilder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.push_sound));
            } else if (soundExtra && defaultSound) {
                notificationSummaryMsBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
                notificationMsBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
            } else {
                notificationSummaryMsBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
                notificationMsBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            }
        } else {
            notificationSummaryMsBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            notificationMsBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        }

        // The summary is posted only on API 24 and later; earlier versions get the individual
        // notification alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            msAlertNotifyMgr.notify(NOTIFICATION_ID, notificationSummaryMsBuilder.build());
        }
        msAlertNotifyMgr.notify(msAlertNotificationId, notificationMsBuilder.build());
    }
}
