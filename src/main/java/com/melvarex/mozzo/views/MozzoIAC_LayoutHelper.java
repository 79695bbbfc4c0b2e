package com.melvarex.mozzo.views;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.data.MozzoPage;

import java.io.IOException;

/**
 * Placement and masks of component views.
 */
public class MozzoIAC_LayoutHelper {

    /**
     * Lays view over the component's zone, from page pixels to view pixels. With a Bump effect
     * the view grows by animationFactor around its centre.
     */
    public static void layout(MozzoMagView magView, MozzoIACView iacView, View view, float animationFactor) {
        MozzoIAComponent c = iacView.getComponent();
        float grow = "Bump".equals(c.effect) ? animationFactor : 0;
        float w = c.zone.maskWidth * magView.m_wRatioForPicto;
        float h = c.zone.maskHeight * magView.m_hRatioForPicto;
        float left = magView.pageLeft + c.zone.x * magView.m_wRatioForPicto - w * grow / 2;
        float top = magView.pageTop + c.zone.y * magView.m_hRatioForPicto - h * grow / 2;
        view.layout(Math.round(left), Math.round(top), Math.round(left + w * (1 + grow)), Math.round(top + h * (1 + grow)));
    }

    /**
     * Builds the mask of a component, the part of the page image under its zone (or, when plain,
     * an opaque white bitmap of the zone's size), and hands it locked to iacView.
     */
    public static void generateMask(MozzoPage page, MozzoMagView magView, MozzoIAComponent component, MozzoIACView iacView, boolean plain) throws IOException {
        MozzoIAComponent.Zone z = component.zone;
        Bitmap mask;
        if (plain) {
            mask = Bitmap.createBitmap(z.maskWidth, z.maskHeight, Bitmap.Config.ARGB_8888);
            mask.eraseColor(Color.WHITE);
        } else {
            boolean shown = page == magView.page && magView.pageBitmap != null && magView.pageBitmap.bmp != null;
            MozzoBitmap src = shown ? magView.pageBitmap : MozzoBitmapManager.instance.getFromZip(page.image);
            int x = Math.max(0, Math.min(z.x, src.width - 1));
            int y = Math.max(0, Math.min(z.y, src.height - 1));
            mask = Bitmap.createBitmap(src.bmp, x, y, Math.max(1, Math.min(z.maskWidth, src.width - x)), Math.max(1, Math.min(z.maskHeight, src.height - y)));
            if (!shown) {
                MozzoBitmapManager.instance.unload(src);
            }
        }
        iacView.setMasking(MozzoBitmapManager.instance.add(mask));
    }
}
