package com.cyreno.sflnativeandroidutils;

import android.graphics.Bitmap;

/**
 * The rendered atlas and each line's rectangle in it, normalized to 0..1 of the atlas size.
 */
public class SFLTextRenderAtlas
{
    public final Bitmap bitmap;
    public final float[] x;
    public final float[] y;
    public final float[] width;
    public final float[] height;

    public SFLTextRenderAtlas (Bitmap bitmap, float[] x, float[] y, float[] width, float[] height)
    {
        this.bitmap = bitmap;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
