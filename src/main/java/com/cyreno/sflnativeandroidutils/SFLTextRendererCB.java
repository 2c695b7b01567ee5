package com.cyreno.sflnativeandroidutils;

/**
 * Implemented by the game (C#): packs the rectangles of the rendered lines into an atlas and
 * receives the rendered atlas.
 */
public interface SFLTextRendererCB
{
    SFLTexturePackerResults PackRectangles (SFLPackedTextureArguments arguments);

    void OnNativeTextRendered (SFLTextRenderAtlas atlas);
}
