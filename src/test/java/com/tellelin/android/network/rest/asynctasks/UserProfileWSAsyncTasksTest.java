/*
 * Checks that UserProfileWSAsyncTasks.getCurrentUser saves the fetched profile into UserManager's
 * session and keeps the server URL and password the session held. It also checks that the saved
 * roles drive UserManager's role queries.
 */
package com.tellelin.android.network.rest.asynctasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tellelin.android.data.UserDTO;
import com.tellelin.android.login.UserChangedListener;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.network.rest.StandInTestCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserProfileWSAsyncTasksTest extends StandInTestCase {

    @Test
    public void savesTheCurrentUserIntoTheSessionKeepingServerAndPassword() throws Exception {
        new UserProfileWSAsyncTasks(context).getCurrentUser(listener(UserChangedListener.class));
        await("onUserInfoUpdated");

        UserManager userManager = UserManager.getInstance(context);
        UserDTO user = userManager.getCurrentUser();
        assertEquals("o.perrin", user.getUser());
        // The server URL and password must still match the session laid before the call; saving
        // the profile must not clear them.
        assertEquals(server.url(), user.getServer());
        assertEquals("secret", user.getPassword());
        // The role queries read the saved profile: operator is true, scenario management is false.
        assertTrue(userManager.isUserInRoleOperator());
        assertFalse(userManager.isScenariosManagementEnabled());
    }
}
