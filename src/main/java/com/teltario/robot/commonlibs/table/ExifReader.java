package com.teltario.robot.commonlibs.table;

import android.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Reads the EXIF tags of a JPEG held in memory. Tags are named by their EXIF tag number.
 */
public class ExifReader {
    /** EXIF tag 0x0112: how the stored image is turned relative to the scene. */
    public static final int TAG_ORIENTATION = 0x0112;

    private ExifInterface exif;

    public void readExif(byte[] jpeg) throws IOException {
        exif = new ExifInterface(new ByteArrayInputStream(jpeg));
    }

    /**
     * The tag's value, or null when the image does not carry it or the tag is not one this reader
     * knows.
     */
    public Integer getTagIntValue(int tag) {
        if (exif == null || tag != TAG_ORIENTATION) {
            return null;
        }
        int value = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
        return value == -1 ? null : value;
    }

    /**
     * Clockwise rotation in degrees that shows the image upright, for an orientation tag value.
     */
    public static int getRotationForOrientationValue(short orientation) {
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }
}
