/*
 * Drives SettingsActivity under Robolectric and checks what its SettingsFragment shows for a
 * session laid through TestSession. The checks cover the direct-access list and its summary, which
 * entries the user's rights enable, the push-screen summary taken from stored push settings, the
 * footer labels, and that logout leaves no user or auth state. Each test lays its session and any
 * stored preference before open() builds the activity, because the screen is filled from that
 * state when it is built. Preferences are found by their key strings, and labels through the
 * fragment's view.
 */
package com.tellelin.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.tellelin.android.R;
import com.tellelin.android.TestSession;
import com.tellelin.android.data.PushSettingsDTO;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.push.PushManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        // Each test lays its own session after this, so nothing left by an earlier test in the
        // same process should be in place when the screen is built.
        TestSession.resetSingletons();
        context = RuntimeEnvironment.getApplication();
    }

    private SettingsFragment open() {
        // setup() takes the activity through create, start and resume, so the fragment is attached
        // and has a view when the helpers read it; the lookup by SettingsFragment.TAG gives null
        // if the activity added the fragment under another tag.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        return (SettingsFragment) activity.getFragmentManager().findFragmentByTag(SettingsFragment.TAG);
    }

    private Preference preference(SettingsFragment fragment, int keyId) {
        return fragment.findPreference(context.getString(keyId));
    }

    @Test
    public void showsTheSessionAndFollowsTheDirectAccessValue() {
        TestSession.layOperator(context, "http://vms.test", "a1");
        // commit() writes synchronously, unlike apply(), so the stored LAN value is there before
        // open() builds the screen and sets the summary from it.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.pref_directaccess_key), "LAN").commit();

        SettingsFragment fragment = open();

        ListPreference directAccess = (ListPreference) preference(fragment, R.string.pref_directaccess_key);
        assertEquals("Local network only", directAccess.getSummary().toString());
        // Calls the change listener directly, as a user's choice would, and requires that it
        // accept the value; the summary must then follow the new value, so LAN shows Local network
        // only and WAN shows Cloud.
        assertTrue(directAccess.getOnPreferenceChangeListener().onPreferenceChange(directAccess, "WAN"));
        assertEquals("Cloud", directAccess.getSummary().toString());
        assertTrue(directAccess.isEnabled());
        // An operator session enables all three entries, whereas the LIVE_VIEWER-only session of
        // the next test must leave all three disabled.
        assertTrue(preference(fragment, R.string.pref_alarm_zones_key).isEnabled());
        assertTrue(preference(fragment, R.string.pref_scenario_key).isEnabled());

        assertEquals("o.perrin @ http://vms.test", text(fragment, R.id.label_user_info_logout));
        assertEquals(context.getString(R.string.copyright), text(fragment, R.id.label_copyright_logout));
        assertEquals("Version 1.0", text(fragment, R.id.label_version_info_logout));
    }

    @Test
    public void disablesTheEntriesOfMissingRights() {
        TestSession.lay(context, "http://vms.test", "a1", Collections.singletonList("LIVE_VIEWER"));

        SettingsFragment fragment = open();

        assertFalse(preference(fragment, R.string.pref_directaccess_key).isEnabled());
        assertFalse(preference(fragment, R.string.pref_alarm_zones_key).isEnabled());
        assertFalse(preference(fragment, R.string.pref_scenario_key).isEnabled());
    }

    @Test
    public void pushSummaryFollowsTheStoredPushSettings() {
        TestSession.layOperator(context, "http://vms.test", "a1");
        assertEquals(context.getString(R.string.pref_push_screen_disabled_summary),
                preference(open(), R.string.pref_push_screen_key).getSummary().toString());

        // The 7 and null are passed as they stand; what matters is that a screen opened after push
        // settings are stored shows the enabled summary, whereas the one opened before showed the
        // disabled summary, so the summary is chosen when the screen is built.
        PushManager.getInstance(context).updateLocalPushSettings(
                new PushSettingsDTO(Arrays.asList("OPERATOR")), 7, null);
        assertEquals(context.getString(R.string.pref_push_screen_enabled_summary),
                preference(open(), R.string.pref_push_screen_key).getSummary().toString());
    }

    @Test
    public void aScreenReCreatedByTheSystemShowsTheSame() {
        TestSession.layOperator(context, "http://vms.test", "a1");
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();

        // recreate() destroys the activity and builds a new one from its saved state, as the
        // system does after a configuration change, so the fragment must be fetched again from the
        // new activity, and its summary and labels must match a first opening.
        controller.recreate();

        SettingsFragment fragment = (SettingsFragment) controller.get().getFragmentManager().findFragmentByTag(SettingsFragment.TAG);
        assertEquals(context.getString(R.string.pref_push_screen_disabled_summary),
                preference(fragment, R.string.pref_push_screen_key).getSummary().toString());
        assertEquals("o.perrin @ http://vms.test", text(fragment, R.id.label_user_info_logout));
        assertEquals("Version 1.0", text(fragment, R.id.label_version_info_logout));
    }

    @Test
    public void logoutClearsTheSession() {
        TestSession.layOperator(context, "http://vms.test", "a1");
        SettingsFragment fragment = open();

        // The button is searched from the root view rather than from the fragment's view, so the
        // search covers the whole window and still finds it if it lies outside the fragment's
        // layout.
        fragment.getView().getRootView().findViewById(R.id.logout_button).performClick();

        // performClick runs the click handler synchronously, so the session must already be
        // cleared when these assertions run.
        assertNull(UserManager.getInstance(context).getCurrentUser());
        assertNull(UserManager.getInstance(context).getAuthState());
    }

    private static String text(SettingsFragment fragment, int id) {
        // findViewById gives null for an id missing from the fragment's layout, so such a label
        // fails the test with a NullPointerException rather than an assertion message.
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }
}
