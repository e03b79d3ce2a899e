/*
 * Checks how SettingsPreferences picks and stores the back-camera picture size, and how it maps a
 * type position to its gun array. installWith resets the singleton, sets the picture sizes
 * Robolectric's camera reports, and runs install for a 1280 x 720 screen. Dimensions come back as
 * height by width.
 */
package com.torvato.guncamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.hardware.Camera;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SettingsPreferencesTest extends AppTestBase {

    /** What install() picks from these picture sizes for a 1280 x 720 screen. */
    private static String installWith(String pictureSizes) throws Exception {
        // Reset on each call so the three installs in one test don't share an instance.
        setStatic(SettingsPreferences.class, "instance", null);
        Camera device = Camera.open();
        Camera.Parameters parameters = device.getParameters();
        parameters.set("picture-size-values", pictureSizes);
        device.setParameters(parameters);
        device.release();
        SettingsPreferences preferences = SettingsPreferences.getInstance(RuntimeEnvironment.getApplication());
        preferences.install(1280, 720);
        return preferences.backDimension;
    }

    @Test
    public void installPicksSameRatioElseClosestLargerElseFirst() throws Exception {
        // 1280x720 is 16:9, so 1920x1080 matches the ratio. The second list has no 16:9 size, so
        // the closest larger one, 1600x1200, is picked over 2048x1536. In the third list neither
        // size is larger than the screen, so the first one, 640x480, is picked.
        assertEquals("1080 x 1920", installWith("1920x1080,1440x1080,3840x2160"));
        assertEquals("1200 x 1600", installWith("640x480,1600x1200,2048x1536"));
        assertEquals("480 x 640", installWith("640x480,320x240"));
    }

    @Test
    public void storedDimensionIsReadAsHeightByWidth() {
        RuntimeEnvironment.getApplication().getSharedPreferences("GUN_CAMERA_SETTINGS", Context.MODE_PRIVATE)
                .edit().putBoolean("isInstalled", true).putString("backDimension", "1080 x 1920").commit();

        SettingsPreferences preferences = SettingsPreferences.getInstance(RuntimeEnvironment.getApplication());

        // "1080 x 1920" is read as height first, then width.
        assertEquals(1920, preferences.backWidth);
        assertEquals(1080, preferences.backHeight);
    }

    @Test
    public void unknownTypeFallsBackToAssaultRifles() {
        SettingsPreferences preferences = SettingsPreferences.getInstance(RuntimeEnvironment.getApplication());
        // Positions 8 and -1 fall outside the eight types and get the assault array itself, the
        // same instance. Position 4 is the group that lists VKS first.
        assertSame(preferences.availableAssault, preferences.getAvailableGuns(8));
        assertSame(preferences.availableAssault, preferences.getAvailableGuns(-1));
        assertEquals("VKS", preferences.getAvailableGuns(4)[0].name);
    }
}
