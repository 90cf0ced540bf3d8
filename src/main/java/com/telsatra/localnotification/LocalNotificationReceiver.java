/*
 * Reads title, message and key extras from the alarm broadcast, picks icons from the app's
 * manifest meta-data, and posts a notification with the default sound and vibration. The key is
 * used as both the PendingIntent request code and the notification id, so a later broadcast with
 * the same key replaces the earlier notification. Tapping the notification opens a fixed launcher
 * activity.
 */
package com.telsatra.localnotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

/**
 * <p>アラームを受け取って通知を表示する</p>
 */
public class LocalNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Extraを取得する
        String title = intent.getStringExtra("TITLE");
        String message = intent.getStringExtra("MESSAGE");
        // Defaults to 0 when the extra is absent, so every keyless alarm shares id 0 and replaces
        // the previous one.
        int primaryKey = intent.getIntExtra("PRIMARY_KEY", 0);

        // 設定情報を取得する
        ApplicationInfo applicationInfo;
        try {
            PackageManager packageManager = context.getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // Rethrown unchecked because onReceive cannot declare the checked exception.
            throw new IllegalArgumentException(e);
        }
        // meta-data is null when the manifest declares none; then every key is absent
        if (applicationInfo.metaData == null) {
            applicationInfo.metaData = Bundle.EMPTY;
        }

        // 小アイコンを設定する
        int smallIcon = applicationInfo.icon;
        // Bundle.getInt returns 0 for a missing key, so 0 means no override and the app icon is
        // kept.
        final int smallIconDef = applicationInfo.metaData.getInt("localNotifyIconSmall");
        if (smallIconDef != 0) {
            smallIcon = smallIconDef; // icon指定がある場合はそちらを設定する
        }
        // 大アイコンを設定する
        int useLargeIcon = applicationInfo.metaData.getInt("useLocalNotifyIconLarge");
        int largeIcon = applicationInfo.icon;
        // Only the exact value 1 enables the large icon; an absent key reads as 0 and leaves it
        // off.
        if (useLargeIcon == 1) {
            // icon指定がある場合はそちらを設定する
            final int largeIconDef = applicationInfo.metaData.getInt("localNotifyIconLarge");
            if (largeIconDef != 0) {
                largeIcon = largeIconDef; // icon指定がある場合はそちらを設定する
            }
        }

        // サウンドを設定する
        final Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // 遷移先のアクティビティを設定する
        Intent newIntent = new Intent(Intent.ACTION_MAIN);
        newIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        newIntent.setClassName(context, "com.nifty.cloud.mb.ncmbgcmplugin.UnityPlayerProxyActivity");
        // NEW_TASK is required because the activity is started from a receiver context rather than
        // an activity.
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        // 遷移後のアクティビティと主キーが設定されたインテントを関連づける
        PendingIntent pendingIntent = PendingIntent.getActivity(context, primaryKey, newIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        // 通知を作成する
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with the same key before this one
        // is created.
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(smallIcon);
        if (useLargeIcon == 1) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon));
        }
        builder.setContentTitle(title);
        builder.setContentText(message);
        // The notification is removed once the user taps it.
        builder.setAutoCancel(true);
        builder.setSound(soundUri);
        builder.setDefaults(Notification.DEFAULT_VIBRATE);
        builder.setWhen(System.currentTimeMillis());

        // 通知を実行する
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an id already shown updates that notification instead of adding a second
        // one.
        notificationManager.notify(primaryKey, builder.build());
    }
}
