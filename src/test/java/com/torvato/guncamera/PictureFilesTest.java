/*
 * Checks two picture helpers under native graphics: BitmapProvider rotating a bitmap it was
 * handed, and FileStorage writing a bitmap to a path and reporting the outcome as a boolean.
 */
package com.torvato.guncamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.torvato.guncamera.memory.FileStorage;
import com.torvato.guncamera.util.BitmapProvider;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureFilesTest extends AppTestBase {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void providerWorksOnACopyOfTheBitmapItRecycles() {
        Bitmap given = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        BitmapProvider provider = new BitmapProvider(given, context);
        // Turning the 40x30 bitmap by 90° makes it 30 wide. The caller's bitmap ends up recycled
        // while the provider's own stays usable, so a caller must not draw the given bitmap after
        // handing it over.
        provider.rotateBitmap(90);

        assertTrue(given.isRecycled());
        assertFalse(provider.getBitmap().isRecycled());
        assertEquals(30, provider.getBitmap().getWidth());
    }

    @Test
    public void bitmapIsWrittenToTheNamedFileOrReportedLost() {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        File file = new File(context.getCacheDir(), "frame");

        assertTrue(new FileStorage().writeBitmapToFile(file.getPath(), bitmap));
        assertTrue(file.length() > 0);
        // A path beneath a regular file can't be created, so the write returns false instead of
        // throwing.
        assertFalse(new FileStorage().writeBitmapToFile(new File(file, "frame").getPath(), bitmap));
    }
}
