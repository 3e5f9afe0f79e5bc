/*
 * Decodes encoded image bytes at a reduced size and turns them upright. readExifOrientation pulls
 * a rotation angle from the EXIF orientation tag. decodeSampledBitmap reads the image bounds, asks
 * calculateInSampleSize for a power-of-two divisor fitting the requested size, decodes at that
 * size and rotates by the given angle. The sampling rule prefers the smaller of the two per-axis
 * factors when that keeps both decoded sides at or below 4096 pixels.
 */
package com.teltario.robot.commonlibs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.teltario.robot.commonlibs.table.ExifReader;

import java.io.IOException;

public class BitmapUtils {

    /**
     * Returns 0 when the tag is absent or reading fails, so callers can treat 0 as no rotation.
     */
    public static int readExifOrientation(byte[] data) {
        try {
            ExifReader reader = new ExifReader();
            reader.readExif(data);

            Integer orientationValue = reader.getTagIntValue(ExifReader.TAG_ORIENTATION);
            if (orientationValue != null) {
                return ExifReader.getRotationForOrientationValue(orientationValue.shortValue());
            }
        } catch (IOException ignore) {

        }
        return 0;
    }


    public static Bitmap decodeSampledBitmap(byte[] data, int requestWidth, int requestHeight,int orientation) {
        // First decode with inJustDecodeBounds=true to check dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this pass allocates no pixels and only fills outWidth and
        // outHeight.
        BitmapFactory.decodeByteArray(data, 0, data.length, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, requestWidth, requestHeight, orientation);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // A null result means the bytes could not be decoded; it is returned as is, skipping
        // rotation.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

        if (bitmap != null && orientation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);
            // With filter set to true the rotated pixels are smoothed; for 90 or 270 the new
            // bitmap's width and height are swapped.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),bitmap.getHeight(),matrix,true);
        }

        return bitmap;
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight,int orientation) {
        // Raw height and width of image
        final int height;
        final int width;

        // After a quarter turn the decoded width becomes the displayed height, so the sides are
        // swapped before comparing them with the request.
        if( orientation == 90 || orientation == 270 ){
            height = options.outWidth;
            width = options.outHeight;
        }else {
            height = options.outHeight;
            width = options.outWidth;
        }

        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Largest powers of two not above each dimension's ratio
            int heightSampleSize = (int) Math.pow(2d, (double) Math.max(0, 31 - Integer.numberOfLeadingZeros(Math.round((float) height / (float) reqHeight))));
            // A ratio that rounds to 0 gives factor 1. Example: a 6000-high image requested at
            // 1000 has ratio 6, so its factor is 4.
            int widthSampleSize = (int) Math.pow(2d, (double) Math.max(0, 31 - Integer.numberOfLeadingZeros(Math.round((float) width / (float) reqWidth))));

            if (heightSampleSize > widthSampleSize) {
                // Example: 3000 wide by 20000 high requested at 1000 by 1000 gives factors 16 for
                // height and 2 for width. Dividing by 2 leaves 10000 rows, which is over 4096, so
                // the code goes on with 16.
                if ((int) ((float) width / widthSampleSize) <= 4096 && (int) ((float) height / widthSampleSize) <= 4096) {
                    return widthSampleSize;
                }
                int w = (int) ((float) width / heightSampleSize);
                int h = (int) ((float) height / heightSampleSize);
                // Continuing that example, 16 gives 187 by 1250. One halving gives 8 and 374 by
                // 2500, which stops the loop, so 8 is the result.
                while (w < 2048 && h < 2048 && heightSampleSize / widthSampleSize >= 2) {
                    heightSampleSize /= 2;
                    w *= 2;
                    h *= 2;
                }
            } else if (heightSampleSize < widthSampleSize) {
                // The smaller height factor is kept unless it leaves a side above 4096; in that
                // case the width factor is halved the same way as above.
                if ((int) ((float) width / heightSampleSize) > 4096 || (int) ((float) height / heightSampleSize) > 4096) {
                    int w = (int) ((float) width / widthSampleSize);
                    int h = (int) ((float) height / widthSampleSize);
                    while (w < 2048 && h < 2048 && widthSampleSize / heightSampleSize >= 2) {
                        widthSampleSize /= 2;
                        w *= 2;
                        h *= 2;
                    }
                    return widthSampleSize;
                }
            }
            // Equal factors, and cases not returned early, end here. For example, 8000 by 6000
            // against 1000 by 1000 gives 4 for height and 8 for width; 4 leaves 2000 by 1500, so 4
            // is used.
            inSampleSize = heightSampleSize;
        }

        return inSampleSize;
    }


}
