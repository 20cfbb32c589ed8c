package com.zalledex.project;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ScaleResizeBitmap {
	/**
	 * Decodes the file subsampled by a power of two. For example, 2400x1800 halves to 1200x900 and
	 * then 600x450, giving scale 4, since 300 is not above 500. The longer side stays above 500
	 * whenever the original's was.
	 */
	static Bitmap work(File file) throws FileNotFoundException {
		final int REQUIRED_SIZE = 500;

		//decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		// A bounds-only pass fills outWidth and outHeight without allocating pixels.
		o.inJustDecodeBounds = true;
		FileInputStream is = new FileInputStream(file);
		BitmapFactory.decodeStream(is, null, o);
		close(is);

		//find the correct scale value. It should be the power of 2.
		int width_tmp = o.outWidth;
		int height_tmp = o.outHeight;
		int scale = 1;
		while(width_tmp/2 > REQUIRED_SIZE || height_tmp/2 > REQUIRED_SIZE){
			width_tmp/=2;
			height_tmp/=2;
			scale *= 2;
		}

		is = new FileInputStream(file);
		//decode with inSampleSize to reduce size. image is easier to bind for display
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		Bitmap bitmap = BitmapFactory.decodeStream(is, null, o2);
		close(is);
		return bitmap;
    }

	private static void close(FileInputStream is) {
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
}
