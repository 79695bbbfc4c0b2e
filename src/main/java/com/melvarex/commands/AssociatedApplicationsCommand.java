/*
 * Opens the associated-applications screen in the contents frame as a menu command, and does
 * nothing while a fragment with its tag is already attached.
 */
package com.melvarex.commands;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;

import com.melvarex.controllers.ApplicationsScreenFragment;
import com.melvarex.marslhebdo.R;

public class AssociatedApplicationsCommand extends MenuCommand {

	public AssociatedApplicationsCommand(Context context) {
		super(context);
	}

	@Override
	public void showContent() {
		// The same tag names the added fragment and is looked up to skip a repeat replace.
		String tag = "openAssociatedApps";
		FragmentManager fragmentManager = ((Activity) context).getFragmentManager();

		// checks if the screen is currently shown
		if (fragmentManager.findFragmentByTag(tag) == null) {

			((Activity) context).getFragmentManager().beginTransaction()
					.replace(R.id.contents_frame, new ApplicationsScreenFragment(), tag)
					.commitAllowingStateLoss();
		}
	}

}
