package com.cyreno.sflnativeandroidutils;

/**
 * The packer's answer: the atlas size and each line's rectangle in pixels, in the order of the
 * lines, with y measured upward from the bottom edge.
 */
public class SFLTexturePackerResults
{
    private final int width;
    private final int height;
    private final float[] packedTextureX;
    private final float[] packedTextureY;
    private final float[] packedTextureWidth;
    private final float[] packedTextureHeight;

    public SFLTexturePackerResults (int width, int height, float[] packedTextureX, float[] packedTextureY, float[] packedTextureWidth, float[] packedTextureHeight)
    {
        this.width = width;
        this.height = height;
        this.packedTextureX = packedTextureX;
        this.packedTextureY = packedTextureY;
        this.packedTextureWidth = packedTextureWidth;
        this.packedTextureHeight = packedTextureHeight;
    }

    public int GetWidth () { return width; }

    public int GetHeight () { return height; }

    public float[] GetPackedTextureX () { return packedTextureX; }

    public float[] GetPackedTextureY () { return packedTextureY; }

    public float[] GetPackedTextureWidth () { return packedTextureWidth; }

    public float[] GetPackedTextureHeight () { return packedTextureHeight; }

    /**
     * Turns the pixel rectangles into fractions of the atlas size, in place.
     */
    public void NormalizePackedRects ()
    {
        for (int i = 0; i < packedTextureX.length; i++)
        {
            packedTextureX[i] /= width;
            packedTextureWidth[i] /= width;
            packedTextureY[i] /= height;
            packedTextureHeight[i] /= height;
        }
    }
}
