/*
 * Tests each button of the player screen's toolbar against a local VmsServer: each test opens
 * PlayerActivity for a camera id, taps or touches views through Robolectric, then waits until the
 * server's recorded state or the views show the outcome. setUp resets singletons, starts the
 * server from a JSON data file and lays an operator session before any activity is built, and
 * tearDown destroys the activity before it stops the server and clears the port map and audio
 * source. waitFor polls through idle, which runs both the main looper's fake clock and real time,
 * because the server and the app's worker threads run in real time. Gesture helpers build
 * MotionEvents around the video view's centre for taps, drags and two-finger pinches.
 */
package com.tellelin.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PictureDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tellelin.android.R;
import com.tellelin.android.TestSession;
import com.tellelin.android.data.OverlayTO;
import com.tellelin.android.player.managers.TimerManager;
import com.tellelin.vms.VmsServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

/**
 * The toolbar of the player, each button tapped on the started player against the server stand-in
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerToolbarTest {

    /**
     * Read through Paths.get, so it resolves against the working directory; the push to talk test
     * also reads it and writes an altered copy.
     */
    private static final String DATA = "stubs/vms/data.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private VmsServer server;
    /**
     * Set by start; it stays null when a test fails before opening the screen, which tearDown
     * checks.
     */
    private ActivityController<PlayerActivity> controller;
    private PlayerFragment fragment;

    @Before
    public void setUp() throws Exception {
        // Runs before startServer, so the operator session laid there is the only one the screen
        // can find.
        TestSession.resetSingletons();
        startServer(DATA);
        // Granted up front so the push to talk test finds the microphone permission already held.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            // Only the last controller started is torn down here; tests that open a second screen
            // destroy the first themselves.
            controller.pause().stop().destroy();
        }
        server.stop();
        // The port map is a JVM-wide system property, so it is cleared so that it does not carry
        // into the next test.
        System.clearProperty("sfx100.portMap");
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void ptzGesturesMoveCenterAndZoomTheCamera() {
        start(1, null);
        waitFor("the PTZ button", () -> view(R.id.player_toolbar_ptz_btn).getVisibility() == View.VISIBLE);
        tap(R.id.player_toolbar_ptz_btn);
        assertTrue(view(R.id.player_toolbar_ptz_btn).isActivated());
        View video = view(R.id.smartMediaPlayerSurface);

        // Drags up and to the right from the centre without lifting, so the server's last command
        // is a moving one until release.
        drag(video, 60, -60);
        waitForPtz("continuouspantiltmove?panspeed=", true);
        int[] speeds = speeds(server.state().lastPtz(1));
        assertTrue(speeds[0] > 0 && speeds[1] > 0);
        release(video, 60, -60);
        // Lifting the finger is expected to send an explicit stop with both speeds 0, matched
        // exactly.
        waitForPtz("continuouspantiltmove?panspeed=0&tiltspeed=0", false);

        touch(video, MotionEvent.ACTION_DOWN, 10, 20);
        touch(video, MotionEvent.ACTION_UP, 10, 20);
        waitForPtz("center?", true);
        int[] center = speeds(server.state().lastPtz(1));
        assertTrue(center[2] > 0 && center[3] > 0);
        // The centre command carries the tap point scaled from view pixels to the size named in
        // its third and fourth numbers: with a 480 px wide view and a width of 1920, x 10 becomes
        // round(10 * 1920 / 480) = 40.
        assertEquals(Math.round(10f * center[2] / video.getWidth()), center[0]);
        assertEquals(Math.round(20f * center[3] / video.getHeight()), center[1]);

        // past the double tap timeout, so that the pinch is no quick scale
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // Half spans 100 to 150 spread the fingers apart, which is expected to give a positive
        // zoom speed.
        pinch(video, 100, 150);
        waitFor("a zoom in", () -> zoomSpeed() > 0);
        endPinch(video, 150);
        waitForPtz("continuouszoommove?zoomspeed=0", false);
    }

    @Test
    public void ptzSpeedsFollowTheDragAndTheButtonGivesTheGesturesBack() {
        start(1, null);
        waitFor("the PTZ button", () -> view(R.id.player_toolbar_ptz_btn).getVisibility() == View.VISIBLE);
        tap(R.id.player_toolbar_ptz_btn);
        View video = view(R.id.smartMediaPlayerSurface);

        // A drag 200 px left and down expects both speeds at -5, the opposite signs of the smaller
        // up-right drag in the test above.
        drag(video, -200, 200);
        waitForPtz("continuouspantiltmove?panspeed=-5&tiltspeed=-5", false);
        release(video, -200, 200);
        waitForPtz("continuouspantiltmove?panspeed=0&tiltspeed=0", false);
        // Fingers moving together (150 to 100) are expected to give a negative zoom speed.
        pinch(video, 150, 100);
        waitFor("a zoom out", () -> zoomSpeed() < 0);
        endPinch(video, 100);
        waitForPtz("continuouszoommove?zoomspeed=0", false);

        tap(R.id.player_toolbar_ptz_btn);
        assertFalse(view(R.id.player_toolbar_ptz_btn).isActivated());
        drag(video, 60, 60);
        release(video, 60, 60);
        // Gives any command from the gestures time to reach the server; the last command staying
        // the zoom stop proves the gestures no longer drive the camera.
        idle(300);
        assertEquals("continuouszoommove?zoomspeed=0", server.state().lastPtz(1));
    }

    @Test
    public void recordButtonShowsAndTogglesTheRecordingAndTellsARefusal() {
        // Recording is started on the server before the screen opens, so the button must show it
        // from the state read at load.
        server.state().startRecording(1);
        start(1, null);
        waitFor("the recording shown at load", () -> view(R.id.player_toolbar_record_btn).isActivated());
        tap(R.id.player_toolbar_record_btn);
        waitFor("the recording stopped", () -> !server.state().recording(1)
                && !view(R.id.player_toolbar_record_btn).isActivated());
        tap(R.id.player_toolbar_record_btn);
        waitFor("the recording started", () -> server.state().recording(1)
                && view(R.id.player_toolbar_record_btn).isActivated());
        // Stops the recording on the server alone, so the screen still shows it running; the next
        // tap asks to stop it, that request fails, a toast reports it and the button stays
        // activated.
        server.state().stopRecording(1);
        tap(R.id.player_toolbar_record_btn);
        waitFor("the refusal told", () -> app.getString(R.string.recording_stop_failed)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(view(R.id.player_toolbar_record_btn).isActivated());
    }

    @Test
    public void muteButtonTogglesTheSoundThatPushToTalkSilences() {
        start(1, null);
        waitFor("the mute button", () -> view(R.id.player_toolbar_mute_btn).getVisibility() == View.VISIBLE);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The stream starts muted; an activated mute button means the sound is on.
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        tap(R.id.player_toolbar_mute_btn);
        assertTrue(view(R.id.player_toolbar_mute_btn).isActivated());
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        // Opening push to talk mutes the sound, and closing the panel brings back the unmuted
        // state it found.
        tap(R.id.player_toolbar_push_to_talk_btn);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        tap(R.id.player_toolbar_close_btn);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        tap(R.id.player_toolbar_mute_btn);
        assertFalse(view(R.id.player_toolbar_mute_btn).isActivated());
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void pushToTalkSendsTheMicrophoneWhileItIsHeld() {
        // Each read waits 5 ms and reports a full buffer, so the recording thread delivers steady
        // data without spinning.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                LockSupport.parkNanos(5_000_000);
                return sizeInBytes;
            }
        });
        start(1, null);
        waitFor("the push to talk button", () -> view(R.id.player_toolbar_push_to_talk_btn).getVisibility() == View.VISIBLE);
        tap(R.id.player_toolbar_push_to_talk_btn);
        assertEquals(View.VISIBLE, view(R.id.push_to_talk_container).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.player_toolbar_mute_btn).getVisibility());

        View micro = view(R.id.push_to_talk_btn);
        touch(micro, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(View.VISIBLE, view(R.id.pttImageView).getVisibility());
        waitFor("sound at the camera", () -> server.toolbar().talkBytes(1) > 0);
        touch(micro, MotionEvent.ACTION_UP, 1, 1);
        // Releasing the button is expected to close the backchannel RTSP session for camera 1.
        waitFor("the talk ended", () -> server.state().rtspSessions("/backchannel/1") == 0);
        long sent = server.toolbar().talkBytes(1);
        // The byte count must not grow after the session ends, which shows sending stopped rather
        // than just the session.
        idle(200);
        assertEquals(sent, server.toolbar().talkBytes(1));
        assertEquals(View.GONE, view(R.id.pttImageView).getVisibility());

        tap(R.id.player_toolbar_close_btn);
        assertEquals(View.GONE, view(R.id.push_to_talk_container).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.player_toolbar_mute_btn).getVisibility());
    }

    @Test
    public void pushToTalkRestoresOnlyTheButtonsItHid() throws Exception {
        JsonObject data = JsonParser.parseString(Files.readString(Paths.get(DATA))).getAsJsonObject();
        // The first camera in the data is marked as not PTZ capable, so its PTZ button starts out
        // GONE.
        data.getAsJsonArray("cameras").get(0).getAsJsonObject().addProperty("ptzCompatible", false);
        Path file = Files.createTempFile("vms", ".json");
        Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
        server.stop();
        // The server is restarted on the altered copy, and startServer lays the session again with
        // the new server's url and port map.
        startServer(file.toString());
        start(1, null);
        // Waits for the record button as well, so that every button has been shown before push to
        // talk hides them.
        waitFor("the push to talk button", () -> view(R.id.player_toolbar_push_to_talk_btn).getVisibility() == View.VISIBLE
                && view(R.id.player_toolbar_record_btn).getVisibility() == View.VISIBLE);
        tap(R.id.player_toolbar_push_to_talk_btn);
        for (int id : new int[] {R.id.player_toolbar_record_btn, R.id.player_toolbar_mute_btn,
                R.id.player_toolbar_trigger_output_btn, R.id.player_toolbar_push_to_talk_btn}) {
            assertEquals(View.INVISIBLE, view(id).getVisibility());
        }
        // Buttons that were GONE before push to talk are not touched by it and must not reappear
        // after close.
        assertEquals(View.GONE, view(R.id.player_toolbar_ptz_btn).getVisibility());
        tap(R.id.player_toolbar_close_btn);
        for (int id : new int[] {R.id.player_toolbar_record_btn, R.id.player_toolbar_mute_btn,
                R.id.player_toolbar_trigger_output_btn, R.id.player_toolbar_push_to_talk_btn}) {
            assertEquals(View.VISIBLE, view(id).getVisibility());
        }
        assertEquals(View.GONE, view(R.id.player_toolbar_ptz_btn).getVisibility());
        assertEquals(View.GONE, view(R.id.player_toolbar_close_btn).getVisibility());
    }

    @Test
    public void triggerOutputButtonsSendAPulse() {
        start(1, null);
        waitFor("the trigger output button", () -> view(R.id.player_toolbar_trigger_output_btn).getVisibility() == View.VISIBLE);
        tap(R.id.player_toolbar_trigger_output_btn);
        waitFor("a pulse", () -> server.state().pulses(1) == 1);
        waitFor("the toast", () -> app.getString(R.string.output_activated).equals(ShadowToast.getTextOfLatestToast()));
        // The push to talk panel's own trigger button must send a pulse too, raising the server's
        // count to 2.
        tap(R.id.ptt_trigger_output_btn);
        waitFor("a second pulse", () -> server.state().pulses(1) == 2);
    }

    @Test
    public void heatmapButtonShowsAndHidesTheHeatmap() {
        start(2, null);
        waitFor("the heatmap button", () -> view(R.id.player_toolbar_heatmap_btn).getVisibility() == View.VISIBLE);
        tap(R.id.player_toolbar_heatmap_btn);
        ImageView heatmap = view(R.id.heatmapImageView);
        assertEquals(View.VISIBLE, heatmap.getVisibility());
        // The button's icon is ic_heatmap while the heatmap shows and ic_heatmap_white while it is
        // hidden.
        assertEquals(R.drawable.ic_heatmap, resId(R.id.player_toolbar_heatmap_btn));
        waitFor("the heatmap image", () -> heatmap.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) heatmap.getDrawable()).getBitmap().getWidth() == 64);
        tap(R.id.player_toolbar_heatmap_btn);
        assertEquals(View.GONE, heatmap.getVisibility());
        assertEquals(R.drawable.ic_heatmap_white, resId(R.id.player_toolbar_heatmap_btn));
    }

    @Test
    public void heatmapIsReloadedWithTheStreamAndOffersNoButtonWithoutData() {
        start(2, null);
        waitFor("the heatmap button", () -> view(R.id.player_toolbar_heatmap_btn).getVisibility() == View.VISIBLE);
        tap(R.id.player_toolbar_heatmap_btn);
        // Renewing the live stream while the heatmap is shown must load it again; the FIT_END
        // scale type is what the test waits for.
        fragment.renewLiveStream();
        ImageView heatmap = view(R.id.heatmapImageView);
        waitFor("the reloaded heatmap", () -> heatmap.getScaleType() == ImageView.ScaleType.FIT_END);
        // The first screen is destroyed here because start replaces controller and tearDown only
        // handles the last one.
        controller.pause().stop().destroy();

        start(1, null);
        waitFor("the camera", () -> view(R.id.player_toolbar_ptz_btn).getVisibility() == View.VISIBLE);
        // Waits a little after the camera is shown so a heatmap button that appears late would
        // still fail the check.
        idle(300);
        assertEquals(View.GONE, view(R.id.player_toolbar_heatmap_btn).getVisibility());
    }

    @Test
    public void peopleCounterShowsTheLiveCountsAndRefreshesThem() {
        // Arguments are camera, people in and people out; the counts add up, so in 5 and out 2
        // show an occupancy of 3.
        server.toolbar().countPeople(2, 5, 2);
        start(2, null);
        waitFor("live", () -> view(R.id.player_toolbar_people_counter_btn).getVisibility() == View.VISIBLE
                && ((ToggleButton) view(R.id.go_live_BT)).isChecked());
        tap(R.id.player_toolbar_people_counter_btn);
        waitFor("the counts", () -> view(R.id.people_counter_overlay).getVisibility() == View.VISIBLE);
        assertEquals("In: 5", text(R.id.people_counter_live_in_text_view));
        assertEquals("Out: 2", text(R.id.people_counter_live_out_text_view));
        assertEquals("Occupancy: 3", text(R.id.people_counter_live_occupancy_text_view));
        assertEquals(R.drawable.ic_people_counter, resId(R.id.player_toolbar_people_counter_btn));

        server.toolbar().countPeople(2, 1, 0);
        // Five seconds of the screen's clock trigger a refresh, which reads 5 + 1 = 6 people in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor("the refreshed counts", () -> "In: 6".equals(text(R.id.people_counter_live_in_text_view)));
        controller.pause().stop();
        server.toolbar().countPeople(2, 1, 0);
        // Six seconds pass while the screen is stopped, and the count stays at 6, so the refresh
        // pauses with the screen and resumes after start and resume, which show 7.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        idle(300);
        assertEquals("In: 6", text(R.id.people_counter_live_in_text_view));
        controller.start().resume();
        waitFor("the counts after resume", () -> "In: 7".equals(text(R.id.people_counter_live_in_text_view)));
        tap(R.id.player_toolbar_people_counter_btn);
        assertEquals(View.GONE, view(R.id.people_counter_overlay).getVisibility());
        assertEquals(R.drawable.ic_people_counter_white, resId(R.id.player_toolbar_people_counter_btn));
    }

    @Test
    public void peopleCounterOpensItsPageWhenNotLive() throws Exception {
        // An event date 55 minutes before the server's start makes the screen play a recording
        // rather than live, so the button opens a web page instead of the live counts.
        start(2, server.state().start() - 55 * 60_000L);
        waitFor("the people counter button", () -> view(R.id.player_toolbar_people_counter_btn).getVisibility() == View.VISIBLE);
        tap(R.id.player_toolbar_people_counter_btn);
        WebView page = view(R.id.peopleCounterWebview);
        assertEquals(View.VISIBLE, view(R.id.peopleCounterWebviewContainer).getVisibility());
        assertEquals(server.url() + "/vms-portal/people-counter/2", shadowOf(page).getLastLoadedUrl());
        // The page asks for a sign-in; the credentials the screen answers with open it
        String[] credentials = new String[2];
        // Drives the page's sign-in request through the screen's WebViewClient and captures the
        // user and password the screen supplies.
        shadowOf(page).getWebViewClient().onReceivedHttpAuthRequest(page, new HttpAuthHandler() {
            @Override
            public void proceed(String user, String password) {
                credentials[0] = user;
                credentials[1] = password;
            }
        }, Uri.parse(server.url()).getHost(), "people-counter");
        // Replays the loaded url with those credentials as HTTP Basic auth; a 200 shows the server
        // accepts them.
        HttpURLConnection signedIn = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        signedIn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                .encodeToString((credentials[0] + ":" + credentials[1]).getBytes(StandardCharsets.UTF_8)));
        assertEquals(200, signedIn.getResponseCode());
        tap(R.id.player_toolbar_people_counter_btn);
        idle(100);
        assertEquals(View.GONE, view(R.id.peopleCounterWebviewContainer).getVisibility());
        assertEquals(R.drawable.ic_people_counter_white, resId(R.id.player_toolbar_people_counter_btn));
    }

    @Test
    public void overlayOfThePlayedTimeIsShown() {
        start(2, server.state().start() - 55 * 60_000L);
        ImageView overlay = view(R.id.overlayImageView);
        waitFor("the overlay", () -> overlay.getVisibility() == View.VISIBLE
                && overlay.getDrawable() instanceof PictureDrawable);
    }

    @Test
    public void overlayFollowsItsSpan() {
        start(4, null); // a camera without stream: no play time of the player's own
        waitFor("the timeline", () -> view(R.id.timeline_layout).getVisibility() == View.VISIBLE);
        long begin = server.state().start() - 60 * 60_000L;
        // The overlay spans ten minutes (600,000 ms) starting one hour before the server's start.
        OverlayTO overlay = new Gson().fromJson("{\"id\":2,\"beginDate\":" + begin + ",\"endDate\":"
                + (begin + 600_000L) + "}", OverlayTO.class);
        TimerManager timer = TimerManager.getInstance(fragment);
        timer.setOverlaysToLoad(Arrays.asList(overlay));
        ImageView overlayView = view(R.id.overlayImageView);
        // One millisecond before the span the overlay stays hidden; at begin it shows, so the
        // start is inclusive.
        timer.setCurrentTimelineTime(begin - 1);
        idle(100);
        assertEquals(View.GONE, overlayView.getVisibility());
        timer.setCurrentTimelineTime(begin);
        waitFor("the overlay in its span", () -> overlayView.getVisibility() == View.VISIBLE);
        // At begin + 600,000 the overlay is hidden at once, without idling, so the end is
        // exclusive.
        timer.setCurrentTimelineTime(begin + 600_000L);
        assertEquals(View.GONE, overlayView.getVisibility());
        timer.setCurrentTimelineTime(begin + 1000);
        idle(50);
        assertEquals(View.VISIBLE, overlayView.getVisibility());
        // Resetting the overlays must hide the overlay even though the current time is still
        // inside its span.
        timer.getOverlayManager().resetOverlays();
        assertEquals(View.GONE, overlayView.getVisibility());
    }

    private void startServer(String dataFile) throws Exception {
        server = new VmsServer(0, 0, dataFile);
        int port = server.rtspPort();
        // Each of the three ports is mapped to the server's RTSP port, so the player's connections
        // reach the server however the camera's url names its port.
        System.setProperty("sfx100.portMap", "443=" + port + ",554=" + port + ",8554=" + port);
        // Lays an operator session with the server's url and a fixed token so the screen's REST
        // calls reach this server.
        TestSession.layOperator(app, server.url(), "operator-token");
    }

    /**
     * A null event date opens the live stream; any other value is passed as the event date to
     * play.
     */
    private void start(long cameraId, Long eventDate) {
        Intent intent = new Intent(app, PlayerActivity.class).putExtra(PlayerActivity.EXTRA_CAMERA_ID, cameraId);
        if (eventDate != null) {
            intent.putExtra(PlayerActivity.EXTRA_EVENT_DATE, eventDate.longValue());
        }
        // setup() drives the activity through create, start and resume and makes it visible, and
        // the fragment is then looked up by its container id.
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        fragment = (PlayerFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.player_fragment);
    }

    /**
     * The unchecked cast lets callers assign the view to its own type; a wrong type throws
     * ClassCastException at that assignment.
     */
    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        return (T) fragment.getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Gives the drawable resource id that the image button shows, which the tests compare with the
     * icons that mark a state.
     */
    private int resId(int buttonId) {
        return shadowOf(((ImageButton) view(buttonId)).getDrawable()).getCreatedFromResId();
    }

    private void tap(int id) {
        // performClick returns true only when a click listener ran, so the assertion also checks
        // that the button is wired.
        assertTrue(view(id).performClick());
        // Runs what the click posted to the main looper before the test looks at the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls for at most 10 s of real time; each turn runs 10 ms of the screen's clock and 10 ms of
     * real waiting, and a timeout fails with the name given.
     */
    private void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what);
            }
            idle(10);
        }
    }

    /**
     * With prefix true the last command only has to start with the text, so commands whose speeds
     * vary can be matched; otherwise it must be equal.
     */
    private void waitForPtz(String command, boolean prefix) {
        waitFor(command, () -> {
            String last = server.state().lastPtz(1);
            return last != null && (prefix ? last.startsWith(command) : last.equals(command));
        });
    }

    /**
     * Gives 0 when there is no command yet or the last is not a zoom; for example
     * "continuouszoommove?zoomspeed=3" gives 3.
     */
    private int zoomSpeed() {
        String last = server.state().lastPtz(1);
        return last != null && last.startsWith("continuouszoommove") ? speeds(last)[0] : 0;
    }

    /**
     * Lets the screen's clock and a real wait run, the latter for the server's and the app's threads
     */
    private void idle(long millis) {
        // The fake clock runs first so that delayed main-looper work fires, then the real wait
        // lets background threads answer, and the final idle runs the callbacks they posted
        // meanwhile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        LockSupport.parkNanos(millis * 1_000_000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * @return the numbers of a PTZ command, in their order
     */
    private static int[] speeds(String command) {
        // Each run of characters other than digits and minus signs becomes a space:
        // "continuouspantiltmove?panspeed=-5&tiltspeed=-5" gives {-5, -5}; a command with no
        // numbers leaves one empty token and throws NumberFormatException.
        return Arrays.stream(command.replaceAll("[^-0-9]+", " ").trim().split(" ")).mapToInt(Integer::parseInt).toArray();
    }

    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event whose down time and event time are both now, with no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void drag(View view, float dx, float dy) {
        // Starts at the view's centre; for a 320 x 240 view and a drag of (60, -60) the events go
        // to (160, 120), (190, 90) and (220, 60).
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        // The halfway move lets the gesture detector see motion before the full offset.
        touch(view, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2);
        touch(view, MotionEvent.ACTION_MOVE, x + dx, y + dy);
    }

    private void release(View view, float dx, float dy) {
        // Lifts at the end point of the matching drag, so the same offsets must be given as to
        // drag.
        touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2f + dx, view.getHeight() / 2f + dy);
    }

    /**
     * Two fingers on a line through the centre, from fromHalfSpan to toHalfSpan apart from it
     */
    private void pinch(View view, float fromHalfSpan, float toHalfSpan) {
        // The first finger goes down alone at the left point, on the line y = 100, as a real pinch
        // begins.
        touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f - fromHalfSpan, 100);
        // The pointer index 1 is shifted into the action bits, so the event reports that the
        // second finger went down.
        twoFingers(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), fromHalfSpan);
        for (int step = 1; step <= 4; step++) {
            // Four moves interpolate the half span: from 100 to 150 they go through 112.5, 125,
            // 137.5 and 150.
            twoFingers(view, MotionEvent.ACTION_MOVE, fromHalfSpan + (toHalfSpan - fromHalfSpan) * step / 4);
        }
    }

    private void endPinch(View view, float halfSpan) {
        // The second finger lifts first, then the first finger ends the gesture at its left point.
        twoFingers(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), halfSpan);
        touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2f - halfSpan, 100);
    }

    private void twoFingers(View view, int action, float halfSpan) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Pointer 0 sits left of the centre and pointer 1 right of it, each halfSpan away,
            // both at y = 100.
            coords[i].x = view.getWidth() / 2f + (i == 0 ? -halfSpan : halfSpan);
            coords[i].y = 100;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        // Two pointers with no meta or button state, a precision of 1 on both axes, and zero
        // device id, edge flags, source and flags.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
