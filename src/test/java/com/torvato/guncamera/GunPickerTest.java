/*
 * Covers choosing guns through GunTypesActivity and GunsActivity, the button sound, ad banners and
 * back buttons. markedRows counts visible selection markers among the views a list has laid out.
 * The first test goes from the camera's guns button to the types list, expands a group, taps a
 * child, and resumes the camera to check its hand image. The second opens one type's guns with a
 * long press on its group.
 */
package com.torvato.guncamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;
import com.torvato.guncamera.util.AdmobProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class GunPickerTest extends AppTestBase {

    /**
     * getChildCount covers only the rows currently laid out, not every item in the adapter.
     */
    private static int markedRows(android.widget.AbsListView list) {
        int marked = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.gun_selected).getVisibility() == View.VISIBLE) {
                marked++;
            }
        }
        return marked;
    }

    @Test
    public void pickingAGunInTheTypesListSelectsItForTheCamera() {
        ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class).setup();
        camera.get().findViewById(R.id.guns_button).performClick();
        Intent next = shadowOf(camera.get()).getNextStartedActivity();
        GunTypesActivity types = Robolectric.buildActivity(GunTypesActivity.class, next).setup().get();
        ExpandableListView list = types.getExpandableListView();
        // The types list has eight groups.
        assertEquals(8, list.getExpandableListAdapter().getGroupCount());

        list.expandGroup(4);
        // Idling lets the expanded children be laid out before their flat position is used.
        shadowOf(Looper.getMainLooper()).idle();
        // Converts group 4, child 0 into a flat list index. Subtracting the first visible position
        // turns it into the index of the attached row.
        int vks = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(4, 0));
        View row = list.getChildAt(vks - list.getFirstVisiblePosition());
        list.performItemClick(row, vks, 0);
        shadowOf(Looper.getMainLooper()).idle();

        SettingsPreferences preferences = SettingsPreferences.getInstance();
        assertEquals("VKS", preferences.getSelectedGun().name);
        // The chosen type is also stored under "selectedType" in GUN_CAMERA_SETTINGS.
        assertEquals(4, types.getSharedPreferences("GUN_CAMERA_SETTINGS", 0).getInt("selectedType", -1));
        assertEquals(View.VISIBLE, list.getChildAt(vks - list.getFirstVisiblePosition()).findViewById(R.id.gun_selected).getVisibility());
        assertEquals(1, markedRows(list));
        // After resuming, the camera shows the VKS hand.
        camera.pause().resume();
        assertEquals(R.raw.hand_vks, shadowOf(camera.get().findViewById(R.id.gun).getBackground()).getCreatedFromResId());
    }

    @Test
    public void longPressOnATypeOpensItsGunsAndATapSelectsOne() {
        Robolectric.buildActivity(CameraActivity.class).setup();
        GunTypesActivity types = Robolectric.buildActivity(GunTypesActivity.class).setup().get();
        ExpandableListView typeList = types.getExpandableListView();
        View handguns = typeList.getChildAt(6);
        // A long press on group row 6 starts GunsActivity with extra "type" set to 6.
        typeList.getOnItemLongClickListener().onItemLongClick(typeList, handguns, 6, 6);
        Intent next = shadowOf(types).getNextStartedActivity();
        assertEquals(6, next.getIntExtra("type", -1));

        GunsActivity guns = Robolectric.buildActivity(GunsActivity.class, next).setup().get();
        ListView list = guns.findViewById(R.id.gun_list);
        // Type 6 has six guns.
        assertEquals(6, list.getCount());
        // No row is marked yet: first run selected type 0, gun 6, and this list shows type 6.
        assertEquals(0, markedRows(list));
        // Tapping row 2 selects Desert Eagle and moves the single marker onto that row.
        list.performItemClick(list.getChildAt(2), 2, 2);

        assertEquals("Desert Eagle", SettingsPreferences.getInstance().getSelectedGun().name);
        assertEquals(1, markedRows(list));
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.gun_selected).getVisibility());
    }

    @Test
    public void buttonsPlayTheButtonSound() {
        GunTypesActivity types = Robolectric.buildActivity(GunTypesActivity.class).setup().get();
        types.findViewById(R.id.back_button).performClick();
        assertTrue(playedSound(R.raw.sound_buttons));
    }

    @Test
    public void screensShowTheBannerAndAskForThePopup() throws Exception {
        Class<?>[] screens = {GalleryActivity.class, GunTypesActivity.class, GunsActivity.class};
        for (Class<?> screen : screens) {
            // Each screen, once set up, must hold exactly one AdView in its admob_container.
            Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
            LinearLayout container = activity.findViewById(R.id.admob_container);
            assertEquals(1, container.getChildCount());
            assertTrue(container.getChildAt(0) instanceof AdView);
        }
        // The stand-in finds no ad: the popup was asked for, and its failed load leaves none pending.
        assertNotNull(getStatic(AdmobProvider.class, "interstitial"));
        assertFalse(AdmobProvider.isLoadingInProcess());
    }

    @Test
    public void backButtonsCloseTheirScreens() {
        Class<?>[] screens = {GalleryActivity.class, GunTypesActivity.class};
        for (Class<?> screen : screens) {
            Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
            // Each back button must finish its own screen.
            activity.findViewById(R.id.back_button).performClick();
            assertTrue(activity.isFinishing());
        }
    }
}
