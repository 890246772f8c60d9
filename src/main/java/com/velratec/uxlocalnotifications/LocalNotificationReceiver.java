/*
 * Builds and posts the notification when a scheduled alarm broadcast arrives, taking its id, title
 * and text from the broadcast's extras and using the app icon as its small icon.
 */
package com.velratec.uxlocalnotifications;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.velratec.uxbase.UnityHost;

public class LocalNotificationReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive( Context context, Intent intent )
    {
        // The notification opens the class of the activity the host is bound to. After the app
        // process was killed none is bound, and it opens the app's launch activity instead.
        Activity activity = UnityHost.getInstance().getRootActivity();

        String nId = intent.getStringExtra("Id");
        String title = intent.getStringExtra("Title");
        String text = intent.getStringExtra("Text");
        int icon = context.getApplicationInfo().icon;
        Intent notificationIntent = activity != null ? new Intent( context, activity.getClass() )
            : context.getPackageManager().getLaunchIntentForPackage( context.getPackageName() );
        // A distinct data URI per id keeps the tap intents of different notifications from
        // matching one another, since intent matching compares data but not extras.
        notificationIntent.setData( Uri.parse("notification://" + nId) );
        // FLAG_CANCEL_CURRENT drops any earlier pending intent for the same id before creating
        // this one.
        PendingIntent contentIntent = PendingIntent.getActivity( context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT );

        NotificationCompat.Builder builder = new NotificationCompat.Builder( context )
            .setContentIntent( contentIntent )
            .setSmallIcon( icon )
            .setTicker( title )
            .setWhen( System.currentTimeMillis() )
            .setAutoCancel( true )
            .setContentTitle( title )
            .setContentText( text );
        Notification notification = builder.build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
        // The id is the notification tag with the fixed number 0, so a second notification with
        // the same id replaces the first.
        notificationManager.notify( nId, 0, notification );
    }
}
