package com.tellelin.android.player.timeline;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;

import com.tellelin.android.R;
import com.tellelin.android.data.RecordTO;

/**
 * A record on the timeline: a band along the bottom of the strip, green for the camera's
 * permanent record, blue for another record
 */
public class TimelineRecordView extends View {

    private static final int PERMANENT_RECORD_COLOR = Color.rgb(67, 160, 71);
    private static final int RECORD_COLOR = Color.rgb(30, 136, 229);

    public TimelineRecordView(Context context) {
        super(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(0,
                getResources().getDimensionPixelSize(R.dimen.timeline_height) / 3);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        setLayoutParams(lp);
    }

    /**
     * @param record the record shown, whose id 0 marks the permanent record
     */
    public void setRecord(RecordTO record) {
        setBackgroundColor(record.getRecordId() == 0 ? PERMANENT_RECORD_COLOR : RECORD_COLOR);
    }

    /**
     * @param width the width of the record in the timeline, in pixels
     */
    public void setWidth(int width) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
        lp.width = width;
        setLayoutParams(lp);
    }

    /**
     * @param position the begin of the record in the timeline, in pixels
     */
    public void setStartPosition(int position) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
        lp.leftMargin = position;
        setLayoutParams(lp);
    }
}
