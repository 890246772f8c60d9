/*
 * Keeps one headless fragment attached to an activity, by default Unity's current activity. It
 * uses that fragment to pass messages into the Unity engine and to relay its pause, resume and
 * activity-result callbacks to registered listeners. getInstance creates the single instance and
 * binds it, committing the fragment and forcing the transaction through on the UI thread. While a
 * callback is being relayed the listener list is locked, so listeners added or removed from inside
 * a callback are queued and applied after the loop. Request codes for activity results come from a
 * rising counter.
 */
package com.velratec.uxbase;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/*
* UI Thread fragment used to communicate with the Unity Engine and to forward the host activity's
* lifecycle events to registered listeners. */
public final class UnityHost extends Fragment {
    private Activity _rootActivity;
    private static String TAG = "uxUnityHost";

    /**
     * Assigned before bind() runs, because bind() adds this same object as the fragment.
     */
    private static UnityHost _instance = null;

    private List<UnityHostListener> _listeners = new ArrayList<UnityHostListener>();
    /**
     * Changes requested while _isListenersLocked is set, applied by updateListeners once the
     * dispatch loop ends.
     */
    private List<UnityHostListener> _addListeners = new ArrayList<UnityHostListener>();
    private List<UnityHostListener> _removeListeners = new ArrayList<UnityHostListener>();
    private boolean _isListenersLocked = false;
    private boolean _isUnityPlayer = false;
    private boolean _isBinded = false;
    /**
     * Starts true, so listeners added before the first onResume get no onResume call until the
     * fragment resumes.
     */
    private boolean _isPaused = true;

    private int _nextResultCode = 1024;

    /**
     * If no activity is available the instance is still kept, only unbound; a later
     * setRootActivity can bind it.
     */
    public static UnityHost getInstance() {
        if (_instance == null) {
            _instance = new UnityHost();
            _instance.bind();
        }
        return _instance;
    }

    private boolean bind() {
        if (!_isBinded) {
            // A root activity given through setRootActivity is kept; Unity's current activity is
            // read only when none is set.
            if (_rootActivity == null) {
                // Any Throwable from reading the Unity field, including a linkage error, leaves
                // the host unbound and not marked as a Unity player.
                try {
                    _rootActivity = UnityPlayer.currentActivity;
                    _isUnityPlayer = true;
                }
                catch (Throwable t) {
                    _rootActivity = null;
                    _isUnityPlayer = false;
                }
            }

            _isBinded = _rootActivity != null;

            if (_isBinded) {
                FragmentTransaction ft = _rootActivity.getFragmentManager().beginTransaction();
                ft.add(_instance, TAG);
                ft.commit();
                // Runs the add at once so the fragment is attached by the time bind returns.
                updateFragmentManager();
            }
        }
        return _isBinded;
    }

    private boolean unbind() {
        if (!_isBinded) {
            return true;
        } else {
            if (_rootActivity != null) {
                FragmentTransaction ft = _rootActivity.getFragmentManager().beginTransaction();
                ft.remove(_instance);
                ft.commit();
                updateFragmentManager();
            }
            _rootActivity = null;
            _isUnityPlayer = false;
            _isBinded = false;
        }
        return _isBinded;
    }

