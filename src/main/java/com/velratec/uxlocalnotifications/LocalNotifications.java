/*
 * Schedules and cancels one-shot alarms that deliver a broadcast to LocalNotificationReceiver,
 * keyed by a string id; both methods need the host bound to an activity.
 */
package com.velratec.uxlocalnotifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.velratec.uxbase.UnityHost;

public class LocalNotifications
{
    public static void Schedule( String nId, String title, String text, long ts )
    {
        Activity activity = UnityHost.getInstance().getRootActivity();

        // A null title falls back to the app label; if that lookup fails the title stays null.
        if ( title == null ) {
            try {
                title = activity.getResources().getString( activity.getApplicationContext().getApplicationInfo().labelRes );
            }
            catch ( Throwable t ) {
            }
        }

        Intent intent = new Intent( activity, LocalNotificationReceiver.class );
        // The id in the data URI makes each id its own pending intent; Unschedule rebuilds the
        // same intent without extras, which still matches.
        intent.setData( Uri.parse("notificationAlarm://" + nId) );
        intent.putExtra( "Id", nId );
        intent.putExtra( "Title", title );
        intent.putExtra( "Text", text );
        PendingIntent pendingIntent = PendingIntent.getBroadcast( activity, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT );
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Cancelling first means scheduling an id again replaces its earlier alarm; ts is
        // wall-clock milliseconds and wakes the device.
        am.cancel( pendingIntent );
        am.set( AlarmManager.RTC_WAKEUP, ts, pendingIntent );
    }

    public static void Unschedule( String nId )
    {
        Activity activity = UnityHost.getInstance().getRootActivity();

        Intent intent = new Intent( activity, LocalNotificationReceiver.class );
        intent.setData( Uri.parse("notificationAlarm://" + nId) );
        PendingIntent pendingIntent = PendingIntent.getBroadcast( activity, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT );
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        am.cancel( pendingIntent );
    }
}
