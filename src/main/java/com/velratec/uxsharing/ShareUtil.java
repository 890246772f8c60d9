/*
 * Opens the system share chooser for text alone, or for text with a PNG image first written to a
 * temporary file in the public downloads folder. Image shares are started for a result: each gets
 * a fresh request code from UnityHost, and a listener holding that code and the file is registered
 * before the chooser opens. The chooser title comes from a shared caption.
 */
package com.velratec.uxsharing;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.velratec.uxbase.UnityHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ShareUtil {

    private static String TAG = "uxShareUtil";
    /**
     * Shared by every share call as the chooser title; null is allowed.
     */
    private static String _caption = null;
    /**
     * Names the file tmp plus a random part plus .png; on IOException it logs and returns null,
     * and the share methods then do nothing.
     */
    private static File CreateTemporaryFile()
    {
        File outputFile = null;
        final File outputDir = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS );
        try
        {
            outputFile = File.createTempFile( "tmp", ".png", outputDir );
        }
        catch( IOException e )
        {
            Log.d( TAG, e.getMessage() );
        }
        return outputFile;
    }

    public static String getCaption() {
        return _caption;
    }

    public static void setCaption(String value) {
        _caption = value;
    }

    public static void shareText( String text )
    {
        Intent sendIntent = new Intent();
        sendIntent.setAction( Intent.ACTION_SEND );
        sendIntent.putExtra( Intent.EXTRA_TEXT, text );
        sendIntent.setType( "text/plain" );

        // Started without a request code, so no result is tracked and no file is involved.
        UnityHost.getInstance().startActivity( Intent.createChooser(sendIntent, _caption) );
    }

    public static void shareTextAndRawPng( String text, byte[] data )
    {
        File outputFile = CreateTemporaryFile();
        if( outputFile != null )
        {
            try( FileOutputStream out = new FileOutputStream( outputFile ) )
            {
                // The bytes are written as given; they are not checked to be a PNG.
                out.write( data );
            }
            catch( Exception e )
            {
                // A file that could not be written is deleted and nothing is shared.
                Log.d( TAG, e.getMessage() );
                outputFile.delete();
                return;
            }

            Intent sendIntent = new Intent();
            sendIntent.setAction( Intent.ACTION_SEND );
            if( text != null ) { sendIntent.putExtra( Intent.EXTRA_TEXT, text ); }
            sendIntent.putExtra( Intent.EXTRA_STREAM, Uri.fromFile(outputFile) );
            sendIntent.setType( "image/png" );

            UnityHost uhost = UnityHost.getInstance();

            int requestCode = uhost.getNextResultCode();
            // Registered before startActivityForResult so it is in place when the result for
            // requestCode is relayed.
            uhost.addListener( new ShareUtilListener( requestCode, outputFile) );
            uhost.startActivityForResult( Intent.createChooser(sendIntent, _caption), requestCode );
        }
    }

    public static void shareTextAndImage( String text, Bitmap bitmap )
    {
        File outputFile = CreateTemporaryFile();
        if( outputFile != null )
        {
            try( FileOutputStream out = new FileOutputStream( outputFile ) )
            {
                // A false return from compress is turned into an IOException so it takes the same
                // delete-and-return path as a write error; the quality 100 has no effect on PNG
                // output.
                if( !bitmap.compress( Bitmap.CompressFormat.PNG, 100, out ) ) { throw new IOException( "PNG compression failed" ); }
            }
            catch( Exception e )
            {
                Log.d( TAG, e.getMessage() );
                outputFile.delete();
                return;
            }

            Intent sendIntent = new Intent();
            sendIntent.setAction( Intent.ACTION_SEND );
            // Unlike shareTextAndRawPng, the text extra is added even when null.
            sendIntent.putExtra( Intent.EXTRA_TEXT, text );
            sendIntent.putExtra( Intent.EXTRA_STREAM, Uri.fromFile(outputFile) );
            sendIntent.setType( "image/png" );

            UnityHost uhost = UnityHost.getInstance();

            int requestCode = uhost.getNextResultCode();
            uhost.addListener( new ShareUtilListener( requestCode, outputFile) );
            uhost.startActivityForResult( Intent.createChooser(sendIntent, _caption), requestCode );
        }
    }
}
