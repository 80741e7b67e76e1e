package com.tellelin.android.player.helpers;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.util.Log;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.tellelin.android.data.OverlayTO;

/**
 * Draws the SVG of an overlay
 */
public class SVGHelper {

    private static final String TAG = SVGHelper.class.getSimpleName();

    /**
     * @return the overlay's drawing scaled to the given size, at its own size when the size is
     * unknown, or null when its SVG can't be read
     */
    public static Drawable getDrawableForOverlay(OverlayTO overlay, int width, int height) {
        try {
            SVG svg = SVG.getFromString(overlay.getSvg());
            return new PictureDrawable(width > 0 && height > 0
                    ? svg.renderToPicture(width, height) : svg.renderToPicture());
        } catch (SVGParseException e) {
            Log.e(TAG, "Could not read the SVG of overlay " + overlay.getId(), e);
            return null;
        }
    }
}
