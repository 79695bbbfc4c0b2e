package com.melvarex.commands;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;

import com.melvarex.controllers.WebContentScreenFragment;
import com.melvarex.marslhebdo.R;

public class WebContentInsideCommand extends MenuCommand {
    public WebContentInsideCommand(Context context) {
        super(context);
    }

    @Override
    public void showContent() {
        String tag = "openWebViewInside";
        FragmentManager fragmentManager = ((Activity)context).getFragmentManager();

        // An existing fragment with this tag means the web screen is already shown, so the replace
        // is skipped.
        if (fragmentManager.findFragmentByTag(tag) == null) {
            ((Activity)context).getFragmentManager().beginTransaction()
                    .replace(R.id.contents_frame, new WebContentScreenFragment(), tag)
                    .commitAllowingStateLoss();
        }
    }
}
