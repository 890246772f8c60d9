package com.velratec.uxbase;

import android.content.Intent;

/*
* Callback interface for the lifecycle events forwarded by UnityHost. */
public interface UnityHostListener {
    /**
     * Called when the host pauses, and also when this listener is removed while the host is
     * resumed.
     */
    void onPause();
    /**
     * Called when the host resumes, and also immediately on registration if the host is already
     * resumed.
     */
    void onResume();

    /**
     * Called to process the final result of the Activity.
     *
     * @param requestCode The request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode  The integer result code returned by the child activity
     *                    through its setResult().
     * @param data        An Intent, which can return result data to the caller
     *                    (various data can be attached to Intent "extras").
     */
    void onActivityResult( int requestCode, int resultCode, Intent data );
}
