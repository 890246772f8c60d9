/*
 * Checks UnityHost, the fragment through which the library reaches the game's activity: forwarding
 * messages to Unity, sitting in the activity under tag "uxUnityHost" and moving to another one,
 * relaying pause, resume and results to listeners, handing out result codes, and formatting dates.
 * Every test binds through bindAsUnity, which the notification and sharing tests reuse. Listeners
 * added in a test are removed before it ends, so none of them receives later dispatches.
 */
package com.velratec.uxbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class UnityHostTest {
    private ActivityController<Activity> controller;
    private Activity activity;
    private UnityHost host;

    /**
     * Records each callback in arrival order; a result entry holds the request and result codes,
     * so RESULT_OK, which is -1, shows as "result 7 -1".
     */
    static class Recorder implements UnityHostListener {
        final List<String> calls = new ArrayList<String>();
        @Override public void onPause() { calls.add("pause"); }
        @Override public void onResume() { calls.add("resume"); }
        @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
            calls.add("result " + requestCode + " " + resultCode);
        }
    }

    /** Binds the host as in a game: Unity's current activity, then the fallback of setRootActivity(null). */
    public static ActivityController<Activity> bindAsUnity() {
        // setup() takes the activity through create, start and resume, so the host is bound to a
        // resumed activity.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        UnityPlayer.currentActivity = controller.get();
        // The null fallback needs UnityPlayer.currentActivity, which is why it is assigned on the
        // line before.
        UnityHost.getInstance().setRootActivity(null);
        return controller;
    }

    @Before
    public void bind() {
        controller = bindAsUnity();
        activity = controller.get();
        host = UnityHost.getInstance();
    }

    private List<String> unityMessages() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) messages.add(item.msg);
        return messages;
    }

    @Test
    public void bridgeSendsMessagesToUnity() {
        UnityBridge bridge = new UnityBridge();
        bridge.GameObjectName = "Player";
        bridge.sendUnityMessage("OnShared", "done");
        // The one-argument form sends an empty message, which shows as "" in the log.
        bridge.sendUnityMessage("OnReady");
        assertEquals(Arrays.asList("Player.OnShared(\"done\")", "Player.OnReady(\"\")"), unityMessages());
    }

    @Test
    public void nullMethodOrObjectNameThrowsUnderUnity() {
        // While bound through Unity, a null method name throws, and so does a UnityBridge whose
        // GameObjectName was never set.
        try { host.sendMessage("Player", null, "x"); fail(); } catch (NullPointerException expected) { }
        try { new UnityBridge().sendUnityMessage("OnReady"); fail(); } catch (NullPointerException expected) { }
        // Binding the same activity explicitly instead of through the null fallback turns
        // isUnityPlayer off; messages are then not forwarded, so a null object name neither throws
        // nor logs anything.
        host.setRootActivity(activity);
        assertFalse(host.isUnityPlayer());
        host.sendMessage(null, "OnReady");
        assertTrue(unityMessages().isEmpty());
    }

    @Test
    public void fragmentIsAddedToUnityActivityAndMoves() {
        assertTrue(host.isBinded());
        assertTrue(host.isUnityPlayer());
        assertSame(activity, host.getRootActivity());
        // The host is itself the fragment registered under this tag.
        assertSame(host, activity.getFragmentManager().findFragmentByTag("uxUnityHost"));

        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        // Moving the root takes the same fragment out of the old activity's manager and puts it
        // into the new one's.
        host.setRootActivity(other);
        assertSame(other, host.getRootActivity());
        assertNull(activity.getFragmentManager().findFragmentByTag("uxUnityHost"));
        assertSame(host, other.getFragmentManager().findFragmentByTag("uxUnityHost"));
    }

    @Test
    public void listenersGetPauseResumeAndResults() {
        Recorder recorder = new Recorder();
        // The activity is already resumed, so the first "resume" is delivered by addListener
        // itself, before any lifecycle change.
        host.addListener(recorder);
        controller.pause();
        controller.resume();
        Intent request = new Intent("com.velratec.test.PICK");
        // Request code 7 is picked by hand, below the range from 1024 up that getNextResultCode
        // hands out.
        host.startActivityForResult(request, 7);
        // Robolectric matches the returned intent to code 7; idling the main looper delivers the
        // result to listeners.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        host.removeListener(recorder);
        controller.pause();
        // The last "pause" is recorded even though removeListener ran before controller.pause().
        assertEquals(Arrays.asList("resume", "pause", "resume", "result 7 -1", "pause"), recorder.calls);
    }

    @Test
    public void changesMadeDuringDispatchAreAppliedAfterIt() {
        final Recorder late = new Recorder();
        // During the pause dispatch this listener removes itself and adds late; the assertions
        // below show both changes wait until that dispatch ends.
        Recorder first = new Recorder() {
            @Override public void onPause() {
                super.onPause();
                host.removeListener(this);
                host.addListener(late);
            }
        };
        Recorder second = new Recorder();
        host.addListener(first);
        host.addListener(second);
        controller.pause();
        controller.resume();
        // first gets its pause but not the next resume; second is still paused although the list
        // changed mid-dispatch; late joins while paused, so it gets no immediate resume and sees
        // only the following one.
        assertEquals(Arrays.asList("resume", "pause"), first.calls);
        assertEquals(Arrays.asList("resume", "pause", "resume"), second.calls);
        assertEquals(Arrays.asList("resume"), late.calls);
        // first already removed itself; these two are still registered, so they are removed here.
        host.removeListener(second);
        host.removeListener(late);
    }

    @Test
    public void resultCodesCountUp() {
        // Each call returns at least 1024 and one more than the call before, e.g. 1024 then 1025,
        // so every call uses up a code.
        int code = host.getNextResultCode();
        assertTrue(code >= 1024);
        assertEquals(code + 1, host.getNextResultCode());
    }

    @Test
    public void datesAreFormattedInUtc() {
        TimeZone zone = TimeZone.getDefault();
        // A +05:00 default zone shows the output ignores it: 97445000 ms is 86400000 (one day)
        // plus 10800000 (3 h) plus 240000 (4 min) plus 5000 (5 s), so UTC gives 1970-01-02
        // 03:04:05, where local time would read 08:04:05.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        try {
            assertEquals("1970-01-02 03:04:05 +0", UnityHost.dateToUTCString(new Date(97445000L)));
        } finally {
            // Restored in finally so a failed assertion does not leave later tests in the +05:00
            // zone.
            TimeZone.setDefault(zone);
        }
        // A null date gives the four-letter string "null", not a null reference.
        assertEquals("null", UnityHost.dateToUTCString(null));
    }
}
