package com.tellelin.android.player;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellelin.android.R;
import com.tellelin.android.network.rest.StandInTestCase;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test support: maps the SFX100 stand-in's ports to the server stand-in's RTSP listener, opens the
 * player screen and lets it settle. The REST tasks run on demand, in the order they were started.
 */
public abstract class PlayerTestCase extends StandInTestCase {

    protected PlayerFragment fragment;
    private ActivityController<PlayerActivity> controller;
    private PausedExecutorService executor;

    @Before
    public void startPlayer() {
        int rtsp = server.rtspPort();
        System.setProperty("sfx100.portMap", "443=" + rtsp + ",554=" + rtsp + ",8554=" + rtsp);
        executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    @After
    public void stopPlayer() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        executor.shutdownNow();
    }

    /**
     * Opens the player screen with the given extras and lets it settle until the condition holds
     */
    protected void open(Intent extras, BooleanSupplier settled, String what) throws InterruptedException {
        controller = Robolectric.buildActivity(PlayerActivity.class, new Intent(context, PlayerActivity.class).putExtras(extras)).setup();
        fragment = (PlayerFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.player_fragment);
        settle(settled, what);
    }

    /**
     * Runs the started REST tasks and the main looper until the condition holds, for at most 10 s
     */
    protected void settle(BooleanSupplier condition, String what) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            // While a player's thread runs, its callbacks come first, as they would before a
            // server's answer, and nothing counts as settled
            boolean playerRunning = Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> t.getName().equals("SFX100Player")
                            && (t.getState() == Thread.State.RUNNABLE || t.getState() == Thread.State.BLOCKED));
            if (!playerRunning) {
                executor.runAll();
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (!playerRunning && condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what + "; server got: " + server.received());
            }
            Thread.sleep(5);
        }
    }

    /**
     * Lets the screen's clock run, one second at a time, running the REST tasks started in each,
     * then settles until the condition holds
     */
    protected void advance(int seconds, BooleanSupplier then) throws InterruptedException {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            executor.runAll();
        }
        settle(then, seconds + " seconds later");
    }

    protected View view(int id) {
        return fragment.getView().findViewById(id);
    }

    protected boolean visible(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * @return the drawable resource an image view shows
     */
    protected int drawable(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * @return the views of the type on the timeline
     */
    protected int onTimeline(Class<? extends View> type) {
        ViewGroup timeline = (ViewGroup) view(R.id.timeline_RL);
        int count = 0;
        for (int i = 0; i < timeline.getChildCount(); i++) {
            count += type.isInstance(timeline.getChildAt(i)) ? 1 : 0;
        }
        return count;
    }

    /**
     * @return true when the player plays the stream at the path: its RTSP session is open and the
     * screen shows the video
     */
    protected boolean plays(String path) {
        return server.state().rtspSessions(path) == 1 && !visible(R.id.loadingIndicator)
                && !visible(R.id.no_record_available_screen) && drawable(R.id.play_pause_BT) == R.drawable.ic_pause;
    }
}
