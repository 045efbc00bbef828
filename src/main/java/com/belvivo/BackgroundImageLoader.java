/*
 * Decodes the resource twice: first only its bounds, then its pixels at a power-of-two sample size
 * that fits the limits MaxTextureSizeView recorded.
 */
package com.belvivo;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/** Shows a drawable in an ImageView, scaled down to fit the maximum bitmap size once it is known. */
public class BackgroundImageLoader {

    /**
     * Zero until a MaxTextureSizeView has drawn, and while either is zero the image decodes at
     * full size.
     */
    static int maxWidth;
    static int maxHeight;

    public static void load(ImageView imageView, Resources resources, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);
        int sampleSize = 1;
        while (maxWidth > 0 && maxHeight > 0
                && (options.outWidth / sampleSize > maxWidth || options.outHeight / sampleSize > maxHeight)) {
            // For example, a 4000 by 3000 image with limits of 2048 by 2048 exceeds the width at
            // size 1, but at size 2 it becomes 2000 by 1500, so 2 is used.
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        imageView.setImageBitmap(BitmapFactory.decodeResource(resources, resId, options));
    }
}
