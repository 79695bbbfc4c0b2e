/*
 * Opens a menu entry's URL in another app through an ACTION_VIEW intent, after sending a
 * navigation statistic and a screen-name tag. No fragment is swapped, so the current screen stays
 * under the launched app.
 */
package com.melvarex.commands;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.melvarex.marslhebdo.GenericMagDataHolder;
import com.melvarex.model.MenuEntry;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticTag;
import com.melvarex.utils.StatisticManager;

public class WebContentOutsideCommand extends MenuCommand {
    private MenuEntry menuEntry;

    public WebContentOutsideCommand(Context context, MenuEntry menuEntry) {
        super(context);
        this.menuEntry = menuEntry;
    }

    @Override
    public void showContent() {
        // The entry's URL is used for both the statistic and the browser intent.
        StatisticManager.getStatisticManagerSingelton().sendTag(new StatisticTag.StatisticTagBuilder(
                StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI)
                .flurryMessage("menuWeb")
                .xityMessage("lancement_site::url")
                .url(menuEntry.urlToOpen)
                .xitiType(StatisticConstants.XitiType.navigation)
                .xityLevel2(8)
                .build());
        GenericMagDataHolder.getSharedInstance().getGoogleAnalyticsManager().sendScreenNameTag("External Web Menu");
        // The system picks the app that handles the URI's scheme, such as a browser for an http
        // link.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(menuEntry.urlToOpen));
        context.startActivity(browserIntent);
    }
}
