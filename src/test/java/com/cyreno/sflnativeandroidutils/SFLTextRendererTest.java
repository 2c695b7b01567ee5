/*
 * Checks SFLTextRenderer.RenderText, which measures each line, asks the callback to pack the line
 * rectangles, and draws the lines into a bitmap of the packed size. It then hands back an atlas
 * whose rects are divided by that size. The Packer records the arguments it was asked with and the
 * atlas it received, so the tests can compare the two. Lines go in Base64-encoded through
 * SFLUtils.EncodeStringForUnity.
 */
package com.cyreno.sflnativeandroidutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SFLTextRendererTest {
    /** Stacks the lines from the bottom of a 64 x 64 atlas, as the game's packer may. */
    private static class Packer implements SFLTextRendererCB {
        SFLPackedTextureArguments asked;
        SFLTextRenderAtlas atlas;

        @Override
        public SFLTexturePackerResults PackRectangles(SFLPackedTextureArguments arguments) {
            asked = arguments;
            int count = arguments.widths.length;
            float[] y = new float[count];
            // Each line's y is the sum of the heights above it: with heights h0 and h1, y is {0,
            // h0}. Every x is 0.
            for (int i = 1; i < count; i++) {
                y[i] = y[i - 1] + arguments.heights[i - 1];
            }
            // Reports a fixed 64 by 64 size and returns the widths and heights unchanged. They are
            // cloned so that the recorded arguments and the results are separate arrays.
            return new SFLTexturePackerResults(64, 64, new float[count], y, arguments.widths.clone(), arguments.heights.clone());
        }

        @Override
        public void OnNativeTextRendered(SFLTextRenderAtlas atlas) {
            this.atlas = atlas;
        }
    }

    @Test
    public void linesAreMeasuredPackedAndReturnedInTheAtlasWithNormalizedRects() {
        String[] lines = {SFLUtils.EncodeStringForUnity("Score"), SFLUtils.EncodeStringForUnity("Best: 1200")};
        Packer packer = new Packer();
        SFLTextRenderer.RenderText(lines, 20f, 400f, packer, Color.WHITE);

        // RenderText decodes the lines in place, so the caller's array now holds plain text.
        assertArrayEquals(new String[] {"Score", "Best: 1200"}, lines);
        float[] widths = packer.asked.widths;
        float[] heights = packer.asked.heights;
        assertTrue(0 < widths[0] && widths[0] < widths[1]);
        assertTrue(heights[0] > 0);
        // Both lines are drawn at the same 20 size, so their heights are equal.
        assertEquals(heights[0], heights[1], 0f);

        SFLTextRenderAtlas atlas = packer.atlas;
        assertEquals(64, atlas.bitmap.getWidth());
        assertEquals(64, atlas.bitmap.getHeight());
        assertArrayEquals(new float[] {0, 0}, atlas.x, 0f);
        // Positions and sizes are divided by the 64-pixel atlas size, so the second line's y of h0
        // becomes h0 / 64.
        assertArrayEquals(new float[] {0, heights[0] / 64}, atlas.y, 1e-6f);
        assertArrayEquals(new float[] {widths[0] / 64, widths[1] / 64}, atlas.width, 1e-6f);
        assertArrayEquals(new float[] {heights[0] / 64, heights[1] / 64}, atlas.height, 1e-6f);
    }

    @Test
    public void lineWiderThanMaxWidthIsCutToIt() {
        Packer packer = new Packer();
        SFLTextRenderer.RenderText(new String[] {SFLUtils.EncodeStringForUnity("A very long line of text for a small label")}, 20f, 12f, packer, Color.BLACK);
        assertTrue(packer.asked.widths[0] > 0);
        // A maximum width of 12 caps the measured width that is passed to the packer.
        assertTrue(packer.asked.widths[0] <= 12f);
    }
}
