/*
 * Base class for the app's Robolectric tests. Before each test it resets static fields of
 * SettingsPreferences, SniperCamera and AdmobProvider through reflection, empties the camera
 * parameters Robolectric stores, calls Host.prepare, and records every media source that
 * ShadowMediaPlayer is asked about. Subclasses check sounds with playedSound, reach the static
 * camera with camera, and wait for background work with await, which drives the main looper
 * between polls.
 */
package com.torvato.guncamera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;

import com.torvato.guncamera.host.Host;
import com.torvato.guncamera.util.AdmobProvider;
import com.torvato.guncamera.util.SniperCamera;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The app's statics outlive a test in Robolectric: each test starts from a first run. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Filled by the media info provider installed in startFresh. JUnit makes a new instance for
     * each test, so sources recorded by earlier tests don't count.
     */
    protected final List<DataSource> played = new ArrayList<>();

    @Before
    public void startFresh() throws Exception {
        // Fields are looked up by name. Renaming any of these fields in the app makes
        // getDeclaredField throw NoSuchFieldException, and every test then fails during setup.
        setStatic(SettingsPreferences.class, "instance", null);
        setStatic(SniperCamera.class, "camera", null);
        setStatic(SniperCamera.class, "params", null);
        setStatic(SniperCamera.class, "terminate", false);
        setStatic(AdmobProvider.class, "interstitial", null);
        setStatic(AdmobProvider.class, "isLoadingInProcess", false);
        // Robolectric keeps each camera's parameters across tests too.
        ((Map<?, ?>) getStatic(ShadowCamera.class, "cameraParameters")).clear();
        Host.prepare();
        // Logs each source and answers it with a duration of 100 and no preparation delay, so
        // every sound resource the app prepares is accepted and recorded.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
    }

    /**
     * Passing null as the target restricts these helpers to static fields. An instance field would
     * make set and get throw NullPointerException.
     */
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    protected static Camera camera() throws Exception {
        return (Camera) getStatic(SniperCamera.class, "camera");
    }

    protected boolean playedSound(int rawResource) {
        // Matches the android.resource URI that MediaPlayer.create prepared for this package. A
        // sound played more than once still matches.
        return played.contains(DataSource.toDataSource("android.resource://com.torvato.guncamera/" + rawResource));
    }

    /** Runs the main looper until the app's background work has posted its result. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        // Runs at most 500 rounds with a 10 ms sleep between them, roughly five seconds plus
        // looper time, before the final assertion fails with "timed out".
        for (int i = 0; i < 500; i++) {
            // Idling first runs any results already posted to the main looper before the check.
            // The sleep gives the background thread time to move on.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
