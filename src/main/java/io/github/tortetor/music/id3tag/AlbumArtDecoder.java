package io.github.tortetor.music.id3tag;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.logging.core.DebugLog;

public class AlbumArtDecoder {

	public static Bitmap decodeSampledBitmap(byte[] data, int displayWidth, int displayHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // data must be non-null. This bounds-only pass fills outWidth and outHeight without
        // allocating pixels.
        int offset = 0;
        int length = data.length;
        BitmapFactory.decodeByteArray(data, offset, length, options);
        // If the bounds could not be read, retry without the first four and last three bytes.
        if (options.outHeight < 0){
            offset = 4;
            length = data.length-7;
            BitmapFactory.decodeByteArray(data, offset, length, options);
        }        
        options.inSampleSize = calculateInSampleSize(options, displayWidth, displayHeight);
        DebugLog.debug("options.inSampleSize: "+options.inSampleSize);
        // Decode bitmap with inSampleSize set, from the bytes whose bounds were read
        options.inJustDecodeBounds = false;
        // RGB_565 uses two bytes per pixel and has no alpha channel.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeByteArray(data, offset, length, options);
	}
	
	/**
	 * Returns a power of two. Example: a 3000x3000 image with a 500x500 request. The first loop
	 * stops at 4, since 1500/4 = 375 is not above 500. Then the pixel estimate 9,000,000/(4x4) =
	 * 562,500 is quartered with each doubling until it is at most 500x500x2 = 500,000, giving 8.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;
		long totalPixels;
		long totalReqPixelsCap;
		if ((height > reqHeight) || (width > reqWidth)) {
			int halfHeight = height / 2;
			int halfWidth = width / 2;
			while ((halfHeight / inSampleSize > reqHeight) && (halfWidth / inSampleSize > reqWidth)) {
				inSampleSize *= 2;
			}
			totalPixels = height * width / (inSampleSize * inSampleSize);
			totalReqPixelsCap = reqWidth * reqHeight * 2;
			while (totalPixels > totalReqPixelsCap) {
				totalPixels /= 4;
				inSampleSize *= 2;
			}
		} else {
			return inSampleSize;
		}
		return inSampleSize;
	}
	
}
