package com.cyreno.sflnativeandroidutils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;

public class SFLTextRenderer
{
    /**
	 * Renders strings of text and packs them into an atlas texture.
	 * The callback will be provided with an array width and height values and must return an instance of SFLTexturePackerResults
	 */
	public static void RenderText (String[] lines, float textSize, float maxWidth, SFLTextRendererCB nativeRendererCB, int color)
	{
        // Both arrays are indexed like lines and passed to the packer in that order, so the
        // packer's result arrays must use the same order.
        float[] packedWidths = new float[lines.length];
        float[] packedHeights = new float[lines.length];

        // setup Paint
		TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(color);

        // create a static layout for each string and populate the sizes
        StaticLayout[] layouts = new StaticLayout[lines.length];
        for (int line = 0; line < lines.length; line++)
        {
            // decode the string
            lines[line] = SFLUtils.DecodeStringFromUnity(lines[line]);

            textPaint.setTextSize(textSize);
            // Truncating to maxWidth with an ellipsis keeps each string to one layout line, which
            // the width read below depends on.
            CharSequence textToRender = TextUtils.ellipsize(lines[line], textPaint, maxWidth, TextUtils.TruncateAt.END);

            StaticLayout.Builder staticLayoutBuilder = StaticLayout.Builder.obtain(textToRender, 0, textToRender.length(), textPaint, (int)maxWidth);
            staticLayoutBuilder = staticLayoutBuilder.setAlignment(Layout.Alignment.ALIGN_NORMAL);
            staticLayoutBuilder = staticLayoutBuilder.setIncludePad(false);
            staticLayoutBuilder = staticLayoutBuilder.setTextDirection(TextDirectionHeuristics.LTR);

            layouts[line] = staticLayoutBuilder.build();
            // just draw a single line for now
            packedWidths[line] = layouts[line].getLineWidth(0);
            packedHeights[line] = layouts[line].getHeight();
        }

		// callback into C# to allocate space for each packed string
		SFLTexturePackerResults packerResults = nativeRendererCB.PackRectangles(new SFLPackedTextureArguments(packedWidths, packedHeights));
		// set for upside down texture rendering
		int maxHeight = packerResults.GetHeight();
		float[] packedXs = packerResults.GetPackedTextureX();
		float[] packedYs = packerResults.GetPackedTextureY();

		// create a bitmap for drawing on and flip it correctly
		Bitmap backingBitmap = Bitmap.createBitmap(packerResults.GetWidth(), maxHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(backingBitmap);
		canvas.save();
		// Moves the origin to the bottom edge, so packed Y is measured upward from the bottom.
		canvas.translate(0, maxHeight);

		// loop through and draw each string to the bitmap
		for (int line = 0; line < lines.length; line++)
		{
			canvas.save();
			// Example: maxHeight 256, y 0, height 20 draws the text with its top at row 236,
			// filling the bottom 20 rows.
			canvas.translate(packedXs[line], -(packedYs[line] + packedHeights[line]));
            layouts[line].draw(canvas);
			canvas.restore();
		}

		// normalize the generated rectangles to scale the returned x,y and width and height coords
        packerResults.NormalizePackedRects();

		// callback into C# with the bitmap, letting C# upload it to a texture
		nativeRendererCB.OnNativeTextRendered(new SFLTextRenderAtlas(backingBitmap,
                                                                     packerResults.GetPackedTextureX(),
                                                                     packerResults.GetPackedTextureY(),
                                                                     packerResults.GetPackedTextureWidth(),
                                                                     packerResults.GetPackedTextureHeight()));
	}
}
