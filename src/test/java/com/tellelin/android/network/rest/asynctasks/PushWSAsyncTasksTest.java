/*
 * Checks how PushWSAsyncTasks fetches, registers, unregisters and updates push device settings
 * against the test server. Results are read both from the callback arguments and from the device
 * the server stored, through server.state(). The fetch test also checks that PushManager's local
 * settings follow each successful fetch, and that a failed fetch hands those local settings back.
 * Settings are compared as string sets through the settings helper, so their order is ignored.
 */
package com.tellelin.android.network.rest.asynctasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.tellelin.android.data.MobileDeviceTO;
import com.tellelin.android.data.PushSettingsDTO;
import com.tellelin.android.network.rest.StandInTestCase;
import com.tellelin.android.push.PushManager;
import com.tellelin.android.push.PushRegistrationListener;
import com.tellelin.android.push.PushSettingsListener;
import com.tellelin.android.push.PushUnregistrationListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PushWSAsyncTasksTest extends StandInTestCase {

    @Test
    public void storesTheDeviceSettingsLocallyFetchedOnlyForAPositiveDeviceId() throws Exception {
        PushWSAsyncTasks tasks = new PushWSAsyncTasks(context);
        PushManager pushManager = PushManager.getInstance(context);
        tasks.getPushDeviceRemote(1, listener(PushSettingsListener.class));
        // Device 1's settings come back and are also written into PushManager's local settings.
        assertEquals(Set.of("ALARM"), settings(await("onPushSettingsUpdateSuccessfully")));
        assertEquals(Set.of("ALARM"), pushManager.getLocalDeviceSettings().toStringSet());

        // Device id 0 gets an empty settings object and clears the local settings without any
        // request; the received list holds a single GET.
        tasks.getPushDeviceRemote(0, listener(PushSettingsListener.class));
        assertEquals(Set.of(), settings(await("onPushSettingsUpdateSuccessfully")));
        assertEquals(Set.of(), pushManager.getLocalDeviceSettings().toStringSet());
        assertEquals(List.of("GET /vms-portal/vms-api/v1/push/1"), server.received());

        // an unknown device: the local settings are handed back
        pushManager.updateLocalPushSettings(new PushSettingsDTO(List.of("EVENT")), 1, null);
        tasks.getPushDeviceRemote(99, listener(PushSettingsListener.class));
        // Device 99 gets the not-accessible callback, which carries the local EVENT set.
        assertEquals(Set.of("EVENT"), settings(await("onRemotePushSettingsNotAccessible")));

        // an empty answer: the local settings are handed back too
        layServerAnsweringNothing();
        // Device 1 answers successfully above, yet an empty answer takes the same not-accessible
        // path as an unknown device.
        tasks.getPushDeviceRemote(1, listener(PushSettingsListener.class));
        assertEquals(Set.of("EVENT"), settings(await("onRemotePushSettingsNotAccessible")));
    }

    @Test
    public void registersADeviceWithNotificationTypesFromTheUsersRolesByDefault() throws Exception {
        // A device id of 0 with a null third argument registers a new device, and the server gives
        // it id 2.
        new PushWSAsyncTasks(context).registerDevice(0, "registration-2", null, listener(PushRegistrationListener.class));

        MobileDeviceTO device = (MobileDeviceTO) await("onPushRegistrationSuccess")[0];
        JsonObject stored = server.state().device(device.getDeviceId());
        assertEquals(2, device.getDeviceId());
        assertEquals("registration-2", stored.get("registrationId").getAsString());
        assertEquals("com.tellelin.android", stored.get("appId").getAsString());
        assertEquals("ANDROID", stored.get("deviceType").getAsString());
        // No notification types are passed, so they come from the session user's roles, here
        // OPERATOR alone.
        assertEquals("[\"OPERATOR\"]", stored.get("notificationTypes").toString());
    }

    @Test
    public void unregistersADevice() throws Exception {
        new PushWSAsyncTasks(context).unregisterDevice(1, listener(PushUnregistrationListener.class));

        await("onUnregisterPushDeviceDoneSuccessfully");
        // Success is checked on the server side: device 1 is no longer among its device ids.
        assertFalse(server.state().deviceIds().contains(1L));
    }

    @Test
    public void updatesTheNotificationTypesAndHandsBackTheKeyOnFailure() throws Exception {
        PushWSAsyncTasks tasks = new PushWSAsyncTasks(context);
        // The whole settings object is sent, while the EVENT key is what a failure hands back.
        tasks.updatePushSetting(1, "EVENT", new PushSettingsDTO(List.of("ALARM", "EVENT")), listener(PushSettingsListener.class));
        assertEquals(Set.of("ALARM", "EVENT"), settings(await("onPushSettingsUpdateSuccessfully")));
        // The stored notification types are parsed from the server's JSON array and compared as a
        // set.
        assertEquals(Set.of("ALARM", "EVENT"), Set.of(new Gson().fromJson(server.state().device(1).get("notificationTypes"), String[].class)));

        tasks.updatePushSetting(99, "EVENT", new PushSettingsDTO(List.of("EVENT")), listener(PushSettingsListener.class));
        // For the unknown device 99, the failure callback carries the key that was being changed.
        assertEquals("EVENT", await("onPushSettingsUpdateFailed")[0]);
    }

    private static Set<String> settings(Object[] args) {
        // Reads the first callback argument as a PushSettingsDTO and returns its types as a set.
        return ((PushSettingsDTO) args[0]).toStringSet();
    }
}
