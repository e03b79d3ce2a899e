/*
 * Holds one working photo bitmap and edits it in place. The bitmap is built from raw image bytes
 * or copied from an existing bitmap, may be rotated, can have a sniper sprite or scope image from
 * raw resources drawn over it, and is then saved as a JPEG in the public Pictures album and
 * registered in the MediaStore. Each step replaces or draws into bmp, so the calls follow that
 * order and recycle comes last.
 */
package com.torvato.guncamera.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Environment;
import android.provider.MediaStore;

import com.torvato.guncamera.SettingsPreferences;
import com.torvato.guncamera.memory.FileStorage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapProvider {
	private Context context;
	private Bitmap bmp;
	/**
	 * Working bitmaps use 16-bit RGB_565, which halves memory compared with ARGB_8888 but drops
	 * alpha.
	 */
	private final Bitmap.Config bitmapType = Bitmap.Config.RGB_565;

	public BitmapProvider(Bitmap b, Context context){
		this.context = context;
		// A mutable working copy, since b is recycled here.
		bmp = b.copy(bitmapType, true);
		// The caller's bitmap is freed here, so it must not be used after construction.
		b.recycle();
	}
	
	public BitmapProvider(byte[] imageData) {
		DebugLogger.log("bitmap constructor");
		// Decodes at half width and height, so a 4000x3000 photo becomes 2000x1500. On any
		// Exception or Error, such as running out of memory, it tries once more at a quarter.
		int smallerForDecoding = 2;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;

			// The bounds-only pass fills options with the size and returns no bitmap, so bmp holds
			// null until the second decode.
			bmp = BitmapFactory.decodeByteArray(imageData, 0,
					imageData.length, options);

			DebugLogger.log("made smaller for decoding = " + smallerForDecoding);

			BitmapFactory.Options op = new BitmapFactory.Options();
			op.inSampleSize = smallerForDecoding;
			op.inJustDecodeBounds = false;// make it false
			op.inPreferredConfig = bitmapType;
			bmp = BitmapFactory.decodeByteArray(imageData, 0,
					imageData.length, op);

		} catch (Exception e) {
			DebugLogger.log(e);
			nextChanceToDecode(smallerForDecoding * 2, imageData);
		} catch (Error e) {
			DebugLogger.log(e);
			nextChanceToDecode(smallerForDecoding * 2, imageData);
		}
	}

	public void rotateBitmap(int rotation) {
		try {
			Matrix matrix = new Matrix();
			matrix.postRotate(rotation);
			// A 90 degree turn swaps the sides, so 2000x1500 becomes 1500x2000; on failure bmp
			// keeps its previous orientation.
			bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		} catch (Throwable t) {
			Statistics.trackEvent(context, "rotate error");
			DebugLogger.log("OutOfMemoryError - rotate");
			t.printStackTrace();
		}
	}

	public void mergeWithSniper(int spriteResource, int sniperWidth, int sniperHeight, Context context) {
		Bitmap bmp2 = decodeFromResource(context, spriteResource, 1);
		// A zero width or height means the sprite's own size sets the aspect ratio.
		if(sniperHeight == 0 || sniperWidth == 0) {
			sniperHeight = bmp2.getHeight();
			sniperWidth = bmp2.getWidth();
		}
		
		Canvas canvas = new Canvas(bmp);
		DebugLogger.log("bmp size " + bmp.getWidth() + " " + bmp.getHeight());
		DebugLogger.log("bmp2 size " + bmp2.getWidth() + " " + bmp2.getHeight());
		DebugLogger.log("sniper size " + sniperWidth + " " + sniperHeight);
		
		//calculate new height
		int newHeight = Math.round((bmp.getWidth() * sniperHeight) / (float) sniperWidth);
		// The sprite spans the full width and sits on the bottom edge: a 1500x2000 photo with a
		// 750x500 sniper size gives newHeight 1000 and top 1000, so it fills rows 1000 to 2000.
		int top = Math.round(bmp.getHeight() - newHeight);
		
		DebugLogger.log(top + " and new height" + newHeight);
		Rect src = new Rect(0, 0, bmp2.getWidth(), bmp2.getHeight());
		Rect dest = new Rect(0, top, bmp.getWidth(), top + newHeight);
		canvas.drawBitmap(bmp2, src, dest, null);
		bmp2.recycle();
	}

	public void mergeWithScope(int scopeRes, Context context) {
		DebugLogger.log("mergeWithScope");
		Bitmap bmp2 = decodeFromResource(context, scopeRes, 1);

		Canvas canvas = new Canvas(bmp);
		DebugLogger.log("bmp size " + bmp.getWidth() + " " + bmp.getHeight());
		DebugLogger.log("bmp2 size " + bmp2.getWidth() + " " + bmp2.getHeight());
		
		//calculate new height
		int newHeight = Math.round((bmp2.getHeight() * bmp.getWidth()) / (float) bmp2.getWidth());
		// Centers the full-width scope vertically: a 1500x2000 photo with a 1000x1000 scope gives
		// newHeight 1500 and top -250, so dest covers rows 250 to 1750. A scope taller than the
		// photo gets a positive top and is cropped at both edges.
		int top = Math.round(((float) (newHeight - bmp.getHeight())) / 2f);
		
		DebugLogger.log("yPosition " + top);
		Rect src = new Rect(0, 0, bmp2.getWidth(), bmp2.getHeight());
		Rect dest = new Rect(0, -top, bmp.getWidth(), bmp.getHeight() + top);
		canvas.drawBitmap(bmp2, src, dest, null);
		bmp2.recycle();
	}

	/**
	 * Decodes a raw resource in ARGB_8888, keeping alpha for overlays. After any failure it
	 * retries at double the sample size while scaleSize is at most 8, so starting from 1 it tries
	 * 1, 2, 4, 8 and 16, then returns null.
	 */
	public Bitmap decodeFromResource(Context context, int resource,
			int scaleSize) {
		DebugLogger.log("decoding resource - " + scaleSize);
		Bitmap result = null;
		try {
			// read the picture stream
			FileStorage storage = new FileStorage();
			byte[] buffer = storage.readRawFile(context, resource);

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = scaleSize;
			options.inJustDecodeBounds = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			result = BitmapFactory.decodeByteArray(buffer, 0, buffer.length,
					options);

			DebugLogger.log("IMPORTANT size in memory - " + buffer.length);
		} catch (Throwable t) {
			Statistics.trackEvent(context, "resource decode scale");
			if(scaleSize <= 8) {
				result = decodeFromResource(context, resource, scaleSize * 2);
			}
		}

		return result;
	}

	public Bitmap getBitmap() {
		return bmp;
	}

	public boolean storeExternalMemory(Context context, int quality) {
		boolean isSaved = false;

		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// If the album folder could not be created, opening the file fails and the catch
			// returns false.
			File dirIndividual = getAlbumStorageDir();

			try {
				String title = "sniper" + Long.toString(System.currentTimeMillis());
				File file = new File(dirIndividual, title + ".jpg");

				FileOutputStream fOut = new FileOutputStream(file);
				// Closing in finally releases the file even when compressing throws.
				try {
					bmp.compress(Bitmap.CompressFormat.JPEG, quality, fOut);
					fOut.flush();
				} finally {
					fOut.close();
				}

				// isSaved becomes true only once the file is written and the MediaStore row
				// inserted.
				saveToGallery(context, file, title);
				isSaved = true;
			} catch (FileNotFoundException e) {
				DebugLogger.log("storeExternalMemory" + e.toString());
			} catch (IOException e) {
				DebugLogger.log("storeExternalMemory" + e.toString());
			}
		}

		return isSaved;
	}

	protected void saveToGallery(Context context, File f, String title) {
		ContentValues values = new ContentValues();

		values.put(MediaStore.Images.Media.TITLE, title);
		values.put(MediaStore.Images.Media.DESCRIPTION, "Sniper Gallery");
		values.put(MediaStore.Images.Media.DATE_TAKEN,
				System.currentTimeMillis());
		String absPath = f.getAbsolutePath();
		// The DATA column holds the file's absolute path, so media queries can find the saved
		// JPEG.
		values.put(MediaStore.Images.ImageColumns.DATA, absPath);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		ContentResolver contentResolver = context.getContentResolver();
		contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				values);
	}

	protected static File getAlbumStorageDir() {
		// Get the directory for the user's public pictures directory.
		File dataDir = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), SettingsPreferences.ALBUM_NAME);
		if (!dataDir.exists()) {
			if (!dataDir.mkdirs()) {
				DebugLogger.log("can't create folder");
			}
		}
		return dataDir;

	}

	/**
	 * A single retry with the default bitmap config; anything it throws escapes the constructor.
	 */
	private void nextChanceToDecode(int scaleSize, byte[] imageData) {
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inSampleSize = scaleSize;
		op.inJustDecodeBounds = false;// make it false
		bmp = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, op);
		Statistics.trackEvent(context, "decode scale");
	}

	public void recycle() {
		// After this, getBitmap returns null and the edit methods would fail, so this must be the
		// last call.
		bmp.recycle();
		bmp = null;
	}
}
