package com.melvarex.mozzo.animations;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.melvarex.mozzo.views.MozzoMaskView;

/**
 * Drives the effect (Bump, Alpha, Rotate) of a mask view: each frame hands the interpolated time
 * to the view, which draws and sizes itself from it.
 */
public class MozzoEffectAnimation extends Animation {

    private MozzoMaskView view;

    public MozzoEffectAnimation(MozzoMaskView view) {
        this.view = view;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        view.setEffectInterpolation(interpolatedTime);
    }
}
