package com.tellelin.android.data;

/**
 * An SVG drawing shown over the video during a time span. Dates are in milliseconds since the
 * epoch.
 */
public class OverlayTO {

    private long id;
    private long beginDate;
    private long endDate;
    /**
     * The SVG document
     */
    private String svg;
}
