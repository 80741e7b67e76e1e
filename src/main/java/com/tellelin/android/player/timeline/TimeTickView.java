package com.tellelin.android.player.timeline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.ViewGroup;
import android.view.View;
import android.widget.RelativeLayout;

import com.tellelin.android.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A tick of the timeline: a mark with its time below it, centred on the view. Ticks sort by time.
 */
public class TimeTickView extends View implements Comparable<TimeTickView> {

    private static final float TEXT_SIZE_DP = 10f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Date time = new Date();

    public TimeTickView(Context context) {
        super(context);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TEXT_SIZE_DP * getResources().getDisplayMetrics().density);
        int width = 2 * getResources().getDimensionPixelSize(R.dimen.timeline_timetick_textview_half_width);
        setLayoutParams(new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setTime(long time) {
        this.time = new Date(time);
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public Date getTime() {
        return time;
    }

    /**
     * @param position the left edge of the view in the timeline, in pixels
     */
    public void setPosition(int position) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
        lp.leftMargin = position;
        setLayoutParams(lp);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centre = getWidth() / 2f;
        canvas.drawLine(centre, 0, centre, getHeight() / 3f, paint);
        // Seconds show only on ticks that fall between minutes.
        String pattern = time.getTime() % 60000 == 0 ? "HH:mm" : "HH:mm:ss";
        canvas.drawText(new SimpleDateFormat(pattern, Locale.getDefault()).format(time), centre,
                getHeight() - paint.descent(), paint);
    }

    @Override
    public int compareTo(TimeTickView other) {
        return time.compareTo(other.time);
    }
}
