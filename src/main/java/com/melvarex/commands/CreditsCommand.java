/*
 * Shows the credits screen in the contents frame as a menu command, and skips the replace while a
 * fragment tagged openCredits is already attached.
 */
package com.melvarex.commands;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;

import com.melvarex.controllers.AboutScreenFragment;
import com.melvarex.marslhebdo.R;

public class CreditsCommand extends MenuCommand {

	public CreditsCommand(Context context) {
		super(context);
	}

	@Override
	public void showContent() {
		String tag = "openCredits";
		// The context must be an Activity, since it is cast to one to reach its fragment manager.
		FragmentManager fragmentManager = ((Activity) context).getFragmentManager();
		
		// checks if the screen is currently shown
		if (fragmentManager.findFragmentByTag(tag) == null) {
			
			((Activity) context).getFragmentManager().beginTransaction()
					.replace(R.id.contents_frame, new AboutScreenFragment(), tag)
					.commitAllowingStateLoss();
		}
	}

}
