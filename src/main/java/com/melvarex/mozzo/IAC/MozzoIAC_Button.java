package com.melvarex.mozzo.IAC;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.views.MozzoIACView;

/**
 * A button component: it shows imageOn while its linked component (itself when none is named) is
 * opened, imageOff otherwise.
 */
public class MozzoIAC_Button extends MozzoIAComponent {

    /** Id of the linked component, or null. */
    public String linked;

    public boolean isLinkedComponentActivated(MozzoMagView magView) {
        String target = linked != null ? linked : id;
        for (MozzoIACView v : magView.activatedComponent) {
            if (target.equals(v.getComponent().id)) {
                return true;
            }
        }
        return false;
    }
}
