package com.tellelin.android.data;

import java.util.ArrayList;
import java.util.List;

/**
 * What a camera holds in a time window: its records, its event markers and its overlays
 */
public class CameraTimelineTO {

    private List<RecordTO> records = new ArrayList<>();
    private List<CameraMarkerTO> cameraMarkers = new ArrayList<>();
    private List<OverlayTO> overlays = new ArrayList<>();

    /**
     * @return the records in the window
     */
    public List<RecordTO> getRecords() {
        return records;
    }

    /**
     * @return the event markers in the window
     */
    public List<CameraMarkerTO> getCameraMarkers() {
        return cameraMarkers;
    }

    /**
     * @return the overlays in the window
     */
    public List<OverlayTO> getOverlays() {
        return overlays;
    }
}
