package com.torvato.guncamera.memory;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileStorage {

	public Bitmap readBitmapFile(String bitmapName) {
		Bitmap bmp = null;
		Parcel parcel = Parcel.obtain();
		parcel.recycle();
		return bmp;
	}

	/**
	 * Returns true only once the bitmap is written to the file at the path bitmapName.
	 */
	public boolean writeBitmapToFile(String bitmapName, Bitmap bmp) {
		Parcel parcel = Parcel.obtain();
		boolean written = false;

		try {
			bmp.writeToParcel(parcel, 0);
			File file = new File(bitmapName);
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(parcel.marshall());

			fos.close();
			written = true;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		parcel.recycle();
		return written;
	}

	/**
	 * Returns the whole raw resource as bytes. The result is null if available() throws, and may
	 * be only partly filled if read() throws.
	 */
	public byte[] readRawFile(Context context, int resourceId) {
		// read the picture stream
		InputStream is = context.getResources().openRawResource(resourceId);

		byte[] buffer = null;

		try {
			// The buffer is sized from available(), and its contents come from the single read()
			// call below.
			buffer = new byte[is.available()];
			// Read the entire resource into a local byte buffer.
			is.read(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return buffer;
	}

}
