package com.tellelin.android.settings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.tellelin.android.R;
import com.tellelin.android.VPApplication;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.push.PushManager;

/**
 * Hosts the settings screen
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped on recreation, when the fragment manager brings the fragment back itself.
        if (savedInstanceState == null) {
            // Push counts as on when any notification type is stored; with none stored the set
            // read is empty.
            boolean isPushActivated = !PushManager.getInstance(this).getLocalDeviceSettings().toStringSet().isEmpty();
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, SettingsFragment.newInstance(isPushActivated,
                            getResources().getBoolean(R.bool.push_enabled), UserManager.getInstance(this),
                            getString(R.string.copyright), getString(R.string.version_info, VPApplication.APP_VERSION)),
                            SettingsFragment.TAG)
                    .commit();
        }
    }
}
