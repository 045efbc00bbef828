/*
 * The limits are read in onDraw, where a Canvas is available, and until the view has drawn once,
 * BackgroundImageLoader decodes images at full size.
 */
package com.belvivo;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/** An invisible view that, when drawn, stores the canvas's maximum bitmap size in BackgroundImageLoader. */
public class MaxTextureSizeView extends View {

    public MaxTextureSizeView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        BackgroundImageLoader.maxWidth = canvas.getMaximumBitmapWidth();
        BackgroundImageLoader.maxHeight = canvas.getMaximumBitmapHeight();
    }
}
