package com.torvato.guncamera;

import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;

import com.torvato.guncamera.model.Gun;
import com.torvato.guncamera.model.GunType;
import com.torvato.guncamera.util.AdmobProvider;
import com.torvato.guncamera.util.SoundEffect;
import com.torvato.guncamera.util.Statistics;

import java.util.ArrayList;
import java.util.Random;

/**
 * Two-level gun picker: gun types are the groups and the guns of each type are the children. The
 * activity itself handles child clicks.
 */
public class GunTypesActivity extends ExpandableListActivity {

    protected Context context;
    protected SettingsPreferences preferences;

    private ImageButton backButton;

    // data structures used...
    private ArrayList<GunType> parentItems = new ArrayList<GunType>();
    private ArrayList<Object> childItems = new ArrayList<Object>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.gun_types);
        context = getApplicationContext();
        preferences = SettingsPreferences.getInstance(context);

        // getting the ExpandableListView
        ExpandableListView expandableList = getExpandableListView();
        // setting the divider and height
        expandableList.setDividerHeight(2);
        expandableList.setGroupIndicator(null);
        expandableList.setSoundEffectsEnabled(false);
        expandableList.setClickable(true);

        // setting the list adapter
        setGroupParents();
        // childItems must stay parallel to parentItems: entry i holds the guns of
        // availableTypes[i]. Both methods append, so each runs once per onCreate.
        setChildData();
        TypesExpandableAdapter adapter = new TypesExpandableAdapter(parentItems, childItems);
        adapter.setInflater((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE), this);
        expandableList.setAdapter(adapter);
        expandableList.setOnChildClickListener(this);
        // A long press on a type row opens that type's own list.
        expandableList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                long packed = getExpandableListView().getExpandableListPosition(position);
                if (ExpandableListView.getPackedPositionType(packed) != ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                    return false;
                }
                playButtonSound();
                Intent i = new Intent(context, GunsActivity.class);
                i.putExtra("type", ExpandableListView.getPackedPositionGroup(packed));
                startActivity(i);
                return true;
            }
        });

        backButton = (ImageButton) findViewById(R.id.back_button);
        backButton.setSoundEffectsEnabled(false);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                playButtonSound();
                onBackPressed();
            }
        });

        installAdmob();
    }


	/*
     * Here we set up all the data that is to be displayed in the first tier.
	 * These are basically the Major categories for which sub-data has to be
	 * saved.
	 */

    public void setGroupParents() {
        for (GunType type : preferences.availableTypes) {
            parentItems.add(type);
        }
    }


	/*
	 * Here we set up all the data that is to be displayed in the second
	 * tier...these will be the details of each sub data that will saved under
	 * major categories.
	 */

    public void setChildData() {

        // for each category we have a list of sub items; create that list and
        // put it in the main child list
        for(int i = 0; i < preferences.availableTypes.length; i++) {
            Gun[] guns = preferences.getAvailableGuns(i);
            ArrayList<Gun> child = new ArrayList<Gun>();
            for (Gun gun: guns) {
                child.add(gun);
            }
            childItems.add(child);
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        playButtonSound();
        // As in GunsActivity, a click on the gun that is already selected only plays the sound.
        if (preferences.getSelectedGunPosition() != childPosition
                || preferences.getSelectedTypePosition() != groupPosition) {
            Statistics.trackEvent(context, "select gun");
            preferences.setSelectedGun(groupPosition, childPosition);
            parent.invalidateViews();
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // GunsActivity may have changed the selection, so the markers are bound again.
        getExpandableListView().invalidateViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
        Statistics.trackActivityStart(this);
    }
    @Override
    public void onStop() {
        super.onStop();
        Statistics.trackActivityStop(this);
    }

    /**
     * Returns a value in min..max with both ends included. max - min + 1 must be positive or
     * nextInt throws.
     */
    private static int randInt(int min, int max) {

        Random rand = new Random();

        return rand.nextInt((max - min) + 1) + min;
    }

    public void playButtonSound() {
        SoundEffect sound = new SoundEffect(context, R.raw.sound_buttons);
        sound.playSound();
    }

    public void installAdmob() {
        AdmobProvider.loadAdTo(R.id.admob_container, this);
        // randInt(0, 10) gives 11 equal outcomes and values 3..10 load the popup, so it appears on
        // about 8 of 11 visits.
        int rand = randInt(0, 10);
        if (rand > 2) {
            AdmobProvider.loadPopup(this);
        }
    }
}
