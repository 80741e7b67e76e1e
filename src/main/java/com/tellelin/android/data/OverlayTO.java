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

    /**
     * @return the overlay id
     */
    public long getId() {
        return id;
    }

    /**
     * @return the begin of the span
     */
    public long getBeginDate() {
        return beginDate;
    }

    /**
     * @return the end of the span
     */
    public long getEndDate() {
        return endDate;
    }

    /**
     * @return the SVG document
     */
    public String getSvg() {
        return svg;
    }
}
