/*
 * Checks LocalNotifications with a host bound as in a game: Schedule sets an RTC_WAKEUP alarm
 * whose PendingIntent broadcasts to LocalNotificationReceiver with the id, title and text as
 * extras; Unschedule cancels by id; a fired alarm posts a notification, tagged with the id, that
 * opens the game, or the launcher activity when none is bound. Alarms are read from Robolectric's
 * shadow AlarmManager and notifications from its shadow NotificationManager.
 */
package com.velratec.uxlocalnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.velratec.uxbase.UnityHost;
import com.velratec.uxbase.UnityHostTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest {
    private Activity activity;

    @Before
    public void bind() {
        activity = UnityHostTest.bindAsUnity().get();
    }

    /**
     * Only alarms still set are listed; cancelled ones are gone, which unscheduleRemovesOnlyThatId
     * relies on.
     */
    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /** Sends the alarm's broadcast as AlarmManager does at its time, and returns the notification it posts. */
    private Notification fire(ScheduledAlarm alarm, String id) throws Exception {
        // The broadcast is delivered through the main looper, so idle() has to run before the
        // notification can be looked up.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up with the id string as its tag and 0 as its number.
        return shadowOf(manager).getNotification(id, 0);
    }

    @Test
    public void scheduleSetsOneWakeUpAlarmPerId() {
        LocalNotifications.Schedule("7", "Title", "Text", 1000L);
        LocalNotifications.Schedule("7", "Title", "Text", 2000L);
        List<ScheduledAlarm> alarms = alarms();
        assertEquals(1, alarms.size());
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.get(0).getType());
        assertEquals(2000L, alarms.get(0).getTriggerAtMs());
        Intent intent = shadowOf(alarms.get(0).operation).getSavedIntent();
        assertEquals(LocalNotificationReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals("notificationAlarm://7", intent.getDataString());
        assertEquals("7", intent.getStringExtra("Id"));
        assertEquals("Title", intent.getStringExtra("Title"));
        assertEquals("Text", intent.getStringExtra("Text"));
    }

    @Test
    public void unscheduleRemovesOnlyThatId() {
        LocalNotifications.Schedule("1", "A", "a", 1000L);
        LocalNotifications.Schedule("2", "B", "b", 1000L);
        // Both alarms share time and receiver and differ only in their data URI, so cancelling id
        // 1 leaves id 2.
        LocalNotifications.Unschedule("1");
        List<ScheduledAlarm> alarms = alarms();
        assertEquals(1, alarms.size());
        assertEquals("notificationAlarm://2", shadowOf(alarms.get(0).operation).getSavedIntent().getDataString());
    }

    @Test
    public void firedAlarmPostsNotificationOpeningTheGame() throws Exception {
        LocalNotifications.Schedule("7", "Title", "Text", 1000L);
        Notification notification = fire(alarms().get(0), "7");
        assertEquals("Title", shadowOf(notification).getContentTitle().toString());
        assertEquals("Text", shadowOf(notification).getContentText().toString());
        // FLAG_AUTO_CANCEL makes Android dismiss the notification when the user taps it.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(activity.getClass().getName(), open.getComponent().getClassName());
        assertEquals("notification://7", open.getDataString());
    }

    @Test
    public void nullTitleTakesTheGameLabel() throws Exception {
        // labelRes is pointed at android.R.string.ok, so the expected title is whatever that
        // resource reads; a null title is replaced by the app label.
        activity.getApplicationContext().getApplicationInfo().labelRes = android.R.string.ok;
        LocalNotifications.Schedule("8", null, "Text", 1000L);
        Notification notification = fire(alarms().get(0), "8");
        assertEquals(activity.getString(android.R.string.ok), shadowOf(notification).getContentTitle().toString());
    }

    @Test
    public void alarmAfterTheProcessWasKilledOpensTheLaunchActivity() throws Exception {
        LocalNotifications.Schedule("9", "Title", "Text", 1000L);
        ComponentName launcher = new ComponentName(activity, "com.example.GameActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // A MAIN/LAUNCHER activity is registered so the package manager has a launch activity to
        // resolve when no game activity is bound.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        // Cleared after scheduling, so only the firing sees no activity, as when the process was
        // killed in between.
        UnityPlayer.currentActivity = null;
        UnityHost.getInstance().setRootActivity(null);
        Notification notification = fire(alarms().get(0), "9");
        assertEquals(launcher, shadowOf(notification.contentIntent).getSavedIntent().getComponent());
    }
}
