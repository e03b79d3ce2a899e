/*
 * Shows the guns of one type as a list and lets the user pick one as the selected gun. The
 * selection lives only in SettingsPreferences as a pair of type index and gun position. Both the
 * adapter and the click handler compare against that pair to decide which row shows the
 * gun_selected marker. Each click also plays a button sound, and onStart/onStop report the screen
 * to Statistics.
 */
package com.torvato.guncamera;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvato.guncamera.model.Gun;
import com.torvato.guncamera.util.AdmobProvider;
import com.torvato.guncamera.util.DebugLogger;
import com.torvato.guncamera.util.SoundEffect;
import com.torvato.guncamera.util.Statistics;

public class GunsActivity extends Activity {

	private ListView listView;
	protected Context context;
	private int typePosition;
	protected SettingsPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guns);

		context = this.getApplicationContext();
		preferences = SettingsPreferences.getInstance(context);

		// A missing extra falls back to type 0.
		typePosition = getIntent().getIntExtra("type", 0);
		DebugLogger.log("opened gun type page " + typePosition);
		// A row's list position is what gets stored as the selected gun position, so the pair
		// (typePosition, row index) identifies the selection.
		Gun[] guns = preferences.getAvailableGuns(typePosition);

		listView = (ListView) findViewById(R.id.gun_list);
		GunListAdapter adapter = new GunListAdapter(GunsActivity.this, R.layout.gun,
				guns);
		listView.setAdapter(adapter);
		
		installAdmob();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// This runs on every resume, and setOnItemClickListener replaces any earlier listener, so
		// only one is attached at a time.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> adapter, View v, final int i, long id) {
				DebugLogger.log("click gunPosition " + i);
				playButtonSound();
				// When the clicked row already matches both stored indexes, only the sound plays.
				// The type is compared too because index 2 on this page and index 2 on another
				// type page are different guns.
				if (preferences.getSelectedGunPosition() != i
						|| preferences.getSelectedTypePosition() != typePosition) {

					Statistics.trackEvent(context, "select gun");

					preferences.setSelectedGun(typePosition, i);

					try {
						DebugLogger.log("childes " + listView.getChildCount());
						// Only rows currently laid out are children, so the marker is hidden on
						// those directly. Rows scrolled off are reset by getView when they are
						// rebound.
						for (int p = 0; p < listView.getChildCount(); p++) {
							View child = listView.getChildAt(p);
							child.findViewById(R.id.gun_selected).setVisibility(View.GONE);
						}
					} catch (Throwable e) {
						DebugLogger.log("click unselect problem");
						e.printStackTrace();
					}
					View selectView = v.findViewById(R.id.gun_selected);
					selectView.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private class GunListAdapter extends ArrayAdapter<Gun> {
		public GunListAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		public GunListAdapter(Context context, int resource, Gun[] guns) {
			super(context, resource, guns);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Reuses a recycled row when one is given, otherwise inflates the gun layout with no
			// parent.
			if (v == null) {
				LayoutInflater vi = LayoutInflater.from(getContext());
				v = vi.inflate(R.layout.gun, null);
			}
			Gun gun = getItem(position);
			if (gun != null) {
				TextView tt = (TextView) v.findViewById(R.id.title);
				if (tt != null) {
					tt.setText(gun.name);
				}
				ImageView gunIcon = (ImageView) v.findViewById(R.id.gun_icon);
				if (gunIcon != null) {
					gunIcon.setBackgroundResource(gun.iconResource);
				}
				ImageView gunSelected = (ImageView) v.findViewById(R.id.gun_selected);
				if (gunSelected != null) {
					// This is the same pair test as the click handler, so rebound rows agree with
					// the marks set on click.
					if (position == preferences.getSelectedGunPosition()
							&& typePosition == preferences.getSelectedTypePosition()) {
						gunSelected.setVisibility(View.VISIBLE);
					} else {
						gunSelected.setVisibility(View.GONE);
					}
				}
			}
			return v;
		}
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

	public void playButtonSound() {
		SoundEffect s = new SoundEffect(context, R.raw.sound_buttons);
		s.playSound();
	}
	
	public void installAdmob() {
		AdmobProvider.loadAdTo(R.id.admob_container, this);
	}
}
