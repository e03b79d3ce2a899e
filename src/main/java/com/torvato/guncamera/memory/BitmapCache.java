/*
 * Wraps one Bitmap so it can travel through a Parcel. writeToParcel writes it with
 * writeParcelable, and the Parcel constructor, reached through CREATOR, reads it back with
 * readParcelable, so both sides must keep the same single-field order.
 */
package com.torvato.guncamera.memory;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class BitmapCache implements Parcelable {
	private Bitmap bmp;

	public BitmapCache(Bitmap bitmap) {
		this.bmp = bitmap;
	}

	public static final Parcelable.Creator<BitmapCache> CREATOR = new Parcelable.Creator<BitmapCache>() {
		public BitmapCache createFromParcel(Parcel source) {
			return new BitmapCache(source);
		}

		public BitmapCache[] newArray(int size) {
			return new BitmapCache[size];
		}
	};

	public BitmapCache(Parcel in) {
		// The class's own loader is used to resolve the nested Bitmap's creator.
		Bitmap bitmap = in.readParcelable(getClass().getClassLoader());
		this.bmp = bitmap;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// must mirror readParcelable in the Parcel constructor
		dest.writeParcelable(bmp, flags);
	}

	public Bitmap getBitmap() {
		return bmp;
	}

	public static boolean checkBitmap(String bitmapName) {
		return false;
	}

	public void saveBitmap(String bitmapName, Bitmap bitmap) {
	}
}
