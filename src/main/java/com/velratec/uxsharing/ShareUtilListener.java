/*
 * Belongs to one image share: every activity result UnityHost reports reaches it, and only its own
 * request code deletes the file and unregisters it.
 */
package com.velratec.uxsharing;

import android.content.Intent;

import com.velratec.uxbase.UnityHost;
import com.velratec.uxbase.UnityHostListener;

import java.io.File;

/*
* Deletes the file of one share when the chooser started for its request code comes back. */
public final class ShareUtilListener implements UnityHostListener {
    private int _requestCode;
    private File _file;

    public ShareUtilListener( int requestCode, File file ) {
        _requestCode = requestCode;
        _file = file;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // Results of other requests, such as another activity started through UnityHost, leave the
        // file in place.
        if ( requestCode == _requestCode ) {
            _file.delete();
            UnityHost.getInstance().removeListener( this );
        }
    }
}
