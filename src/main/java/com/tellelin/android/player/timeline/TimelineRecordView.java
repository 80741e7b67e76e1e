package com.tellelin.android.player.timeline;

import android.content.Context;
import android.view.View;

import com.tellelin.android.data.RecordTO;

public class TimelineRecordView extends View {

    public TimelineRecordView(Context context) {
        super(context);
    }

    public void setRecord(RecordTO record) {
    }

    public void setWidth(int width) {
    }

    public void setStartPosition(int position) {
    }
}
