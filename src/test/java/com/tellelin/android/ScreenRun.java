/*
 * Opens one screen of the app under Robolectric against the in-process server with an operator's
 * session and prints a report of it rather than asserting. The system property "screen" picks the
 * settings screen or the player for a camera, a record or an event time. For the player, run
 * builds the intent extras, opens the screen and waits until it shows a stream or a no-stream
 * message, then reads the RTSP sessions, views, dialog and toast into one report. stream, texts
 * and buttons walk the server state and the view tree for that report.
 */
package com.tellelin.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.tellelin.android.player.PlayerActivity;
import com.tellelin.android.player.PlayerTestCase;
import com.tellelin.android.player.timeline.TimeTickView;
import com.tellelin.android.player.timeline.TimelineEventMarkerView;
import com.tellelin.android.player.timeline.TimelineRecordView;
import com.tellelin.android.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Not a test: the README's start command. It opens a screen of the app under Robolectric against
 * the server stand-in, with an operator's session, lets it settle and prints what it shows. The
 * system property "screen" names it: camera:ID, record:ID, event:CAMERA_ID:MINUTES (relative to
 * the stand-in's start, as in its data) or settings.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenRun extends PlayerTestCase {

    @Test
    public void run() throws Exception {
        // With no property set this is camera:1; e.g. "event:1:30" splits into {"event", "1",
        // "30"}.
        String[] screen = System.getProperty("screen", "camera:1").split(":");
        if (screen[0].equals("settings")) {
            // setup drives the activity through create, start and resume, so the settings fragment
            // is added; idling the main looper then runs what that posted.
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Settings screen shows:\n  texts: " + texts(settings.getWindow().getDecorView(), new ArrayList<>()));
            return;
        }
        Intent extras = new Intent();
        // For record:ID this holds the record id, not a camera id.
        long cameraId = Long.parseLong(screen[1]);
        long recordId = -1;
        if (screen[0].equals("record")) {
            // Picks the server's record whose recordId matches; get() throws when none does.
            JsonObject record = server.state().records(null).stream()
                    .filter(r -> r.get("recordId").getAsLong() == cameraId).findFirst().get();
            recordId = cameraId;
            extras.putExtra(PlayerActivity.EXTRA_RECORD, record.toString());
        } else {
            extras.putExtra(PlayerActivity.EXTRA_CAMERA_ID, cameraId);
            if (screen[0].equals("event")) {
                // The event date is the server's start plus the minutes, e.g. event:1:30 gives
                // start + 1,800,000 ms.
                extras.putExtra(PlayerActivity.EXTRA_EVENT_DATE, server.state().start() + Long.parseLong(screen[2]) * 60_000L);
            }
        }
        // The stream paths a session may open for this screen; recordId stays -1 unless a record
        // was asked for.
        String[] streams = {"/live/" + cameraId, "/permanent/" + cameraId, "/record/" + recordId};
        try {
            // Ready once loading is over and either an RTSP session is open or the no-stream
            // screen shows a message other than the loading one.
            open(extras, () -> !visible(R.id.loadingIndicator) && (stream(streams) != null
                    || visible(R.id.no_record_available_screen) && !text(R.id.no_record_available_textview)
                    .equals(context.getString(R.string.player_is_loading))), "the screen");
            advance(2, () -> true);
        } catch (AssertionError e) {
            // A screen that never gets ready prints the failure and the report below is still
            // printed.
            System.out.println(e.getMessage());
        }
        // The latest dialog may be null or already closed, so the report checks both before
        // reading it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("Player screen (" + System.getProperty("screen", "camera:1") + ") shows:"
                + "\n  stream: " + (stream(streams) == null ? "none" : stream(streams)) + ", via " + (drawable(R.id.timeline_com_type_btn) == R.drawable.ic_via_lan ? "LAN" : "cloud")
                + (visible(R.id.no_record_available_screen) ? "\n  no-stream screen: " + text(R.id.no_record_available_textview) : "")
                + "\n  play/pause button: " + name(R.id.play_pause_BT) + ", loading: " + visible(R.id.loadingIndicator)
                + "\n  timeline: " + (visible(R.id.timeline_layout) ? "shown" : "hidden") + ", "
                + onTimeline(TimelineRecordView.class) + " records, " + onTimeline(TimelineEventMarkerView.class)
                + " event markers, " + onTimeline(TimeTickView.class) + " ticks"
                + "\n  texts: " + texts(fragment.getView(), new ArrayList<>())
                + "\n  buttons: " + buttons(fragment.getView(), new ArrayList<>())
                + (dialog != null && dialog.isShowing() ? "\n  dialog: " + texts(dialog.getWindow().getDecorView(), new ArrayList<>()) : "")
                + (ShadowToast.getTextOfLatestToast() != null ? "\n  toast: " + ShadowToast.getTextOfLatestToast() : ""));
    }

    /**
     * @return the path of the stream with an open RTSP session, e.g. /live/1/lan, or null
     */
    private String stream(String[] streams) {
        // Checks live, then permanent, then record, each via LAN before cloud, and returns the
        // first with an open session, e.g. /live/1/lan ahead of /permanent/1/cloud.
        for (String stream : streams) {
            for (String way : new String[]{"/lan", "/cloud"}) {
                if (server.state().rtspSessions(stream + way) > 0) {
                    return stream + way;
                }
            }
        }
        return null;
    }

    private String name(int id) {
        // Turns the drawable id from drawable(id) into its resource entry name.
        return context.getResources().getResourceEntryName(drawable(id));
    }

    private static List<String> texts(View view, List<String> texts) {
        // Collects only shown, non-empty texts, depth-first; Button extends TextView, so button
        // labels land here too.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), texts);
        }
        return texts;
    }

    private List<String> buttons(View view, List<String> buttons) {
        // Keeps only shown image views that have an id, named by their resource entry name.
        if (view instanceof ImageView && view.isShown() && view.getId() != View.NO_ID) {
            buttons.add(context.getResources().getResourceEntryName(view.getId()));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            buttons(((ViewGroup) view).getChildAt(i), buttons);
        }
        return buttons;
    }
}