    private void updateFragmentManager() {
        // On the main thread the pending transactions run directly; from any other thread they are
        // posted to the UI thread and this thread blocks until they have run.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            _rootActivity.getFragmentManager().executePendingTransactions();
        } else {
            Runnable forceExecute = new Runnable() {
                @Override
                public void run() {
                    _rootActivity.getFragmentManager().executePendingTransactions();
                    synchronized (this) {
                        this.notify();
                    }
                }
            };
            // The lock is taken before posting and released only by wait(), and the runnable locks
            // the same object (its own this) before notify, so the notify cannot be lost by
            // running before the wait starts. An interrupt ends the wait early and the method
            // returns after printing the trace.
            synchronized (forceExecute) {
                _rootActivity.runOnUiThread(forceExecute);
                try {
                    forceExecute.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public Activity getRootActivity() {
        return _rootActivity;
    }

    public void setRootActivity(Activity rootActivity) {
        // unbind clears _isUnityPlayer and bind keeps the given activity, so after this call
        // sendMessage only logs and no longer reaches Unity.
        unbind();
        _rootActivity = rootActivity;
        bind();
    }

    public int getNextResultCode() {
        // Returns the current value, then increments: 1024, 1025, 1026 and so on, one per call.
        return _nextResultCode++;
    }

    public boolean isBinded() {
        return _isBinded;
    }

    public boolean isPaused() {
        return _isPaused;
    }

    public boolean isUnityPlayer() {
        return _isUnityPlayer;
    }

    public void sendMessage( String gameObjectName, String methodName ) {
        sendMessage( gameObjectName, methodName, null );
    }

    public void sendMessage( String gameObjectName, String methodName, String message )
    {
        // A null message is sent as an empty string; sendMessage("Obj", "Foo", null) logs Call
        // 'Obj.Foo( "" )'.
        if (message == null) message = "";
        if (methodName == null) {
            Log.d(TAG, "ERR: method name can't be null");
            throw new NullPointerException("method name can't be null");
        }

        Log.d(TAG, String.format("Call '%s.%s( \"%s\" )'", gameObjectName, methodName, message));
        // Outside a Unity player the call is only logged, and a null object name is not rejected.
        if (_isUnityPlayer)
        {
            if (gameObjectName == null) {
                Log.d(TAG, "ERR: game object name can't be null");
                throw new NullPointerException("game object name can't be null");
            }
            UnityPlayer.UnitySendMessage(gameObjectName, methodName, message);
        }
    }

    public void addListener( UnityHostListener listener ) {
        // The lifecycle callbacks lock the same monitor, so other threads wait until a dispatch
        // ends; the locked flag covers calls made from inside a callback on the dispatching
        // thread, which re-enters the monitor.
        synchronized(this) {
            if (_isListenersLocked) {
                _addListeners.add(listener);
            } else {
                _listeners.add(listener);
                // Brings the new listener in step with the host: added while resumed, it gets
                // onResume at once.
                if (!_isPaused) {
                    listener.onResume();
                }
            }
        }
    }

    public void removeListener( UnityHostListener listener ) {
        synchronized(this) {
            if (_isListenersLocked) {
                _removeListeners.add(listener);
            } else {
                _listeners.remove(listener);
                // A listener removed while resumed gets a closing onPause.
                if (!_isPaused) {
                    listener.onPause();
                }
            }
        }
    }

    private void updateListeners() {
        // Removals run before additions, through the public methods now that the lock is clear, so
        // each gets the matching onPause or onResume; a listener queued in both lists ends up
        // registered.
        if (_removeListeners.size() > 0) {
            for (UnityHostListener listener : _removeListeners) {
                removeListener(listener);
            }
            _removeListeners.clear();
        }
        if (_addListeners.size() > 0) {
            for (UnityHostListener listener : _addListeners) {
                addListener(listener);
            }
            _addListeners.clear();
        }
    }

    public static String dateToUTCString( Date date ) {
        if( date == null )
            return "null";

        // A new formatter per call, since SimpleDateFormat is not thread-safe; the epoch prints as
        // 1970-01-01 00:00:00 +0.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss '+0'");
        TimeZone utc = TimeZone.getTimeZone("UTC");
        sdf.setTimeZone(utc);

        return sdf.format( date );
    }

    // fragment lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);
    }

    @Override
    public synchronized void onPause() {
        super.onPause();

        // Set before the loop so a listener added from inside a callback and applied afterwards
        // sees the paused state and gets no onResume.
        _isPaused = true;
        // Locked so listener changes made inside a callback are queued instead of altering
        // _listeners during the loop, which would make the iteration throw
        // ConcurrentModificationException.
        _isListenersLocked = true;

        Log.d(TAG, String.format("send 'onPause' to %d listeners", _listeners.size()));
        for (UnityHostListener listener : _listeners) {
            listener.onPause();
        }

        _isListenersLocked = false;
        updateListeners();
    }

    @Override
    public synchronized void onResume() {
        super.onResume();

        _isPaused = false;
        _isListenersLocked = true;

        Log.d(TAG, String.format("send 'onResume' to %d listeners", _listeners.size()));
        for (UnityHostListener listener : _listeners) {
            listener.onResume();
        }

        _isListenersLocked = false;
        updateListeners();
    }

    @Override
    public synchronized void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );

        _isListenersLocked = true;

        Log.d(TAG, String.format("send 'onActivityResult' to %d listeners", _listeners.size()));
        for (UnityHostListener listener : _listeners) {
            listener.onActivityResult( requestCode, resultCode, data );
        }

        _isListenersLocked = false;
        updateListeners();
    }
}
