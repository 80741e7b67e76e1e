package com.tellelin.android.player.helpers;

import android.graphics.drawable.Drawable;

import com.tellelin.android.data.OverlayTO;

public class SVGHelper {

    public static Drawable getDrawableForOverlay(OverlayTO overlay, int width, int height) {
        return null;
    }
}
