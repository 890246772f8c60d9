/*
 * Runs the library's three parts in turn against one Robolectric activity: UnityBridge messages,
 * then ShareUtil's text and image shares, then LocalNotifications alarms. Everything printed is
 * read back from Robolectric shadows and the log. UnityPlayer.currentActivity is assigned before
 * any library call, and each image share is answered before the next one starts.
 */
package com.velratec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.velratec.uxbase.UnityBridge;
import com.velratec.uxlocalnotifications.LocalNotifications;
import com.velratec.uxsharing.ShareUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/*
 * Not a test: plays the game's part around the library under Robolectric (Unity's activity, the
 * chooser's results, AlarmManager) and prints what each call produced. It asserts nothing.
 * Run: mvn -q test -Dtest=UxPluginsExample */
@RunWith(RobolectricTestRunner.class)
public class UxPluginsExample {
    /**
     * The SEND intent rides inside the chooser as EXTRA_INTENT; a missing EXTRA_TEXT prints as
     * 'null' through string concatenation.
     */
    private static void print(String call, Intent chooser) {
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println(call + ": chooser '" + chooser.getCharSequenceExtra(Intent.EXTRA_TITLE) + "' around "
                + send.getAction() + " " + send.getType() + ", text '" + send.getStringExtra(Intent.EXTRA_TEXT) + "'");
    }

    /**
     * Image shares are started for a result, so they are taken with
     * getNextStartedActivityForResult, while the text share is read with getNextStartedActivity.
     * The file comes from the stream Uri's path, and the last line shows whether the listener for
     * that request code deleted it.
     */
    private static void shareImage(String call, ShadowActivity shadow) {
        IntentForResult started = shadow.getNextStartedActivityForResult();
        print(call, started.intent);
        Uri stream = ((Intent) started.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        File file = new File(stream.getPath());
        System.out.println(call + ": request " + started.requestCode + ", file " + file + " of " + file.length() + " bytes");
        // Passing the started intent back lets Robolectric match the result to its request code;
        // idling the main looper then runs what that delivery posted before the file is checked.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(call + ": after the chooser's result the file exists: " + file.exists());
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        ShadowActivity shadow = shadowOf(activity);

        UnityBridge bridge = new UnityBridge();
        bridge.GameObjectName = "UxPlugins";
        // UnitySendMessage here logs each message under tag "UnityPlayer" as Object.Method("msg"),
        // so this prints UxPlugins.OnReady("hello").
        bridge.sendUnityMessage("OnReady", "hello");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            System.out.println("Unity received: " + item.msg);
        }

        ShareUtil.setCaption("Share with");
        ShareUtil.shareText("Try this game");
        print("shareText", shadow.getNextStartedActivity());
        // These eight bytes are written to the file unchanged, so the printed length is 8.
        ShareUtil.shareTextAndRawPng("My score", new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
        shareImage("shareTextAndRawPng", shadow);
        // The bitmap is encoded to PNG first, so this file's length depends on the encoder, not on
        // the 16 by 16 size.
        ShareUtil.shareTextAndImage("My picture", Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        shareImage("shareTextAndImage", shadow);

        // Trigger times are absolute wall-clock milliseconds: 60000 and 120000 put the alarms one
        // and two minutes ahead.
        long now = System.currentTimeMillis();
        LocalNotifications.Schedule("1", "Energy", "Your energy is full", now + 60000);
        LocalNotifications.Schedule("2", "Reward", "Your daily reward is waiting", now + 120000);
        // Only the alarm for "2" remains, so the loop prints one line with a trigger time of now +
        // 120000.
        LocalNotifications.Unschedule("1");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            System.out.println("alarm at " + alarm.triggerAtTime + " (now " + now + "): " + shadowOf(alarm.operation).getSavedIntent());
        }
        // Sending the alarm's PendingIntent does what AlarmManager would at trigger time; the idle
        // lets the receiver run and post its notification before the manager is read.
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            System.out.println("notification '" + shadowOf(notification).getContentTitle() + "': '"
                    + shadowOf(notification).getContentText() + "', opens " + shadowOf(notification.contentIntent).getSavedIntent());
        }
    }
}
