/*
 * Opens PlayerActivity with camera, record or event extras and waits, through the inherited open
 * and settle, for the server to report RTSP sessions on an expected stream path and for the
 * expected views to show. Time moves forward by idling Robolectric's main looper and through
 * advance. The timeline's shown time is parsed from its text view and compared with LocalTime
 * values. Most tests act on a view, or on the PlayerManager taken from the surface's texture
 * listener. They then wait on server state, such as rtspSessions or the count of logged requests,
 * rather than on fixed delays.
 */
package com.tellelin.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tellelin.android.R;
import com.tellelin.android.TestSession;
import com.tellelin.android.player.managers.PlayerManager;
import com.tellelin.android.player.timeline.TimelineEventMarkerView;
import com.tellelin.android.player.timeline.TimelineRecordView;
import com.tellelin.vms.VmsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The player screen in its host Activity against the server stand-in: live, timeline, record and
 * event playback, play/pause and go live, and the communication types
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest extends PlayerTestCase {

    /**
     * These are request-line prefixes for count: one for record-stream opens and one for
     * permanent-record opens.
     */
    private static final String RECORD_STREAM = "POST /vms-portal/vms-api/v1/records/stream";
    private static final String PERMANENT_RECORD = "POST /vms-portal/vms-api/v1/cameras/permanent-record";

    @Test
    public void liveViewPlaysTheCamerasLanStream() throws Exception {
        // Camera 1 is set recording before it opens, which the activated toolbar record button
        // must then reflect.
        server.state().startRecording(1);

        openCamera(1, "/live/1/lan");

        assertTrue(((ToggleButton) view(R.id.go_live_BT)).isChecked());
        // The LAN icon matches the stream path awaited, /live/1/lan.
        assertEquals(R.drawable.ic_via_lan, drawable(R.id.timeline_com_type_btn));
        assertTrue(view(R.id.player_toolbar_record_btn).isActivated());
        // The live stream is first requested with the BEST communication type.
        assertTrue(server.received().contains("GET /vms-portal/vms-api/v1/cameras/live-stream/1/RTSP/BEST"));
    }

    @Test
    public void timelineShowsTheWindowsRecordsAndMarkers() throws Exception {
        openCamera(1, "/live/1/lan");

        assertTrue(visible(R.id.timeline_layout));
        // The timeline is expected to show 2 record views and 3 event markers for camera 1.
        assertEquals(2, onTimeline(TimelineRecordView.class));
        assertEquals(3, onTimeline(TimelineEventMarkerView.class));
    }

    @Test
    public void dragOnARecordedTimePlaysItsChunkAtThatTime() throws Exception {
        openCamera(1, "/live/1/lan");

        // A 500-pixel drag lands on a time covered by camera 1's permanent record.
        LocalTime seek = drag("/live/1/lan", 500);

        settle(() -> plays("/permanent/1/lan"), "the permanent record");
        // Playback starts exactly at the time the drag showed, and leaving live unchecks go-live.
        assertEquals(seek, shownTime());
        assertFalse(((ToggleButton) view(R.id.go_live_BT)).isChecked());
        // The shown time then follows playback, moving 2 s in 2 s.
        advance(2, () -> shownTime().equals(seek.plusSeconds(2)));
    }

    @Test
    public void pauseOnARecordHoldsItUntilPlayResumesItThere() throws Exception {
        openCamera(1, "/live/1/lan");
        drag("/live/1/lan", 500);
        settle(() -> plays("/permanent/1/lan"), "the permanent record");

        view(R.id.play_pause_BT).performClick();
        // Pausing closes the record's RTSP session instead of keeping it open.
        settle(() -> server.state().rtspSessions("/permanent/1/lan") == 0, "the paused record");
        LocalTime paused = shownTime();
        // Over 5 s there is no new permanent-record request and no change in the shown time, so
        // the pause holds.
        long opened = count(PERMANENT_RECORD);
        advance(5, () -> true);
        assertEquals(opened, count(PERMANENT_RECORD));
        assertEquals(paused, shownTime());
        assertEquals(R.drawable.ic_play, drawable(R.id.play_pause_BT));

        // Play reopens the record at the paused time.
        view(R.id.play_pause_BT).performClick();
        settle(() -> plays("/permanent/1/lan"), "the record again");
        assertEquals(paused, shownTime());
    }

    @Test
    public void theEndOfTheLastChunkGoesBackToLive() throws Exception {
        openCamera(1, "/live/1/lan");
        // The short 10-pixel drag picks a time in the last chunk, and the test then waits for that
        // chunk to end.
        drag("/live/1/lan", 10);
        settle(() -> plays("/permanent/1/lan"), "the last chunk");
        // The player tells of the end on its own thread; the screen's views are touched on the main one
        List<Thread> touching = new CopyOnWriteArrayList<>();
        ((ToggleButton) view(R.id.go_live_BT)).setOnCheckedChangeListener((button, live) -> touching.add(Thread.currentThread()));

        // Five minutes of main-looper time let the chunk run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        settle(() -> plays("/live/1/lan"), "the live stream");
        assertTrue(((ToggleButton) view(R.id.go_live_BT)).isChecked());
        // allMatch is also true when nothing was recorded, so it is the checked state above that
        // proves the switch to live; this line only checks the thread of any change.
        assertTrue(touching.stream().allMatch(Looper.getMainLooper().getThread()::equals));
    }

    @Test
    public void dragOnAnEmptyTimeRunsTheNoStreamClock() throws Exception {
        // Camera 4 has no stream, so only the timeline is awaited.
        open(new Intent().putExtra(PlayerActivity.EXTRA_CAMERA_ID, 4L), () -> visible(R.id.timeline_layout), "the timeline");

        // A 480-pixel drag lands on a time that no record covers.
        LocalTime seek = drag("/live/4/lan", 480);

        settle(() -> visible(R.id.no_record_available_screen), "the no-stream screen");
        assertEquals(context.getString(R.string.no_record_available), text(R.id.no_record_available_textview));
        // With no stream, the shown time still advances on a clock, moving 2 s in 2 s.
        advance(2, () -> shownTime().equals(seek.plusSeconds(2)));
    }

    @Test
    public void recordPlaybackGoesOnToTheNextChunkAtTheEnd() throws Exception {
        // openRecord5 returns the begin in epoch milliseconds, and the time helper turns it into
        // the HH:mm:ss the screen shows.
        long begin = openRecord5();
        assertEquals(time(begin), shownTime());

        // The record's first chunk lasts 10 minutes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        // A second record-stream request marks the move to the second chunk, which starts 600,000
        // ms, that is 10 minutes, after the begin.
        settle(() -> count(RECORD_STREAM) == 2 && plays("/record/5/lan"),
                "the second chunk");
        assertEquals(time(begin + 600_000), shownTime());

        // The second chunk plays its own 10 minutes, then the record's stream is closed
        advance(605, () -> server.state().rtspSessions("/record/5/lan") == 0);
    }

    @Test
    public void eventPlaybackOpensAtTheEventAndGoLiveLeavesIt() throws Exception {
        // The event is placed one hour, 60 × 60,000 ms, before the server's start.
        long event = server.state().start() - 60 * 60_000L;
        open(new Intent().putExtra(PlayerActivity.EXTRA_CAMERA_ID, 1L).putExtra(PlayerActivity.EXTRA_EVENT_DATE, event),
                () -> plays("/permanent/1/lan"), "the event's record");

        // The record is searched from 5 s before the event
        assertEquals(time(event - 5000), shownTime());
        // Opening at an event leaves go-live unchecked.
        assertFalse(((ToggleButton) view(R.id.go_live_BT)).isChecked());

        view(R.id.go_live_BT).performClick();
        settle(() -> plays("/live/1/lan"), "the live stream");
        // Going live closes the permanent-record session as well as starting the live one.
        assertEquals(0, server.state().rtspSessions("/permanent/1/lan"));
        assertTrue(((ToggleButton) view(R.id.go_live_BT)).isChecked());
    }

    @Test
    public void playPauseStopsThenRestartsTheLiveStream() throws Exception {
        openCamera(1, "/live/1/lan");

        view(R.id.play_pause_BT).performClick();
        // On live, pause drops the RTSP session rather than keeping a paused one.
        settle(() -> server.state().rtspSessions("/live/1/lan") == 0, "the stopped stream");
        assertEquals(R.drawable.ic_play, drawable(R.id.play_pause_BT));

        view(R.id.play_pause_BT).performClick();
        settle(() -> plays("/live/1/lan"), "the live stream again");
    }

    @Test
    public void bestFallsBackToTheCloudWhenTheLanStreamFails() throws Exception {
        // The awaited stream is on the cloud path, so camera 3's LAN stream is not what plays.
        openCamera(3, "/live/3/cloud");

        assertEquals(R.drawable.ic_via_cloud, drawable(R.id.timeline_com_type_btn));
        // Both the BEST request and the fallback's WAN request were sent; containsAll does not
        // check their order.
        assertTrue(server.received().containsAll(Arrays.asList("GET /vms-portal/vms-api/v1/cameras/live-stream/3/RTSP/BEST",
                "GET /vms-portal/vms-api/v1/cameras/live-stream/3/RTSP/WAN")));
    }

    @Test
    public void aRecordOnTheCloudAfterTheFallbackPlaysItsChunk() throws Exception {
        openCamera(3, "/live/3/cloud");
        drag("/live/3/cloud", 500);
        settle(() -> plays("/permanent/3/cloud"), "the permanent record on the cloud");

        // Over 3 s the chunk keeps playing on the cloud path without reopening the permanent
        // record.
        long opened = count(PERMANENT_RECORD);
        LocalTime playing = shownTime();
        advance(3, () -> shownTime().equals(playing.plusSeconds(3)));
        assertEquals(opened, count(PERMANENT_RECORD));
        assertTrue(plays("/permanent/3/cloud"));
    }

    @Test
    public void lanOnlyShowsThatTheLanStreamIsUnavailable() throws Exception {
        // Direct access is set to LAN before opening, and the assertions below expect no WAN
        // request and a LAN-specific message.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.pref_directaccess_key), "LAN").commit();

        open(new Intent().putExtra(PlayerActivity.EXTRA_CAMERA_ID, 3L),
                () -> visible(R.id.no_record_available_screen) && visible(R.id.timeline_layout), "the no-stream screen");

        assertEquals(context.getString(R.string.no_lan_live_stream_available), text(R.id.no_record_available_textview));
        assertFalse(server.received().contains("GET /vms-portal/vms-api/v1/cameras/live-stream/3/RTSP/WAN"));
    }

    @Test
    public void aUserWithoutDirectAccessGetsTheCloudStream() throws Exception {
        // The session is laid again with the OPERATOR role only; despite the LAN preference, the
        // stream awaited is the cloud one.
        TestSession.lay(context, server.url(), TOKEN, Arrays.asList("OPERATOR"));
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.pref_directaccess_key), "LAN").commit();

        openCamera(1, "/live/1/cloud");

        assertEquals(R.drawable.ic_via_cloud, drawable(R.id.timeline_com_type_btn));
    }

    @Test
    public void cameraWithoutStreamShowsTheNoStreamScreen() throws Exception {
        open(new Intent().putExtra(PlayerActivity.EXTRA_CAMERA_ID, 4L),
                () -> visible(R.id.no_record_available_screen) && visible(R.id.timeline_layout), "the no-stream screen");

        // With no stream at all, the screen shows the no-live message, hides the loading indicator
        // and stays paused and off live.
        assertEquals(context.getString(R.string.no_live_available), text(R.id.no_record_available_textview));
        assertFalse(visible(R.id.loadingIndicator));
        assertFalse(((ToggleButton) view(R.id.go_live_BT)).isChecked());
        assertEquals(R.drawable.ic_play, drawable(R.id.play_pause_BT));
    }

    @Test
    public void aRecordThatStopsAtAChunksEndPlaysOnInTheNextAtItsTime() throws Exception {
        long begin = openRecord5();
        // The first chunk lasts 10 minutes: its last second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(590));
        // The test then steps one second at a time until the shown time reaches begin plus 599,000
        // ms; the bound of 10 steps ends the loop if that time is never shown.
        for (int i = 0; i < 10 && shownTime().isBefore(time(begin + 599_000)); i++) {
            advance(1, () -> true);
        }
        LocalTime stopped = shownTime();

        // The player stops on its own: the screen plays on 2 s later, in the second chunk
        manager().stopMediaPlayer();
        settle(() -> count(RECORD_STREAM) == 2 && plays("/record/5/lan"), "the second chunk");
        // The second chunk resumes 2 s after the stopped time.
        assertEquals(stopped.plusSeconds(2), shownTime());
    }

    @Test
    public void anEventSearchPassesOverARunningRecord() throws Exception {
        // A record still running (no end), listed first, begun before the event
        JsonObject data = JsonParser.parseString(Files.readString(Paths.get("stubs/vms/data.json"))).getAsJsonObject();
        // Record 7 for camera 1 is placed ahead of the file's own records, so it is listed first.
        JsonArray records = JsonParser.parseString("[{\"recordId\":7,\"cameraId\":1,\"begin\":-100}]").getAsJsonArray();
        records.addAll(data.getAsJsonArray("records"));
        data.add("records", records);
        // The edited data goes to a temporary file and a new server is started on it, so the
        // session and the player are laid again for the new server's URL.
        Path file = Files.createTempFile("vms", ".json");
        Files.writeString(file, data.toString());
        stopServer();
        server = new VmsServer(0, 0, file.toString());
        TestSession.layOperator(context, server.url(), TOKEN);
        startPlayer();
        // The event is one hour before the new server's start.
        long event = server.state().start() - 60 * 60_000L;
        open(new Intent().putExtra(PlayerActivity.EXTRA_CAMERA_ID, 1L).putExtra(PlayerActivity.EXTRA_EVENT_DATE, event),
                () -> plays("/permanent/1/lan"), "the event's record");

        // A tap on the event's marker searches the timeline's records again
        ViewGroup timeline = (ViewGroup) view(R.id.timeline_RL);
        // Every event marker among the timeline's children is clicked.
        for (int i = 0; i < timeline.getChildCount(); i++) {
            if (timeline.getChildAt(i) instanceof TimelineEventMarkerView) {
                timeline.getChildAt(i).performClick();
            }
        }
        // The new search must still reach the permanent record, even though record 7 is listed
        // first.
        settle(() -> plays("/permanent/1/lan"), "the event's record again");
    }

    @Test
    public void aPausedHttpStreamPlaysOnWhereItWas() throws Exception {
        // Camera 4 has no stream of its own, which leaves the manager free for the direct
        // MediaPlayer calls below.
        open(new Intent().putExtra(PlayerActivity.EXTRA_CAMERA_ID, 4L), () -> visible(R.id.timeline_layout), "the timeline");
        // A stream that MediaPlayer plays, not RTSP
        String url = server.url() + "/clip.mp4";
        // ShadowMediaPlayer needs media info registered for this data source: 60,000 ms long, with
        // no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer that gets created is collected, so the test can check that exactly one
        // is used throughout.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        manager().playMediaPlayer(url);
        shadowOf(Looper.getMainLooper()).idle();
        // A buffering report of 100 is passed to the manager for the created player.
        manager().onBufferingUpdate(players.get(0), 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After 2 s of playing, the player is paused and its position is recorded.
        manager().pauseMediaPlayer(false);
        int paused = players.get(0).getCurrentPosition();
        // Playing with a null URL resumes the current source instead of opening a new one.
        manager().playMediaPlayer(null);

        // There is still one player, and it plays on from the paused position.
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
        assertEquals(paused, players.get(0).getCurrentPosition());
    }

    @Test
    public void aBufferingReportAfterTheReleaseHidesTheLoadingIndicator() throws Exception {
        openCamera(1, "/live/1/lan");
        // The player is released before its buffering report arrives.
        manager().releasePlayer();

        // The player's report comes after the release
        manager().playerBuffering(false);

        // The late report must still leave the loading indicator hidden.
        assertFalse(visible(R.id.loadingIndicator));
    }

    @Test
    public void goLiveBeforeACameraIsLoadedShowsLive() throws Exception {
        // Camera 99 is unknown, so the test awaits a toast instead of a stream.
        open(new Intent().putExtra(PlayerActivity.EXTRA_CAMERA_ID, 99L), () -> ShadowToast.getLatestToast() != null, "the failure");
        // Tapping the surface brings up the timeline and its go-live button.
        view(R.id.smartMediaPlayerSurface).performClick();
        assertTrue(visible(R.id.timeline_layout));

        view(R.id.go_live_BT).performClick();

        // Go live checks even though no camera was loaded.
        assertTrue(((ToggleButton) view(R.id.go_live_BT)).isChecked());
    }

    private PlayerManager manager() {
        // The manager is reached through the surface's texture listener, which the cast expects to
        // be a PlayerManager.
        return (PlayerManager) ((TextureView) view(R.id.smartMediaPlayerSurface)).getSurfaceTextureListener();
    }

    /**
     * Opens the player on record 5, as the stand-in lists it, until it plays
     *
     * @return the record's begin
     */
    private long openRecord5() throws InterruptedException {
        // Record 5 is taken from the server's records(null) list, and its JSON is passed in the
        // record extra.
        JsonObject record = server.state().records(null).stream()
                .filter(r -> r.get("recordId").getAsLong() == 5).findFirst().get();
        open(new Intent().putExtra(PlayerActivity.EXTRA_RECORD, record.toString()), () -> plays("/record/5/lan"), "the record");
        // beginDate is in epoch milliseconds.
        return record.get("beginDate").getAsLong();
    }

    private void openCamera(long cameraId, String stream) throws InterruptedException {
        // Waits until the given stream path has RTSP sessions and the timeline is visible.
        open(new Intent().putExtra(PlayerActivity.EXTRA_CAMERA_ID, cameraId), () -> plays(stream) && visible(R.id.timeline_layout), stream);
    }

    /**
     * Drags the timeline by the pixels, waiting for the live stream to stop before lifting the finger
     *
     * @return the time the drag shows
     */
    private LocalTime drag(String live, float pixels) throws InterruptedException {
        // All three events share one down time; the move and the up come 100 ms apart, at y 10,
        // shifted from x 100 by the given pixels.
        long now = SystemClock.uptimeMillis();
        touch(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        touch(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 100 + pixels, 10, 0));
        // The finger stays down until the live RTSP session is gone, so the lift happens while the
        // screen is seeking.
        settle(() -> server.state().rtspSessions(live) == 0, "the stopped live stream");
        touch(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 100 + pixels, 10, 0));
        // The seek time is read right after the lift, before the search runs.
        LocalTime seek = LocalTime.parse(text(R.id.seek_time_TV));
        // The search runs half a second after the finger is lifted
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return seek;
    }

    /**
     * @return how many requests the server got that begin so
     */
    private long count(String request) {
        // Matching is by prefix, so requests to the same path with different queries or bodies all
        // count.
        return server.received().stream().filter(received -> received.startsWith(request)).count();
    }

    private void touch(MotionEvent event) {
        view(R.id.timeline_RL).dispatchTouchEvent(event);
        // Each obtained MotionEvent is recycled once it has been dispatched.
        event.recycle();
    }

    /**
     * @return the time of day the timeline shows
     */
    private LocalTime shownTime() {
        // The first 8 characters are HH:mm:ss, and anything after them is dropped.
        return LocalTime.parse(text(R.id.timeline_play_time_TV).substring(0, 8));
    }

    private static LocalTime time(long millis) {
        // SimpleDateFormat uses the default time zone and drops milliseconds; for example, begin
        // plus 600,000 ms shows as exactly 10 minutes later.
        return LocalTime.parse(new SimpleDateFormat("HH:mm:ss").format(new Date(millis)));
    }
}
