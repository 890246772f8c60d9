/*
 * Checks ShareUtil's shares from the activity's side: each wraps an ACTION_SEND intent in an
 * ACTION_CHOOSER, text goes through startActivity, and images through startActivityForResult with
 * a host result code and a tmp…png file in the public Downloads directory. shared and streamOf
 * assert that common shape, and receiveResult hands a result back so the file's deletion, or its
 * survival, can be checked.
 */
package com.velratec.uxsharing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.velratec.uxbase.UnityHost;
import com.velratec.uxbase.UnityHostTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ShareUtilTest {
    /**
     * Compared byte for byte with the written file, so the bytes must reach it unchanged.
     */
    private static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 };
    private Activity activity;

    @Before
    public void bind() {
        activity = UnityHostTest.bindAsUnity().get();
    }

    private static Intent shared(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    private static File streamOf(Intent send) {
        assertEquals("image/png", send.getType());
        // The stream Uri's path is used as a file path, so it must point straight into Downloads.
        File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), file.getParentFile());
        assertTrue(file.getName().startsWith("tmp") && file.getName().endsWith(".png"));
        return file;
    }

    private void receiveResult(Intent request) {
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        // Idling the main looper lets the result reach UnityHost's listeners before the test
        // checks the file.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void textIsSharedInCaptionedChooser() {
        ShareUtil.setCaption("Share with");
        ShareUtil.shareText("hello");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Share with", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = shared(chooser);
        assertEquals("text/plain", send.getType());
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rawPngIsSharedAndDeletedWhenItsResultComes() throws Exception {
        ShareUtil.shareTextAndRawPng("look", PNG);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // getNextResultCode uses up a code, so one less than its return is the code the share just
        // took: the share takes 1030, this returns 1031; that holds only while nothing else draws
        // a code in between.
        assertEquals(UnityHost.getInstance().getNextResultCode() - 1, started.requestCode);
        Intent send = shared(started.intent);
        assertEquals("look", send.getStringExtra(Intent.EXTRA_TEXT));
        File file = streamOf(send);
        assertArrayEquals(PNG, Files.readAllBytes(file.toPath()));
        // The result comes back for the chooser's own request code, so ShareUtilListener deletes
        // the file.
        receiveResult(started.intent);
        assertFalse(file.exists());
    }

    @Test
    public void rawPngWithoutTextStaysUntilItsOwnResult() {
        // With null text the SEND intent carries no EXTRA_TEXT at all, not an empty one.
        ShareUtil.shareTextAndRawPng(null, PNG);
        Intent send = shared(shadowOf(activity).getNextStartedActivityForResult().intent);
        assertFalse(send.hasExtra(Intent.EXTRA_TEXT));
        Intent other = new Intent("com.velratec.test.PICK");
        // Code 3 differs from the share's code, so the listener ignores this result and the file
        // stays.
        UnityHost.getInstance().startActivityForResult(other, 3);
        receiveResult(other);
        assertTrue(streamOf(send).exists());
    }

    @Test
    public void bitmapIsSharedAsPng() {
        // Width 5 and height 7 differ, so a swap would fail; decoding the file back checks the
        // encoded size.
        ShareUtil.shareTextAndImage("pic", Bitmap.createBitmap(5, 7, Bitmap.Config.ARGB_8888));
        Intent send = shared(shadowOf(activity).getNextStartedActivityForResult().intent);
        assertEquals("pic", send.getStringExtra(Intent.EXTRA_TEXT));
        Bitmap decoded = BitmapFactory.decodeFile(streamOf(send).getPath());
        assertEquals(5, decoded.getWidth());
        assertEquals(7, decoded.getHeight());
    }
}
