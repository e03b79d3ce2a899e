/*
 * Drives CameraActivity through Robolectric and checks what the user sees and what reaches the
 * camera: the gun and picture size chosen on first run, shot effects, flash rules, hand and scope
 * modes, zoom steps, saving a picture, and capture with no back camera. start builds the activity
 * and reports its surface ready. select writes a selection into SettingsPreferences, then pauses
 * and resumes the activity. Camera state is read back from SniperCamera's static camera through
 * AppTestBase.
 */
package com.torvato.guncamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.database.Cursor;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;

import com.torvato.guncamera.host.Host;
import com.torvato.guncamera.host.JpegCamera;
import com.torvato.guncamera.util.SniperCamera;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVibrator;

import java.io.File;
import java.time.Duration;

public class CameraActivityTest extends AppTestBase {

    private ActivityController<CameraActivity> controller;
    private CameraActivity activity;

    private void start() {
        controller = Robolectric.buildActivity(CameraActivity.class).setup();
        activity = controller.get();
        Host.surfaceReady(activity, R.id.surface);
    }

    /** Selects a gun as the gun picker does, then comes back to the camera screen. */
    private void select(int type, int gun) {
        SettingsPreferences.getInstance().setSelectedGun(type, gun);
        controller.pause().resume();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private static void touch(View view) {
        // A single ACTION_DOWN at (10, 10), with no ACTION_UP, is what fires a shot in these
        // tests.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    private ShadowVibrator vibrator() {
        return shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
    }

    private static String flashMode() throws Exception {
        return camera().getParameters().getFlashMode();
    }

    @Test
    public void firstRunSelectsM4A1AndShowsItsHand() {
        start();

        SettingsPreferences preferences = SettingsPreferences.getInstance();
        // On first run M4 A1 sits at gun position 6 of type 0.
        assertEquals("M4 A1", preferences.getSelectedGun().name);
        assertEquals(0, preferences.getSelectedTypePosition());
        assertEquals(6, preferences.getSelectedGunPosition());
        // Robolectric's camera offers 320x240, 640x480 and 800x600: 640x480 is the closest larger.
        assertEquals("480 x 640", preferences.backDimension);
        assertEquals(R.raw.hand_m4_a1, shadowOf(view(R.id.gun).getBackground()).getCreatedFromResId());
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // First run also raises the music stream to its maximum volume.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void shotPlaysSoundBlinksTorchRecoilsAndVibrates() throws Exception {
        start();
        select(0, 3); // AK-47

        touch(view(R.id.gun));

        assertTrue(playedSound(R.raw.sound_ak_47));
        // The torch is on right after the shot and off again after 30 ms of looper time. A shot
        // vibrates for 50 ms.
        assertEquals("torch", flashMode());
        assertTrue(view(R.id.gun).getAnimation() instanceof TranslateAnimation);
        assertEquals(50, vibrator().getMilliseconds());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        assertEquals("off", flashMode());
    }

    @Test
    public void flashRuleFollowsGunAndMode() throws Exception {
        start();
        select(0, 1); // M16: no flash
        touch(view(R.id.gun));
        // A gun without flash leaves the flash mode at auto after a shot.
        assertEquals("auto", flashMode());

        select(0, 3); // AK-47: flash in scope mode too
        view(R.id.zoom_button).performClick();
        touch(view(R.id.gun_scope));
        assertEquals("torch", flashMode());
        // Lets the AK-47's torch go off, so the later "off" check belongs to the VKS shot and not
        // to this one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));

        select(4, 0); // VKS: a sniper flashes in hand mode only
        view(R.id.zoom_button).performClick();
        touch(view(R.id.sniper_scope));
        assertTrue(playedSound(R.raw.sound_vks));
        // A VKS shot from the sniper scope plays its sound but leaves the flash off. The same gun
        // fired from the hand view turns the torch on.
        assertEquals("off", flashMode());
        view(R.id.zoom_button).performClick();
        touch(view(R.id.gun));
        assertEquals("torch", flashMode());
    }

    @Test
    public void zoomButtonSwitchesHandAndScopeMode() {
        start();
        // The first click goes from hand to scope mode, and the second one comes back. A
        // non-sniper scope keeps zoom_in hidden.
        view(R.id.zoom_button).performClick();
        assertEquals(View.VISIBLE, view(R.id.gun_scope).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.gun).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.zoom_in).getVisibility());
        view(R.id.zoom_button).performClick();
        assertEquals(View.INVISIBLE, view(R.id.gun_scope).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.gun).getVisibility());

        // A sniper uses sniper_scope with both zoom buttons visible, and gun_scope stays hidden.
        select(4, 0); // VKS
        view(R.id.zoom_button).performClick();
        assertEquals(View.VISIBLE, view(R.id.sniper_scope).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.zoom_in).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.zoom_out).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.gun_scope).getVisibility());

        select(0, 4); // SA-805 has no scope image
        // The selection change alone, applied through select's pause and resume, hides the zoom
        // button.
        assertEquals(View.GONE, view(R.id.zoom_button).getVisibility());
    }

    @Test
    public void zoomButtonsStepByTwoWithinCameraMax() throws Exception {
        // Builds the activity without start so the device's zoom parameters can be changed between
        // setup and Host.surfaceReady, which start runs back to back.
        controller = Robolectric.buildActivity(CameraActivity.class).setup();
        activity = controller.get();
        Camera.Parameters device = camera().getParameters();
        // Marks zoom as supported with a maximum of 5.
        device.set("zoom-supported", "true");
        device.set("max-zoom", "5");
        camera().setParameters(device);
        Host.surfaceReady(activity, R.id.surface);
        select(4, 0);
        view(R.id.zoom_button).performClick();

        // Steps are 2 starting from 0. Zooming in gives 2 and 4, and a third step would be 6,
        // above max 5, so it stays at 4. Zooming out gives 2 and 0, and then stays at 0.
        int[] expected = {2, 4, 4};
        for (int level : expected) {
            view(R.id.zoom_in).performClick();
            assertEquals(level, camera().getParameters().getZoom());
        }
        expected = new int[] {2, 0, 0};
        for (int level : expected) {
            view(R.id.zoom_out).performClick();
            assertEquals(level, camera().getParameters().getZoom());
        }
    }

    /**
     * The JpegCamera shadow provides the captured frame whose colour is compared against
     * JpegCamera.FRAME_COLOR. Native graphics mode is needed to decode the saved file and read its
     * pixels.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = JpegCamera.class)
    public void savePictureMergesHandAndRegistersIt() throws Exception {
        start();
        Camera camera = camera();

        view(R.id.save_button).performClick();
        // Saving runs off the main thread. Once it has asked for autofocus, the 70 ms vibration
        // has already happened.
        await(() -> shadowOf(camera).hasRequestedAutoFocus());
        assertEquals(70, vibrator().getMilliseconds());
        // Reporting focus success lets the capture finish: the preview restarts, a 230 ms
        // vibration follows, and exactly one file is saved.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);

        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(230, vibrator().getMilliseconds());
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Gun Camera").listFiles();
        assertEquals(1, saved.length);
        // 640x480 decoded at half size and turned upright; the red hand stands at the bottom centre.
        Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
        // Half of 640x480 is 320x240, and turning it upright swaps the sides to 240 wide by 320
        // high.
        assertEquals(240, picture.getWidth());
        assertEquals(320, picture.getHeight());
        // (120, 315) is the middle of the width, 5 px above the bottom edge. The red of the hand
        // must dominate there.
        int bottom = picture.getPixel(120, 315);
        assertTrue(Color.red(bottom) > 140 && Color.green(bottom) < 80);
        // The corner pixel must keep the frame's red within 8 levels, which allows for JPEG loss.
        assertEquals(Color.red(JpegCamera.FRAME_COLOR), Color.red(picture.getPixel(5, 5)), 8);
        // The saved file must also be registered in MediaStore, with its path and the "Gun Camera"
        // bucket.
        try (Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {"_data", "bucket_display_name"}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(saved[0].getAbsolutePath(), row.getString(0));
            assertEquals("Gun Camera", row.getString(1));
        }
    }

    @Test
    public void shotsWithoutBackCameraSaveNothing() throws Exception {
        // Marks the app as already installed with an empty back dimension. With that, startup
        // leaves SniperCamera.terminate set, as asserted below.
        RuntimeEnvironment.getApplication().getSharedPreferences("GUN_CAMERA_SETTINGS", Context.MODE_PRIVATE)
                .edit().putBoolean("isInstalled", true).putString("backDimension", "").commit();
        start();
        assertTrue((Boolean) getStatic(SniperCamera.class, "terminate"));

        // The save button's capture, twice, run here instead of on its own thread.
        CameraActivity.CameraRunnable capture = activity.new CameraRunnable();
        // Running the capture twice checks that a repeated capture does nothing as well: no
        // vibration, and no picture folder is created.
        capture.run();
        capture.run();

        assertFalse(vibrator().isVibrating());
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Gun Camera").exists());
    }
}
