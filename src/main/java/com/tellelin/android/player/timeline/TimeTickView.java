package com.tellelin.android.player.timeline;

import android.content.Context;
import android.view.View;

import java.util.Date;

public class TimeTickView extends View implements Comparable<TimeTickView> {

    private Date time = new Date();

    public TimeTickView(Context context) {
        super(context);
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

    public void setPosition(int position) {
    }

    @Override
    public int compareTo(TimeTickView other) {
        return time.compareTo(other.time);
    }
}
