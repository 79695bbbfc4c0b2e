/*
 * Shows the settings screen in the main content frame, replacing whatever fragment is there. The
 * lookup by the "openSettings" tag skips the transaction while settings are already shown, so
 * repeated taps do not stack new fragments.
 */
package com.melvarex.commands;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;

import com.melvarex.controllers.SettingsScreenFragment;
import com.melvarex.marslhebdo.R;

public class SettingsCommand extends MenuCommand {

    public SettingsCommand(Context context) {
        super(context);
    }

    @Override
    public void showContent() {
        String tag = "openSettings";
        FragmentManager fragmentManager = ((Activity)context).getFragmentManager();
        if (fragmentManager.findFragmentByTag(tag) == null) {
            ((Activity)context).getFragmentManager().beginTransaction()
                    .replace(R.id.contents_frame, new SettingsScreenFragment(), tag)
                    .commitAllowingStateLoss();
        }
    }
}
