package com.cyreno.sflnativeandroidutils;

/**
 * The size in pixels of each rendered line, in the order of the lines, for the packer.
 */
public class SFLPackedTextureArguments
{
    public final float[] widths;
    public final float[] heights;

    public SFLPackedTextureArguments (float[] widths, float[] heights)
    {
        this.widths = widths;
        this.heights = heights;
    }
}
