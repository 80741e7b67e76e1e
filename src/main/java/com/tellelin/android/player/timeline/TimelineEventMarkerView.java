/*
 * Draws an event as a red bar 3 dp wide in the middle of a view 16 dp wide that fills its parent's
 * height. setStartPosition shifts the view left by half its width, so the bar is centred on the
 * event's pixel.
 */
package com.tellelin.android.player.timeline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.Date;

/**
 * An event on the timeline: a red mark centred on the event's date, wide enough to be tapped
 */
public class TimelineEventMarkerView extends View {

    private static final float WIDTH_DP = 16f;
    private static final float MARK_WIDTH_DP = 3f;

    private final Paint paint = new Paint();
    private final int width;
    private Date markerDate;

    public TimelineEventMarkerView(Context context) {
        super(context);
        paint.setColor(Color.RED);
        // Pixel width, e.g. 16 dp at density 2 gives 32 px.
        width = Math.round(WIDTH_DP * getResources().getDisplayMetrics().density);
        setLayoutParams(new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public Date getMarkerDate() {
        return markerDate;
    }

    public void setMarkerDate(Date markerDate) {
        this.markerDate = markerDate;
    }

    /**
     * @param position the event's date in the timeline, in pixels
     */
    public void setStartPosition(int position) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
        // E.g. position 100 with a width of 32 gives leftMargin 84, which puts the view's centre
        // at 100. The cast needs the RelativeLayout params set in the constructor.
        lp.leftMargin = position - width / 2;
        setLayoutParams(lp);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = MARK_WIDTH_DP * getResources().getDisplayMetrics().density / 2;
        // At density 2, half is 3 px, so a 32 px view fills 13 to 19 around its centre at 16.
        canvas.drawRect(getWidth() / 2f - half, 0, getWidth() / 2f + half, getHeight(), paint);
    }
}
