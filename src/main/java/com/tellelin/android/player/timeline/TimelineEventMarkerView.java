package com.tellelin.android.player.timeline;

import android.content.Context;
import android.view.View;

import java.util.Date;

public class TimelineEventMarkerView extends View {

    private Date markerDate;

    public TimelineEventMarkerView(Context context) {
        super(context);
    }

    public Date getMarkerDate() {
        return markerDate;
    }

    public void setMarkerDate(Date markerDate) {
        this.markerDate = markerDate;
    }

    public void setStartPosition(int position) {
    }
}
