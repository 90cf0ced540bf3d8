/*
 * Tests that a broadcast receiver turns a fired alarm into a posted notification, using
 * Robolectric shadows in place of the system services. Each case builds an intent carrying TITLE,
 * MESSAGE and PRIMARY_KEY extras, schedules it, fires it by hand, runs the main looper, and then
 * reads the notification posted under that key. The icon case edits the package's application
 * metadata between alarms, so each later alarm in that test sees the earlier edits.
 */
package com.telsatra.localnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.BitmapFactory;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Sets and fires the alarm as the host does, and returns the notification shown under the key. */
    private Notification alarm(int primaryKey, String title) {
        Intent intent = new Intent(app, LocalNotificationReceiver.class).putExtra("TITLE", title)
                .putExtra("MESSAGE", "Message").putExtra("PRIMARY_KEY", primaryKey);
        AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
        // The request code is the primary key and FLAG_UPDATE_CURRENT is set, so reusing a key
        // refreshes the extras of the same pending intent. The trigger time of 0 does not matter
        // because the alarm is fired manually.
        alarmManager.set(AlarmManager.RTC_WAKEUP, 0, PendingIntent.getBroadcast(app, primaryKey, intent,
                PendingIntent.FLAG_UPDATE_CURRENT));
        ShadowAlarmManager shadowAlarmManager = shadowOf(alarmManager);
        shadowAlarmManager.fireAlarm(shadowAlarmManager.peekNextScheduledAlarm());
        // The broadcast is delivered on the main looper, so without idling no notification would
        // be posted yet and the lookup would return null.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(primaryKey);
    }

    /**
     * Returns the shadow's mutable package info, so edits to its metaData reach the receiver on
     * the next alarm.
     */
    private ApplicationInfo applicationInfo() {
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo;
    }

    private boolean largeIconIs(Notification notification, int drawable) {
        // The large icon holds a bitmap rather than a resource id, so it is compared pixel by
        // pixel with the decoded resource.
        return notification.getLargeIcon().getBitmap()
                .sameAs(BitmapFactory.decodeResource(app.getResources(), drawable));
    }

    @Test
    public void alarmShowsNotification() {
        Notification notification = alarm(7, "Title");

        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Message", notification.extras.getString(Notification.EXTRA_TEXT));
        int icon = app.getResources().getIdentifier("icon", "drawable", app.getPackageName());
        // A zero id means the drawable is missing, and the icon check that follows would then
        // prove nothing.
        assertNotEquals(0, icon);
        assertEquals(icon, notification.getSmallIcon().getResId());
        assertTrue(largeIconIs(notification, icon));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.nifty.cloud.mb.ncmbgcmplugin.UnityPlayerProxyActivity", tap.getComponent().getClassName());
    }

    @Test
    public void metaDataChoosesIcons() {
        applicationInfo().metaData.putInt("localNotifyIconSmall", android.R.drawable.star_on);
        applicationInfo().metaData.putInt("localNotifyIconLarge", android.R.drawable.star_big_on);
        Notification notification = alarm(1, "Title");
        assertEquals(android.R.drawable.star_on, notification.getSmallIcon().getResId());
        assertTrue(largeIconIs(notification, android.R.drawable.star_big_on));

        // The large-icon resource is still set here, yet with this flag at 2 no large icon is
        // shown.
        applicationInfo().metaData.putInt("useLocalNotifyIconLarge", 2);
        assertNull(alarm(2, "Title").getLargeIcon());

        // With no metadata, the small icon falls back to the application icon and no large icon is
        // set.
        applicationInfo().metaData = null;
        notification = alarm(4, "Title");
        assertEquals(app.getApplicationInfo().icon, notification.getSmallIcon().getResId());
        assertNull(notification.getLargeIcon());
    }

    @Test
    public void samePrimaryKeyReplacesNotification() {
        alarm(3, "First");
        assertEquals("Second", alarm(3, "Second").extras.getString(Notification.EXTRA_TITLE));
        // A single notification shows that the second post replaced the first instead of adding
        // another.
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }
}
