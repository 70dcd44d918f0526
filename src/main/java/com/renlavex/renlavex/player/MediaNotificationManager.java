/*
 * Builds and maintains the foreground media notification for RadioService. startNotify assembles
 * the whole notification: one PendingIntent per button that sends an action string back to
 * RadioService, a channel on Android O and later, and a MediaStyle tied to the service's media
 * session, then puts the service in the foreground with it. The builder is kept in a field so
 * updateNotify can later reread the title and subtitle from Config and repost under the same ID,
 * while cancelNotify leaves the foreground state and removes the notification.
 */
package com.renlavex.renlavex.player;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.renlavex.renlavex.MainActivity;
import com.renlavex.renlavex.R;
import com.renlavex.renlavex.settings.Config;

public class MediaNotificationManager {

    /**
     * Shared by startForeground, notify and cancel, so each post replaces the same notification
     * instead of adding another.
     */
    public static final int NOTIFICATION_ID = 556;
    private final String PRIMARY_CHANNEL = "PRIMARY_CHANNEL_ID";
    private final String PRIMARY_CHANNEL_NAME = "PRIMARY";
    private RadioService service;
    private Resources resources;
    private NotificationManagerCompat notificationManager;
    /**
     * Null until the first startNotify; updateNotify checks for this and does nothing before then.
     */
    NotificationCompat.Builder builder;

    public MediaNotificationManager(RadioService service) {
        this.service = service;
        this.resources = service.getResources();
        this.notificationManager = NotificationManagerCompat.from(this.service);
    }

    /**
     * playbackStatus must be non-null because equals is called on it; only PAUSED yields a play
     * button, and every other status shows pause.
     */
    public void startNotify(String playbackStatus) {
        Bitmap icon = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher_foreground);

        int icon_play_pause;
        // pause
        Intent pauseIntent = new Intent(service, RadioService.class);
        pauseIntent.setAction("com.renlavex.renlavex.player.ACTION_PAUSE");
        PendingIntent pause = PendingIntent.getService(service, 1, pauseIntent, 0);
        icon_play_pause = R.drawable.ic_pause_white;
        // When paused, the same button sends ACTION_PLAY with request code 2 instead of
        // ACTION_PAUSE with code 1, so one action slot toggles between the two commands.
        if (playbackStatus.equals(PlaybackStatus.PAUSED)) {
            icon_play_pause = R.drawable.ic_play_white;
            pauseIntent.setAction("com.renlavex.renlavex.player.ACTION_PLAY");
            pause = PendingIntent.getService(service, 2, pauseIntent, 0);
        }

        // stop
        Intent stopIntent = new Intent(service, RadioService.class);
        stopIntent.setAction("com.renlavex.renlavex.player.ACTION_STOP");
        PendingIntent stop = PendingIntent.getService(service, 3, stopIntent, 0);

        // prev
        Intent prevIntent = new Intent(service, RadioService.class);
        prevIntent.setAction("com.renlavex.renlavex.player.ACTION_PREV");
        PendingIntent prev = PendingIntent.getService(service, 4, prevIntent, 0);

        // next
        Intent nextIntent = new Intent(service, RadioService.class);
        nextIntent.setAction("com.renlavex.renlavex.player.ACTION_NEXT");
        PendingIntent next = PendingIntent.getService(service, 5, nextIntent, 0);

        // open app
        Intent openIntent = new Intent(service, MainActivity.class);
        openIntent.setAction(Intent.ACTION_MAIN);
        openIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent open = PendingIntent.getActivity(service, 0, openIntent, 0);

        // Removes any earlier notification with this ID before the rebuilt one is posted.
        notificationManager.cancel(NOTIFICATION_ID);

        // Channels exist only from API 26; creating a channel whose ID already exists does not add
        // a second one, so repeating this on every call is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager mNotificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel mChannel = new NotificationChannel(PRIMARY_CHANNEL, PRIMARY_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        // On releases before API 26, NotificationCompat ignores the channel ID.
        builder = new NotificationCompat.Builder(service, PRIMARY_CHANNEL);
        builder.setAutoCancel(false);
        builder.setContentTitle(Config.PLAYER_TITLE);
        builder.setContentText(Config.PLAYER_SUBTITLE);
        builder.setLargeIcon(icon);
        builder.setContentIntent(open);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setSmallIcon(android.R.drawable.stat_sys_headset);

        // Action order fixes the indices used by compact view: with prev/next enabled the order is
        // prev, play/pause, next, stop; otherwise play/pause is 0 and stop is 1.
        if (Config.PLAYER_PREV_NEXT) {
            builder.addAction(R.drawable.exo_icon_previous, "prev", prev);
        }

        builder.addAction(icon_play_pause, "pause", pause);

        if (Config.PLAYER_PREV_NEXT) {
            builder.addAction(R.drawable.exo_icon_next, "next", next);
        }

        builder.addAction(R.drawable.ic_close_white, "stop", stop);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setWhen(System.currentTimeMillis());
        // Without prev/next, compact view shows indices 0 and 1, which are play/pause and stop.
        // The session token links the system media controls to the service's MediaSession, and the
        // cancel button reuses the stop intent.
        builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(service.getMediaSession().getSessionToken())
                .setShowActionsInCompactView(Config.PLAYER_PREV_NEXT ? new int[]{0, 1, 2, 3, 4, 5} : new int[]{0, 1})
                .setShowCancelButton(true)
                .setCancelButtonIntent(stop));

        // Posts the notification and marks the service as a foreground service tied to it.
        service.startForeground(NOTIFICATION_ID, builder.build());
    }

    /**
     * Reuses the stored builder, so the buttons and the play/pause state stay as the last
     * startNotify left them; only the title and subtitle are reread from Config.
     */
    public void updateNotify() {
        if (builder != null) {
            builder.setContentTitle(Config.PLAYER_TITLE);
            builder.setContentText(Config.PLAYER_SUBTITLE);
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        }
    }

    /**
     * Passing true also removes the notification when the service leaves the foreground.
     */
    public void cancelNotify() {
        service.stopForeground(true);
    }
}
