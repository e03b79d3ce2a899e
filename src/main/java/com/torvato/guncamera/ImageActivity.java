/*
 * Full-screen viewer that pages through the stored pictures with horizontal swipes and can share
 * the one shown. onCreate lists the pictures on a background thread through MediaStorage and posts
 * threadFinishCallback back to the main thread. That callback builds one empty ImageView per
 * picture in the ViewFlipper, jumps to the start position and wires the share button.
 * currentPosition is both the flipper child index and the index into mediaStorage.images. Bitmaps
 * are decoded lazily for the current picture and its neighbours, with loadedImages recording which
 * children hold one.
 */
package com.torvato.guncamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.torvato.guncamera.memory.MediaStorage;
import com.torvato.guncamera.util.DebugLogger;
import com.torvato.guncamera.util.Statistics;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ImageActivity extends Activity {

	private ViewFlipper flipper;
	private float lastX;
	private int currentPosition = 0;
	private Context context;
	private MediaStorage mediaStorage;
	private Handler handler;
	private Map<Integer, Boolean> loadedImages = new HashMap<Integer, Boolean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image);
		context = this.getApplicationContext();

		try {
			Intent myIntent = getIntent();
			// If the intent has no extras, the exception is caught and viewing starts at picture
			// 0.
			currentPosition = myIntent.getExtras().getInt("position");
		} catch (Throwable e) {
			DebugLogger.log("error getting position");
		}

		mediaStorage = new MediaStorage(null, this.getApplicationContext());
		handler = new Handler();
		// Listing runs off the main thread. The Handler, created here on the main thread, brings
		// control back so views are touched only there.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				mediaStorage.getPictures(false);
				handler.post(new Runnable() {
					public void run() {
						DebugLogger.log("threadFinishCallback");
						threadFinishCallback();
					}
				});
			}
		});
		thread.start();
	}

	@Override
	protected void onPause() {
		mediaStorage.finish();
		super.onPause();
	}

	private void threadFinishCallback() {
		flipper = (ViewFlipper) findViewById(R.id.view_flipper);
		// Children are added at index i so that child index, image index and currentPosition all
		// line up. The views stay empty until loadImage fills them.
		for (int i = 0; i < mediaStorage.images.size(); i++) {
			ImageView image = new ImageView(this.getApplicationContext());
			flipper.addView(image, i);
		}
		flipper.setDisplayedChild(currentPosition);

		installButtons();
		loadMoreImages();
	}

	private void installButtons() {
		ImageButton button = (ImageButton) findViewById(R.id.share_button);
		button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				DebugLogger.log(mediaStorage.images.get(currentPosition).path + " id=" + currentPosition);
				Statistics.trackEvent(context, "share");
				// The picture at currentPosition is shared as a file Uri built from its path,
				// through a chooser so the user picks the receiving app.
				Uri uri = Uri.fromFile(new File(mediaStorage.images.get(currentPosition).path));

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				share.putExtra(Intent.EXTRA_STREAM, uri);
				share.setType("image/png");
				startActivity(Intent.createChooser(share, "Send image using.."));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();


	}

	@Override
	public boolean onTouchEvent(MotionEvent touchevent) {
		// A swipe is judged only from the x of the down and up events. Moves in between are
		// ignored, and any horizontal difference, however small, counts.
		switch (touchevent.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			lastX = touchevent.getX();
			break;
		}
		case MotionEvent.ACTION_UP: {
			// Until the pictures are listed there is no flipper to move.
			if (flipper == null)
				break;
			float currentX = touchevent.getX();
			// When the finger moved right, the viewer goes to the previous picture unless it is
			// already at the first.
			if (lastX < currentX) {
				if (flipper.getDisplayedChild() == 0)
					break;
				flipper.setInAnimation(this, R.anim.in_from_left);
				flipper.setOutAnimation(this, R.anim.out_to_right);
				flipper.showPrevious();
				currentPosition--;
				loadMoreImages();
			}
			// When the finger moved left, the viewer goes to the next picture while one remains;
			// at the last picture nothing happens.
			if (lastX > currentX) {
				if (flipper.getDisplayedChild() < mediaStorage.images.size() - 1) {
					flipper.setInAnimation(this, R.anim.in_from_right);
					flipper.setOutAnimation(this, R.anim.out_to_left);
					flipper.showNext();
					currentPosition++;
					loadMoreImages();
				}
			}
			break;
		}
		}
		// Returning false leaves the event unconsumed.
		return false;
	}

	/**
	 * Example: at position 0 of 3 pictures, this loads 0 and 1. The out-of-range -1 is skipped.
	 * A picture two steps away, just left behind by a swipe, is let go.
	 */
	private void loadMoreImages() {
		DebugLogger.log(currentPosition + "");
		// Dropping the key means loadImage decodes that picture again if the user swipes back to
		// it.
		for (int far : new int[] { currentPosition - 2, currentPosition + 2 }) {
			if (loadedImages.remove(far) != null)
				((ImageView) flipper.getChildAt(far)).setImageDrawable(null);
		}
		// Each index is range-checked so the ends of the list cause no lookups.
		if (currentPosition >= 0 && currentPosition < mediaStorage.images.size())
			loadImage(currentPosition);
		if (currentPosition - 1 >= 0 && currentPosition - 1 < mediaStorage.images.size())
			loadImage(currentPosition - 1);
		if (currentPosition + 1 >= 0 && currentPosition + 1 < mediaStorage.images.size())
			loadImage(currentPosition + 1);
	}

	private void loadImage(int position) {
		// Children that are already decoded are skipped. If decoding fails, the exception is
		// printed and the position is not recorded, so a later call tries again.
		if (loadedImages.get(position) == null) {
			DebugLogger.log("loading image " + position);
			try {
				DebugLogger.log(mediaStorage.images.get(position).path);
				Bitmap bmp = BitmapFactory.decodeFile(mediaStorage.images.get(position).path);
				((ImageView) flipper.getChildAt(position)).setImageBitmap(bmp);
				loadedImages.put(position, true);
			} catch (Throwable e) {
				e.printStackTrace();
			}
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
}
