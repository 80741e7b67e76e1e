package com.tellelin.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ToggleButton;

import com.tellelin.android.R;
import com.tellelin.android.player.timeline.TimelineEventMarkerView;
import com.tellelin.android.player.timeline.TimelineRecordView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest extends PlayerTestCase {

    @Test
    public void liveViewPlaysTheCamerasLanStream() throws Exception {
        server.state().startRecording(1);

        open(new Intent().putExtra(PlayerActivity.EXTRA_CAMERA_ID, 1L), () -> plays("/live/1/lan"), "the live stream");

        assertTrue(((ToggleButton) view(R.id.go_live_BT)).isChecked());
        assertEquals(R.drawable.ic_via_lan, drawable(R.id.timeline_com_type_btn));
        assertTrue(view(R.id.player_toolbar_record_btn).isActivated());
        assertTrue(server.received().contains("GET /vms-portal/vms-api/v1/cameras/live-stream/1/RTSP/BEST"));
    }

    @Test
    public void timelineShowsTheWindowsRecordsAndMarkers() throws Exception {
        open(new Intent().putExtra(PlayerActivity.EXTRA_CAMERA_ID, 1L), () -> onTimeline(TimelineRecordView.class) > 0, "the timeline");

        assertTrue(visible(R.id.timeline_layout));
        assertEquals(2, onTimeline(TimelineRecordView.class));
        assertEquals(3, onTimeline(TimelineEventMarkerView.class));
    }
}
