/*
 * Checks the gallery and the picture viewer against pictures saved through
 * BitmapProvider.storeExternalMemory and read back from MediaStore. savePictures writes small
 * JPEGs of different colours. storedPaths lists the MediaStore rows by datetaken. openGallery and
 * openImage build the screens and wait until their background loading has shown something. swipe
 * sends a down/up pair that moves only along x. Tests cover newest-first order, the empty tip,
 * multi-select delete, opening a picture with its neighbours decoded, swipe bounds and sharing.
 */
package com.torvato.guncamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ViewFlipper;

import com.torvato.guncamera.util.BitmapProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest extends AppTestBase {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Saves pictures as the camera does, oldest first; returns their files in that order. */
    private List<String> savePictures(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            // Adds a different amount per picture so each saved JPEG has its own colour.
            frame.eraseColor(0xff203040 + i * 0x300000);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            assertTrue(new BitmapProvider(jpeg.toByteArray()).storeExternalMemory(context, 90));
            // Spaces the saves apart so datetaken, which storedPaths sorts on, gives back save
            // order.
            Thread.sleep(5);
        }
        return storedPaths();
    }

    private List<String> storedPaths() {
        List<String> paths = new ArrayList<>();
        // Ascending datetaken puts the oldest picture at index 0, the order savePictures returns.
        try (Cursor rows = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_data"}, null, null, "datetaken")) {
            while (rows.moveToNext()) {
                paths.add(rows.getString(0));
            }
        }
        return paths;
    }

    private GalleryActivity openGallery() throws Exception {
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        // Loading is done once loader_layout is GONE. Only then are the grid and tip visibilities
        // final.
        await(() -> gallery.findViewById(R.id.loader_layout).getVisibility() == View.GONE);
        return gallery;
    }

    private ImageActivity openImage(int position) throws Exception {
        Intent intent = new Intent(context, ImageActivity.class).putExtra("position", position);
        ImageActivity image = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
        // The viewer is ready once the flipper holds at least one child view.
        await(() -> ((ViewFlipper) image.findViewById(R.id.view_flipper)).getChildCount() > 0);
        return image;
    }

    private static void swipe(ImageActivity image, float fromX, float toX) {
        // Only x changes. Going from 300 to 100 moves to the next picture, 100 to 300 moves back,
        // and equal x leaves the shown picture in place.
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 50, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, toX, 50, 0));
    }

    @Test
    public void galleryShowsSavedPicturesNewestFirstWithThumbnails() throws Exception {
        List<String> paths = savePictures(3);

        GalleryActivity gallery = openGallery();

        assertEquals(View.VISIBLE, gallery.findViewById(R.id.gallery_layout).getVisibility());
        assertEquals(View.GONE, gallery.findViewById(R.id.tip_layout).getVisibility());
        GridView grid = gallery.findViewById(R.id.gallery_list);
        assertEquals(3, grid.getAdapter().getCount());
        // Newest first: the last saved path is at grid position 0 and the first saved at position
        // 2.
        assertEquals(paths.get(2), gallery.mediaStorage.images.get(0).path);
        assertEquals(paths.get(0), gallery.mediaStorage.images.get(2).path);
        // The thumbnail in the first cell must already be decoded.
        assertNotNull(((ImageView) grid.getChildAt(0).findViewById(R.id.thumbImage)).getDrawable());
    }

    @Test
    public void emptyGalleryShowsTheTip() throws Exception {
        GalleryActivity gallery = openGallery();

        assertEquals(View.VISIBLE, gallery.findViewById(R.id.tip_layout).getVisibility());
        assertEquals(View.GONE, gallery.findViewById(R.id.gallery_layout).getVisibility());
    }

    @Test
    public void selectedPicturesAreDeletedAfterYes() throws Exception {
        List<String> paths = savePictures(3);
        GalleryActivity gallery = openGallery();
        GridView grid = gallery.findViewById(R.id.gallery_list);
        View trash = gallery.findViewById(R.id.trash);
        // With nothing selected, the trash opens no dialog.
        trash.performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A long press on cell 0 starts selection mode: its check shows and the trash becomes
        // visible.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.itemCheckBox).getVisibility());
        assertEquals(View.VISIBLE, trash.getVisibility());
        // As the grid scrolls it hands a cell to another picture: the check follows the selection.
        View cell = grid.getChildAt(0);
        // Binding position 2 into the recycled cell hides the check, and binding position 0 again
        // shows it.
        grid.getAdapter().getView(2, cell, grid);
        assertEquals(View.GONE, cell.findViewById(R.id.itemCheckBox).getVisibility());
        grid.getAdapter().getView(0, cell, grid);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.itemCheckBox).getVisibility());
        // In selection mode taps toggle. Position 1 is added, and position 2 is added and then
        // removed, leaving 0 and 1 selected with no viewer opened.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        assertEquals(View.GONE, grid.getChildAt(2).findViewById(R.id.itemCheckBox).getVisibility());
        assertNull(shadowOf(gallery).getNextStartedActivity());

        ListAdapter shown = grid.getAdapter();
        View deletedCell = grid.getChildAt(1);
        // Confirming deletes grid positions 0 and 1, the two newest pictures, which are paths 2
        // and 1 in save order.
        trash.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The deleted cell is hidden at once. Binding an undeleted position into that same cell
        // makes it visible again, so the hidden state doesn't carry over to a recycled cell.
        assertEquals(View.GONE, deletedCell.getVisibility());
        assertEquals(View.VISIBLE, shown.getView(2, deletedCell, grid).getVisibility());

        assertEquals(context.getString(R.string.delete_success_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, trash.getVisibility());
        // Only the oldest picture is left, both in MediaStore and on disk.
        assertEquals(List.of(paths.get(0)), storedPaths());
        assertTrue(new File(paths.get(0)).exists());
        assertFalse(new File(paths.get(1)).exists());
        assertFalse(new File(paths.get(2)).exists());
        // The adapter count is waited for rather than asserted right away.
        await(() -> grid.getAdapter().getCount() == 1);
    }

    @Test
    public void tappedThumbnailOpensThatPictureWithItsNeighboursDecoded() throws Exception {
        savePictures(3);
        GalleryActivity gallery = openGallery();
        GridView grid = gallery.findViewById(R.id.gallery_list);
        // Outside selection mode, a tap starts ImageActivity with the tapped position in the
        // "position" extra.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent opened = shadowOf(gallery).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), opened.getComponent().getClassName());

        ImageActivity image = openImage(opened.getIntExtra("position", -1));

        ViewFlipper flipper = image.findViewById(R.id.view_flipper);
        // Position 1 of three pictures is shown, with both neighbours decoded.
        assertEquals(1, flipper.getDisplayedChild());
        for (int i = 0; i < 3; i++) {
            assertNotNull(((ImageView) flipper.getChildAt(i)).getDrawable());
        }
        swipe(image, 300, 100);
        assertEquals(2, flipper.getDisplayedChild());
        // Two steps from the shown picture a picture is let go; it is decoded again on the way back.
        assertNull(((ImageView) flipper.getChildAt(0)).getDrawable());
        swipe(image, 100, 300);
        assertNotNull(((ImageView) flipper.getChildAt(0)).getDrawable());
    }

    @Test
    public void swipesStopAtTheFirstAndLastPicture() throws Exception {
        savePictures(2);
        // A swipe before the pictures are listed does nothing.
        swipe(Robolectric.buildActivity(ImageActivity.class).create().get(), 300, 100);
        ImageActivity image = openImage(0);
        ViewFlipper flipper = image.findViewById(R.id.view_flipper);

        // Swiping back from the first picture stays at 0. Two forward swipes over two pictures
        // stop at 1. A swipe with no horizontal movement changes nothing.
        swipe(image, 100, 300);
        assertEquals(0, flipper.getDisplayedChild());
        swipe(image, 300, 100);
        swipe(image, 300, 100);
        assertEquals(1, flipper.getDisplayedChild());
        swipe(image, 100, 100);
        assertEquals(1, flipper.getDisplayedChild());
    }

    @Test
    public void shareSendsTheShownPictureFile() throws Exception {
        List<String> paths = savePictures(2);
        ImageActivity image = openImage(0);
        // Opened at position 0, the newest picture, which is paths[1]. One forward swipe shows
        // position 1, which is paths[0].
        swipe(image, 300, 100);

        image.findViewById(R.id.share_button).performClick();

        Intent chooser = shadowOf(image).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The stream is a file Uri of the shown picture, and the send intent is wrapped in a
        // chooser.
        assertEquals(Uri.fromFile(new File(paths.get(0))), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
