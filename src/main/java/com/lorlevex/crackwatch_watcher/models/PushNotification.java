/*
 * Builds one system notification with a title, long body text, an optional tap intent and up to
 * two action buttons, and posts it under a caller-chosen ID. Both constructors delegate to Set(),
 * which stores the ID and NotificationManager, registers a high-importance channel on Android 8.0
 * and later, and prepares the builder. Show() must come after construction and posts the built
 * notification; posting again under the same ID replaces the earlier one, and the static cancel()
 * removes it by that ID. The two ID constants keep alert and expiry notifications from replacing
 * each other.
 */
package com.lorlevex.crackwatch_watcher.models;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lorlevex.crackwatch_watcher.R;

//////////////////////////////////////////
//Push notification
//un notificationChannel... se utiliza para categorizar tipos de notification que desde android 8.0 pueden
//ser bloqueados individualmente por el usuario
public class PushNotification {
    private NotificationCompat.Builder notifyBuilder;
    private int notificationID;
    private NotificationManager NM;

    /**
     * Alert and expiry notifications use these two different IDs, so posting one kind does not
     * overwrite the other.
     */
    public static final int ALERT_PUSH_ID=0;
    public static final int EXPIRED_PUSH_ID=500;

    public static void cancel (Context packageContext, int ID){
        NotificationManager NM = (NotificationManager) packageContext.getSystemService(Context.NOTIFICATION_SERVICE);
        NM.cancel(ID);
    }

    public void Set(
            Context packageContext, CharSequence text, CharSequence title, Intent intent,
            int notifyID, NotificationCompat.Action proposedAction_left, NotificationCompat.Action proposedAction_right
    )
    {
        notificationID = notifyID;

        // Kept in a field because Show() posts through the same manager later.
        NM = (NotificationManager) packageContext.getSystemService(Context.NOTIFICATION_SERVICE);

        String notification_channelID = "CrackWatchWather_notification_01";
        // Channels exist only from Android 8.0; on older versions the channel ID passed to the
        // builder is ignored.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    notification_channelID, "Crackwatch WatcheR notifications",
                    NotificationManager.IMPORTANCE_HIGH
            );
            NM.createNotificationChannel(notificationChannel);
        }

        notifyBuilder = new NotificationCompat.Builder(packageContext, notification_channelID);

        // Used as the PendingIntent request code; the system treats PendingIntents with equal
        // intents and equal request codes as the same one, so a varying code keeps each
        // notification's tap action separate.
        int distinctCode =myUtils.get().uniqueInt();

        PendingIntent pendingIntent = null;
        // With a null intent the content intent stays null, so tapping only dismisses the
        // notification through auto-cancel.
        if(intent!=null){
            // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
            pendingIntent = PendingIntent.getActivity(packageContext, distinctCode, intent, PendingIntent.FLAG_ONE_SHOT);
        }

        notifyBuilder
                .setContentText(text)
                .setContentTitle(title)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentInfo("Information");

        // Added in left-then-right order, which is the order the buttons appear in; either side
        // may be absent.
        if(proposedAction_left!=null) notifyBuilder.addAction(proposedAction_left);
            if(proposedAction_right!=null) notifyBuilder.addAction(proposedAction_right);
    }

    public PushNotification(
            Context packageContext, CharSequence text, CharSequence title, Intent intent,
            int notifyID, NotificationCompat.Action proposedAction_left, NotificationCompat.Action proposedAction_right
    )
    {
        Set(packageContext,text, title, intent, notifyID, proposedAction_left, proposedAction_right);
    }

    public PushNotification(
            Context packageContext, CharSequence text, CharSequence title, Intent intent, int notifyID
    )
    {
        Set(packageContext,text, title, intent, notifyID, null, null);
    }

    /**
     * Each call rebuilds from the stored builder and re-posts under notificationID.
     */
    public void Show(){
        NM.notify(notificationID, notifyBuilder.build());
    }

    /**
     * Reflects the user's app-wide notification setting, not the state of any single channel.
     */
    public static boolean areNotificationsEnabled(Context theAppContext) {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(theAppContext);
        return notificationManagerCompat.areNotificationsEnabled();
    }
}
