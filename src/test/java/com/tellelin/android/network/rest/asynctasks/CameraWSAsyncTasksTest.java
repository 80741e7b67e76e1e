/*
 * Checks two edge cases of CameraWSAsyncTasks against the test server: a PTZ command that gets an
 * empty answer, and a live-stream request made after logout.
 */
package com.tellelin.android.network.rest.asynctasks;

import static org.junit.Assert.assertEquals;

import com.tellelin.android.data.enums.CameraURLType;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.network.rest.StandInTestCase;
import com.tellelin.android.network.rest.responses.listeners.GetLiveStreamListener;
import com.tellelin.android.ptz.PTZServiceListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraWSAsyncTasksTest extends StandInTestCase {

    @Test
    public void aPtzCommandAnsweredWithNothingHasFailed() throws Exception {
        // The server is set to answer with nothing, and the PTZ listener must then receive false
        // as its result.
        layServerAnsweringNothing();

        new CameraWSAsyncTasks(context).continuousPanTiltMove(1, 2, 0, listener(PTZServiceListener.class));

        assertEquals(false, await("onPTZCommandExecuted")[0]);
    }

    @Test
    public void aCallAfterTheLogoutSendsNothing() throws Exception {
        UserManager.getInstance(context).logout();

        new CameraWSAsyncTasks(context).getLiveStreamWithToken(1, CameraURLType.RTSP, "LAN", listener(GetLiveStreamListener.class));

        // After logout the call neither reaches the server nor invokes any listener callback.
        assertEquals(List.of(), server.received());
        assertEquals(List.of(), callsLeft());
    }
}
