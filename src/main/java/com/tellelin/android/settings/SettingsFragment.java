package com.tellelin.android.settings;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.tellelin.android.R;
import com.tellelin.android.login.UserManager;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    public static final String TAG = SettingsFragment.class.getSimpleName();
    /**
     * Only shapes the push screen summary when isPushFeatureEnabled is true; otherwise onResume
     * disables that screen and ignores this flag.
     */
    private boolean isPushActivated;
    private boolean isPushFeatureEnabled;
    /**
     * Null until onCreateView runs, which is why configureFooter and onResume check it first.
     */
    private View footer;
    private UserManager userManager;
    private String copyrigth;
    private String version_info;

    /**
     * When autologin is enabled in resources the logout button is hidden and never gets a
     * listener. The user label is only set while a current user exists; otherwise it keeps
     * whatever the layout gives it.
     */
    private void configureFooter() {
        if (footer != null) {
            Button btn = footer.findViewById(R.id.logout_button);
            if (this.getResources().getBoolean(R.bool.autologin_enabled)) {
                btn.setVisibility(View.GONE);
            } else {
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        logout();
                    }
                });
            }

            TextView tvInfo = footer.findViewById(R.id.label_copyright_logout);
            tvInfo.setText(copyrigth);

            tvInfo = footer.findViewById(R.id.label_version_info_logout);
            tvInfo.setText(version_info);

            if (userManager != null) {
                if (userManager.getCurrentUser() != null) {
                    tvInfo = footer.findViewById(R.id.label_user_info_logout);
                    // The user_info format string receives two arguments, the user first and then
                    // the server.
                    tvInfo.setText(String.format(getResources().getString(R.string.user_info), userManager.getCurrentUser().getUser(), userManager.getCurrentUser().getServer()));
                }
            }
        }
    }

    /**
     * Relies on userManager having been set by newInstance or, after re-creation, by onCreate.
     */
    private void logout() {
        userManager.logout();
    }

    public static SettingsFragment newInstance(boolean isPushActivated, boolean isPushFeatureEnabled,
                                               UserManager userManager, String copyrigth, String version_info) {
        SettingsFragment fragment = new SettingsFragment();
        // Kept as arguments, which the system gives back to a fragment it re-creates with the
        // default constructor; onCreate reads them.
        Bundle args = new Bundle();
        args.putBoolean("isPushActivated", isPushActivated);
        args.putBoolean("isPushFeatureEnabled", isPushFeatureEnabled);
        args.putString("copyrigth", copyrigth);
        args.putString("version_info", version_info);
        fragment.setArguments(args);
        fragment.userManager = userManager;
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Remove dividers between elements
        ListView lv = getView().findViewById(android.R.id.list);
        lv.setDivider(null);
        lv.setDividerHeight(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isPushActivated = getArguments().getBoolean("isPushActivated");
        isPushFeatureEnabled = getArguments().getBoolean("isPushFeatureEnabled");
        copyrigth = getArguments().getString("copyrigth");
        version_info = getArguments().getString("version_info");
        // A re-created fragment takes the app's user manager.
        if (userManager == null) {
            userManager = UserManager.getInstance(getActivity());
        }
        // Must run before the findPreference calls below and in onResume, which look up keys
        // defined in this resource.
        addPreferencesFromResource(R.xml.preferences);

        // Directly bind to the ListPreference
        bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_directaccess_key)));

        // Needed for push management
        if (!getResources().getBoolean(R.bool.push_enabled)) {
            // With push disabled in resources the whole push category is dropped, so onResume
            // checks the push screen preference for null before using it.
            PreferenceScreen ps = getPreferenceScreen();
            Preference pushCategory = findPreference(getString(R.string.pref_push_cat_key));
            ps.removePreference(pushCategory);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        ListView lv = view.findViewById(android.R.id.list);
        // Inflated without attaching so it can be added to the list as a footer, with the list's
        // layout params, which the list requires of its footer.
        footer = inflater.inflate(R.layout.footer, lv, false);
        lv.addFooterView(footer);

        return view;
    }

    private void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(this);

        // Trigger the listener immediately with the preference's current value.
        onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
    }


    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        if (preference instanceof ListPreference) {
            // For list preferences, look up the correct display value in the preference's 'entries' list.
            ListPreference listPreference = (ListPreference) preference;
            // Returns -1 when the value is not among the entry values, e.g. the empty default from
            // bindPreferenceSummaryToValue when nothing is stored yet, and the summary is then
            // cleared to null.
            int index = listPreference.findIndexOfValue(value.toString());

            // Set the summary to reflect the new value.
            preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

        }
        // Returning true lets every change be saved; preferences that are not lists pass through
        // without a summary update.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-evaluated on each resume, so a value passed through setIsPushActivated shows up the
        // next time the fragment resumes.
        Preference preference = findPreference(getString(R.string.pref_push_screen_key));
        if (preference != null) {
            if (isPushFeatureEnabled) {
                if (isPushActivated) {
                    preference.setSummary(R.string.pref_push_screen_enabled_summary);
                } else {
                    preference.setSummary(R.string.pref_push_screen_disabled_summary);
                }
            } else {
                preference.setEnabled(false);
            }
        }

        // These three preferences are only ever disabled here; nothing in this fragment enables
        // them again if the feature later turns on.
        if (!userManager.isDirectAccessEnabled()) {
            findPreference(getString(R.string.pref_directaccess_key)).setEnabled(false);
        }

        if (!userManager.isAlarmZonesEnabled()) {
            findPreference(getString(R.string.pref_alarm_zones_key)).setEnabled(false);
        }

        if (!userManager.isScenariosManagementEnabled()) {
            findPreference(getString(R.string.pref_scenario_key)).setEnabled(false);
        }

        // Logout button in footer
        if (footer != null) {
            // Runs on every resume so the footer shows the current user, not only the one present
            // when the view was made.
            this.configureFooter();
        }
    }

    /**
     * Also written into the arguments so a fragment re-created by the system reads the new value
     * in onCreate. The summary itself waits for the next onResume.
     */
    public void setIsPushActivated(boolean isPushActivated) {
        this.isPushActivated = isPushActivated;
        getArguments().putBoolean("isPushActivated", isPushActivated);
    }
}
