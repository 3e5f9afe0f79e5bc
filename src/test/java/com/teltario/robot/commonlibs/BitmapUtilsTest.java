package com.teltario.robot.commonlibs;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilsTest {

    /** A 40x20 JPEG whose EXIF orientation tag holds the given value (6 is "turn 90 degrees"). */
    private static byte[] jpeg(int orientation) throws Exception {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", plain);
        byte[] body = plain.toByteArray();
        byte[] exif = {
                (byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0,
                'M', 'M', 0, 42, 0, 0, 0, 8,                       // TIFF header, IFD0 at 8
                0, 1,                                              // one entry
                0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, (byte) orientation, 0, 0, // orientation, SHORT
                0, 0, 0, 0};                                       // no next IFD
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(body, 0, 2);
        out.write(exif);
        out.write(body, 2, body.length - 2);
        return out.toByteArray();
    }

    @Test
    public void photoIsDecodedSampledAndTurnedUpright() throws Exception {
        byte[] data = jpeg(6);
        int rotation = BitmapUtils.readExifOrientation(data);
        assertEquals(90, rotation);

        // shown upright the photo is 20x40; asked for 10x20 it is sampled by 2, then turned
        Bitmap bitmap = BitmapUtils.decodeSampledBitmap(data, 10, 20, rotation);
        assertEquals(10, bitmap.getWidth());
        assertEquals(20, bitmap.getHeight());

        assertEquals(180, BitmapUtils.readExifOrientation(jpeg(3)));
        assertEquals(0, BitmapUtils.readExifOrientation(jpeg(1)));
        assertEquals(0, BitmapUtils.readExifOrientation(new byte[] {1, 2, 3}));
    }
}
