/*
 * Loads up to 52 of the newest images in the 'Gun Camera' bucket from the MediaStore, caches each
 * row's id, path and optional thumbnail, and shows them in a GridView through a cursor adapter.
 * getPictures must run before installListWithImages, because it opens the shared cursor and fills
 * images (position to row) and positionMap (_id to position), which bindView reads.
 * addClickListeners must run before any tap, since the listeners use the stored activity. A tap
 * either opens ImageActivity or toggles a position in imagesToDelete, which deleteImages turns
 * into one MediaStore delete.
 */
package com.torvato.guncamera.memory;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.torvato.guncamera.GalleryActivity;
import com.torvato.guncamera.ImageActivity;
import com.torvato.guncamera.R;
import com.torvato.guncamera.util.DebugLogger;
import com.torvato.guncamera.util.SoundEffect;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class MediaStorage {
	private GridView gallery;
	private Context context;
	private GalleryActivity activity;
	private final ContentResolver contentResolver;
	/**
	 * Keyed by cursor row index, so key 0 is the newest image; positionMap gives the reverse
	 * lookup from MediaStore _id.
	 */
	public Map<Integer, ImageRow> images = new HashMap<Integer, ImageRow>();
	public Map<Integer, Integer> positionMap = new HashMap<Integer, Integer>();

	private final int GALLERY_ITEM_COUNT = 52;

	/**
	 * Opened by getPictures and handed to the adapter, which keeps reading it after the loop.
	 */
	private Cursor cursor;

	public MediaStorage(GridView gallery, Context context) {
		this.context = context;

		this.gallery = gallery;

		this.contentResolver = context.getContentResolver();
	}

	public void getPictures(boolean writeThumbs) {
		ContentResolver cr = context.getContentResolver();
		final Uri EXTERNAL_CONTENT_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

		final String[] PROJECTION_BUCKET = { "_id", "bucket_id",
				"bucket_display_name", "datetaken", "_data" };

		// The cap rides on the sort clause, giving "datetaken DESC LIMIT 52", because the query
		// call takes no separate limit.
		final String BUCKET_ORDER_BY = "datetaken DESC LIMIT " + GALLERY_ITEM_COUNT;

		final String SELECTION = "bucket_display_name = ('Gun Camera')";

		cursor = cr.query(EXTERNAL_CONTENT_URI, PROJECTION_BUCKET, SELECTION,
				null, BUCKET_ORDER_BY);
		DebugLogger.log("got images with query - " + cursor.getCount());

		// Row counter. The adapter later sees the rows in the same order, so i equals each image's
		// grid position.
		int i = 0;
		if (cursor.moveToFirst()) {
			ImageRow image;
			int id;
			String data;
			int idColumn = cursor.getColumnIndex("_id");
			int dataColumn = cursor.getColumnIndex("_data");

			do {
				id = cursor.getInt(idColumn);
				data = cursor.getString(dataColumn);

				image = new ImageRow();
				image.id = id;
				image.path = data;

				// Thumbnails are only looked up when asked; otherwise bmp stays null and the cell
				// shows no picture.
				if (writeThumbs) {
					Cursor thumbCursor = context
							.getContentResolver()
							.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
									null, MediaStore.Images.Thumbnails.IMAGE_ID
											+ " = " + id + " AND "
											+ MediaStore.Images.Thumbnails.KIND
											+ " = "
											+ MediaStore.Images.Thumbnails.MINI_KIND,
									null, null);

					// A stored mini thumbnail is decoded at a quarter of its width and height, so
					// 512x384 becomes 128x96.
					if (thumbCursor.moveToFirst()) {
						int thumbColumn = thumbCursor
								.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA);

						String thumbPath = thumbCursor.getString(thumbColumn);
						DebugLogger.log(thumbPath);
						// If decoding yields null, the size log throws and the catch leaves bmp
						// null.
						try {
							// decode the stored thumbnail at reduced size
							BitmapFactory.Options op = new BitmapFactory.Options();
							op.inSampleSize = 4;
							image.bmp = BitmapFactory.decodeFile(thumbPath, op);
							DebugLogger.log("size" + image.bmp.getWidth());
						} catch (Throwable t) {
							image.bmp = null;
						}
					} else {
						// With no stored mini thumbnail row, this falls back to the MediaStore
						// micro thumbnail for this id.
						image.bmp = MediaStore.Images.Thumbnails.getThumbnail(
								contentResolver, id,
								MediaStore.Images.Thumbnails.MICRO_KIND, null);
					}
					thumbCursor.close();
				} else {
					image.bmp = null;
				}

				positionMap.put(id, i);
				images.put(i, image);
				i++;
			} while (cursor.moveToNext());
		}
	}

	/**
	 * set list view with images
	 */
	public void installListWithImages() {
		// Rewinds the cursor, which getPictures left past its last row.
		cursor.moveToFirst();
		CursorAdapter imageAdapter = new GalleryCursorAdapter(context,
				cursor, 0);

		gallery.setAdapter(imageAdapter);

	}

	private class GalleryCursorAdapter extends CursorAdapter {

		public GalleryCursorAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View v = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.gallery_image, parent, false);
			return v;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final int idColumn = cursor.getColumnIndex("_id");
			int id = cursor.getInt(idColumn);

			ImageView v = (ImageView) view.findViewById(R.id.thumbImage);
			// Maps the row's _id back to its getPictures index, so the cached bitmap is reused
			// instead of decoding here.
			int position = positionMap.get(id);
			Bitmap bmp = images.get(position).bmp;
			v.setImageBitmap(bmp);
			// A recycled cell may have been hidden by deleteImages or checked for another row.
			view.setVisibility(View.VISIBLE);
			view.findViewById(R.id.itemCheckBox).setVisibility(
					imagesToDelete.containsKey(position) ? View.VISIBLE : View.GONE);
		}

	}

	public void addClickListeners(GalleryActivity galleryActivity) {
		this.activity = galleryActivity;
		gallery.setOnItemClickListener(new GalleryOnItemClickListener());
		gallery.setSoundEffectsEnabled(false);
		gallery.setOnItemLongClickListener(new GalleryOnItemLongClickListener());
	}

	private class GalleryOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				final int position, long id) {
			playButtonSound();
			// With nothing selected, a tap opens the full image at this position; once selection
			// mode is on, taps only toggle selection.
			if (imagesToDelete.size() <= 0) {
				Intent i = new Intent(context, ImageActivity.class);
				i.putExtra("position", position);
				activity.startActivity(i);

			} else {
				selectImageForDeleting(view, position);
			}
		}

	}

	private class GalleryOnItemLongClickListener implements
			AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int position, long id) {
			DebugLogger.log("_id=" + images.get(position).id);
			selectImageForDeleting(view, position);

			// Returning true marks the long press as handled.
			return true;
		}

	}

	/**
	 * Selected grid positions, stored as both key and value; deleteImages reads the values.
	 */
	public Map<Integer, Integer> imagesToDelete = new HashMap<Integer, Integer>();

	/**
	 * imagesToDelete is the selection state; the check overlay shows it. The trash button is shown
	 * while at least one item is selected.
	 */
	private void selectImageForDeleting(View view, final int position) {
		ImageView img = (ImageView) view.findViewById(R.id.itemCheckBox);
		// Selecting the same position again clears it, so each call toggles.
		if (imagesToDelete.containsKey(position)) {
			imagesToDelete.remove(position);
			img.setVisibility(View.GONE);
		} else {
			imagesToDelete.put(position, position);
			img.setVisibility(View.VISIBLE);
		}
		if (imagesToDelete.size() > 0) {
			activity.findViewById(R.id.trash).setVisibility(View.VISIBLE);
		} else {
			activity.findViewById(R.id.trash).setVisibility(View.GONE);
		}
	}

	public void deleteImages() {
		if (imagesToDelete.size() > 0) {
			StringBuilder stringBuilder = new StringBuilder();
			Collection<Integer> deleteTmp = imagesToDelete.values();
			int i = 1;
			for (int position : deleteTmp) {
				// Commas go only between entries, so two selections give a list such as "31,47".
				if (i > 1) {
					stringBuilder.append(",");

				}
				stringBuilder.append(images.get(position).id);
				// child views are indexed from the first visible item
				View child = gallery.getChildAt(position - gallery.getFirstVisiblePosition());
				// Positions scrolled off screen have no child and are skipped. For example,
				// position 14 with first visible 12 hides child 2.
				if (child != null) {
					child.setVisibility(View.GONE);
				}
				i++;
			}

			String ids = stringBuilder.toString();

			DebugLogger.log(ids);

			// One query removes every selected image by _id.
			contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					MediaStore.Images.Media._ID + " IN (" + ids + ")", null);

			activity.findViewById(R.id.trash).setVisibility(View.GONE);
			// A fresh map ends selection mode, so the next tap opens an image again.
			imagesToDelete = new HashMap<Integer, Integer>();
		}
	}

	public void playButtonSound() {
		SoundEffect sound = new SoundEffect(context, R.raw.sound_buttons);
		sound.playSound();
	}

	public class ImageRow {
		public String path;
		public int id;
		public Bitmap bmp;
	}

	public void finish() {
	}
}
