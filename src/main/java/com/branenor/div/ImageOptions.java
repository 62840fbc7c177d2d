package com.branenor.div;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Static helpers for a picked or captured profile picture: decode it scaled down, resize it, and
 * delete it from the device.
 */
public class ImageOptions {

    /**
     * Reads only the picture's bounds first, then decodes it with the largest power-of-two sample
     * size that keeps both sides at least requiredSize. A 1600x1200 picture with 200 is decoded at
     * 1/4, as 400x300.
     */
    public static Bitmap decodeUri(Context con, Uri selectedImage, int requiredSize) throws FileNotFoundException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(con.getContentResolver().openInputStream(selectedImage), null, bounds);

        int width = bounds.outWidth, height = bounds.outHeight;
        int scale = 1;
        while (width / 2 >= requiredSize && height / 2 >= requiredSize) {
            width /= 2;
            height /= 2;
            scale *= 2;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        return BitmapFactory.decodeStream(con.getContentResolver().openInputStream(selectedImage), null, options);
    } //end decodeUri();

    public static Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
        return Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
    } //end getResizedBitmap();

    /**
     * Removes the picture behind the Uri, e.g. a camera picture once it has been uploaded.
     */
    public static void deleteImage(Context con, Uri image) {
        if ("file".equals(image.getScheme())) {
            new File(image.getPath()).delete();
        } else {
            con.getContentResolver().delete(image, null, null);
        }
    } //end deleteImage();
}
