/*
 * Draws one interactive component of a page in one of two ways: as a zone, which is a mask bitmap
 * tinted with the component's back colour, or as an action button, whose off or on image is read
 * from the zip through MozzoBitmapManager. The constructor starts an optional looping
 * MozzoEffectAnimation that drives setEffectInterpolation. That method stores animationFactor,
 * redraws the view and asks magView for a layout, and both layout() and onDraw read the factor to
 * resize, fade or rotate the drawing. onDraw loads or generates the bitmap into masking and waits
 * until it holds the bitmap's lock. It then draws through a shader and a colour matrix and clears
 * the lock. unload and reverseEffect stop the animation and hand masking back to the manager.
 */
package com.melvarex.mozzo.views;

import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;

import com.melvarex.mozzo.IAC.MozzoIAC_Button;
import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.animations.MozzoEffectAnimation;
import com.melvarex.mozzo.data.MozzoPage;

import java.io.IOException;

public class MozzoMaskView extends View implements MozzoIACView{

    /**
     * The constructor picks the type: ZONE when both image names are null, otherwise
     * ACTION_BUTTON. onDraw uses it to choose the paint alpha and the colour filter.
     */
    private enum Type{
        ZONE,
        ACTION_BUTTON
    }

    public MozzoPage page;
    public MozzoIAComponent component;
    public MozzoMagView magView;
    public MozzoBitmap masking;
    public String buttonImageOff;
    private String buttonImageOn;

    private Type type = null;

    /**
     * These drawing objects are reused on every onDraw instead of being allocated per frame, so
     * their state carries over between draws unless it is set again.
     */
    private RectF srcRect = new RectF(), dstRect = new RectF();
    private ColorMatrix cm = new ColorMatrix();
    private Paint paint = new Paint();
    private Matrix m = new Matrix();
    private Path path = new Path();
    /**
     * Last value passed in by the effect animation (scaled for Bump). layout() and onDraw read it
     * for size, fade and rotation.
     */
    private float animationFactor;
    /**
     * Button state seen on the previous draw. onDraw uses it to drop masking once when the button
     * goes from on back to off, so the off image gets loaded again.
     */
    private boolean buttonIsOFF = true;

    public MozzoMaskView(Context c, MozzoPage _page, MozzoIAComponent _component, MozzoMagView _magView, String imageOff, String imageOn) {
        super(c);
        page = _page;
        component = _component;
        magView = _magView;
        buttonImageOff = imageOff;
        buttonImageOn = imageOn;

        startMozzoEffectAnimation();
        if (component.hideInReader){
            setVisibility(View.INVISIBLE);
        }

        // A view with at least one image name is treated as a button, even if only the on image is
        // given.
        if (imageOff == null && imageOn == null){
            type = Type.ZONE;
        }else{
            type = Type.ACTION_BUTTON;
        }
    }

    public MozzoIAComponent getComponent() {
        return component;
    }

    public MozzoPage getPage() {
        return page;
    }

    @Override
    public void layout(){
        // Zone-less components are left where they are; otherwise the helper positions the view,
        // taking animationFactor into account for the effect.
        if(getComponent().zone != null) {
            MozzoIAC_LayoutHelper.layout(magView, this, this, animationFactor);
        }
    }

    @Override
    public void setMasking(MozzoBitmap bmp){
        masking = bmp;
    }

    /**
     * Start MozzoEffect animation if defined in the section.
     */
    public void startMozzoEffectAnimation() {
        // Each known effect loops forward and back without end: Bump over 700 ms, Alpha and Rotate
        // over 1200 ms. An unrecognised effect name starts nothing.
        if (component.effect != null) {
            if (component.effect.equals("Bump")) {
                MozzoEffectAnimation mozzoEffectAnimation = new MozzoEffectAnimation(this);
                mozzoEffectAnimation.setDuration(700);
                mozzoEffectAnimation.setRepeatMode(Animation.REVERSE);
                mozzoEffectAnimation.setRepeatCount(Animation.INFINITE);
                this.startAnimation(mozzoEffectAnimation);
            } else if (component.effect.equals("Alpha")) {
                MozzoEffectAnimation mozzoEffectAnimation = new MozzoEffectAnimation(this);
                mozzoEffectAnimation.setDuration(1200);
                mozzoEffectAnimation.setRepeatMode(Animation.REVERSE);
                mozzoEffectAnimation.setRepeatCount(Animation.INFINITE);
                this.startAnimation(mozzoEffectAnimation);
            } else if (component.effect.equals("Rotate")) {
                MozzoEffectAnimation mozzoEffectAnimation = new MozzoEffectAnimation(this);
                mozzoEffectAnimation.setDuration(1200);
                mozzoEffectAnimation.setRepeatMode(Animation.REVERSE);
                mozzoEffectAnimation.setRepeatCount(Animation.INFINITE);
                this.startAnimation(mozzoEffectAnimation);
            }
        }
    }

    /**
     * Unload stopping Mozzo Effect animations and unlocking masking bitmap (status)
     */
    @Override
    public void unload(){
        // Stopping the animation first ends further setEffectInterpolation calls before the bitmap
        // is given back.
        clearAnimation();
        if (masking != null) {
            MozzoBitmapManager.instance.unload(masking);
        }
    }

    /**
     * onDraw loads the button image from the zip file, or generates the mask of a zone.
     */
    @Override
    public void onDraw(Canvas canvas2d) {

        String buttonImage = buttonImageOff;
        // For a button, the on image is used only when it is non-empty and the linked component is
        // active. Changing image drops masking, so the loop below loads the other image.
        if (MozzoIAC_Button.class.isInstance(component)){
            if (buttonImageOn != null && !buttonImageOn.equals("") && ((MozzoIAC_Button)component).isLinkedComponentActivated(magView)){
                buttonImage = buttonImageOn;
                masking = null;
                buttonIsOFF = false;
            }else {
                if (!buttonIsOFF){
                    masking = null;
                }
                buttonIsOFF = true;
            }
        }

        // Repeats until masking is set and locked. A zone with no bitmap calls generateMask; a
        // button with no bitmap reads its image from the zip; a bitmap that is present but
        // unlocked is passed to lockBitmap, which returns the bitmap to use. If generateMask or
        // lockBitmap leave the condition unmet, the loop runs again.
        while (masking == null || !masking.lock) {
            if (masking == null && buttonImage == null) {
                try {
                    MozzoIAC_LayoutHelper.generateMask(page, magView, component, this, false);
                } catch (IOException e) {
                    Log.e("MOZZO_READER", "IOException caught on mask generation", e);
                    // generateMask is expected to set masking through setMasking, so a partial
                    // result is released on failure, and the loop is left with masking null.
                    if (masking != null)
                        MozzoBitmapManager.instance.unload(masking);
                    masking = null;
                    break;
                }
            } else {
                if (masking == null && buttonImage != null){
                    try {
                        masking = MozzoBitmapManager.instance.getFromZip(buttonImage);
                    } catch (IOException e) {
                        e.printStackTrace();
                        masking = null;
                        break;
                    }
                }else{
                    masking = MozzoBitmapManager.instance.lockBitmap(masking);
                }
            }
            // Gives other threads a turn between attempts, since a lock held elsewhere is released
            // only by another thread.
            Thread.yield();
        }

        /**
         * If masking
         *    use it to draw the shader
         * else
         *   if type = action_button
         *    draw simple rect with colorfilter
         */
        if (masking != null) {

            srcRect.set(0, 0, masking.width , masking.height );
            dstRect.set(0, 0, getWidth(), getHeight());

            float angle = 0;

            int A = Color.alpha(component.backColor);
            int R = Color.red(component.backColor);
            int G = Color.green(component.backColor);
            int B = Color.blue(component.backColor);

            // An Alpha button fades with the animation; for example, a factor of 0.5 gives alpha
            // 127. Zones take the back colour's alpha, and other buttons are drawn opaque.
            if (component.effect != null && component.effect.equals("Alpha") && type == Type.ACTION_BUTTON){
                paint.setAlpha((int)(255 * animationFactor));
            }else if (type == Type.ZONE){
            	paint.setAlpha(A);
            }else{
                paint.setAlpha(255);
            }

            /**
             * Set the colorfilter of the paint for zones, depending on the MozzoEffect.
             */
            if (component.effect != null && component.effect.equals("Alpha") && type == Type.ZONE){
                // Replaces every pixel's colour with the back colour and lowers its alpha by
                // factor × A. For example, with A = 200 and factor 0.5, an opaque mask pixel ends
                // at 255 − 100 = 155. Results below zero clamp to transparent.
                cm.set(new float[]{
                        0, 0, 0, 0, R,
                        0, 0, 0, 0, G,
                        0, 0, 0, 0, B,
                        0, 0, 0, 1, -1 * animationFactor * A});

                paint.setColorFilter(new ColorMatrixColorFilter(cm));
            }else if (component.effect != null && (component.effect.equals("Bump") || component.effect.equals("Rotate")) && type == Type.ZONE){
                paint.setAlpha(255);

                // Blends the mask with the back colour by nA. For example, A = 128 gives nA = 0.5,
                // so each channel becomes half the mask and half the back colour. Opacity comes
                // from the mask alone, because the paint alpha was reset to 255 above.
                float nA = A / 256.0f;

                cm.set(new float[]{
                        1-nA, 0, 0, 0, R * nA,
                        0, 1-nA, 0, 0, G * nA,
                        0, 0, 1-nA, 0, B * nA,
                        0, 0, 0, 1, 0});

                paint.setColorFilter(new ColorMatrixColorFilter(cm));
            }else if (type == Type.ZONE){
                // A zone with no effect becomes a flat back-colour silhouette of the mask, keeping
                // the mask's own alpha.
                cm.set(new float[]{
                        0, 0, 0, 0, R,
                        0, 0, 0, 0, G,
                        0, 0, 0, 0, B,
                        0, 0, 0, 1, 0});
                paint.setColorFilter(new ColorMatrixColorFilter(cm));

            }

            /**
             * Matrix for rotate effect.
             */
            if (component.effect != null && component.effect.equals("Rotate")){
                // The angle swings around zero; factor 0 gives −10 degrees and factor 1 gives +10
                // degrees.
                angle = (animationFactor - 0.5f) * 20;

                // For Rotate, the bitmap is drawn at the mask size scaled by magView's picto
                // ratios instead of filling the view, so that it can turn inside the view's
                // bounds.
                float scaleX = component.zone.maskWidth  * magView.m_wRatioForPicto;
                float scaleY = component.zone.maskHeight * magView.m_hRatioForPicto;

                dstRect.set(0, 0, scaleX, scaleY);
            }


            // While magView is zooming, the filter flag keeps whatever value it was last given.
            if (!magView.zooming) {
                paint.setFilterBitmap(MozzoConsts.FILTER_BITMAP);
            }

            if (masking != null && masking.bmp != null) {
                m.reset();
                // Maps the whole bitmap onto dstRect, stretching it without keeping its aspect
                // ratio.
                m.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.FILL);

                BitmapShader shader = new BitmapShader(masking.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

                /**
                 * Matrix for rotate effect.
                 */
                if (component.effect != null && component.effect.equals("Rotate")){
                    //rotate
                    m.preTranslate(masking.width/2, masking.height/2);
                    // The surrounding pre-translations rotate about the bitmap's centre in bitmap
                    // space, before the bitmap-to-view mapping applies.
                    m.preRotate(angle);
                    m.preTranslate(-masking.width/2, -masking.height/2);

                    //set
                    int offset_w = (int)((getWidth() - dstRect.width()) / 2.0f);
                    // Centres the scaled, rotated drawing in the view by shifting it by half the
                    // spare width and height.
                    int offset_h = (int)((getHeight() - dstRect.height()) / 2.0f);
                    m.postTranslate(offset_w, offset_h);
                }

                shader.setLocalMatrix(m);
                paint.setShader(shader);

                // Only the bitmap's own rectangle, mapped by the same matrix, is filled. With
                // CLAMP tiling, filling the whole canvas would smear the edge pixels across the
                // rest of the view.
                path.reset();
                path.moveTo(0, 0);
                path.lineTo(masking.width, 0);
                path.lineTo(masking.width, masking.height);
                path.lineTo(0, masking.height);

                path.transform(m);

                canvas2d.drawPath(path, paint);
            }
            // Releases the lock taken by the loop, including when the bitmap had no bmp to draw.
            masking.lock = false;
        } else {
            int A = Color.alpha(component.backColor);
            int R = Color.red(component.backColor);
            int G = Color.green(component.backColor);
            int B = Color.blue(component.backColor);

            // With no bitmap, a button fills its whole view with the back colour. The alpha is
            // lowered by 256 − A, so an opaque source pixel with A = 128 ends at alpha 127. A zone
            // with no bitmap draws nothing.
            if (type == Type.ACTION_BUTTON) {
                cm.set(new float[]{
                        0, 0, 0, 0, R,
                        0, 0, 0, 0, G,
                        0, 0, 0, 0, B,
                        0, 0, 0, 1, -1 * (256 - A)});
                paint.setColorFilter(new ColorMatrixColorFilter(cm));

                canvas2d.drawPaint(paint);
            }
        }
    }

    /**
     * Called by the effect animation.
     * @param factor the factor used by the moveEffect
     */
    public void setEffectInterpolation(float factor) {

        // Effect frames that arrive during a zoom are ignored. Bump shrinks the factor, so a
        // factor of 1 becomes 0.06 for the layout helper. postInvalidate redraws the view, and
        // requestLayout lets layout() apply the new factor. component.effect must be non-null
        // here.
        if (!magView.zooming) {
            if (component.effect.equals("Bump")) {
                animationFactor = 0.06f * factor;
            } else {
                animationFactor = factor;
            }
            this.postInvalidate();
            magView.requestLayout();
        }
    }

    public boolean acceptScroll() {
        return false;
    }

    public boolean acceptDoubleTap() {
        return false;
    }

    public boolean acceptSwipe() {
        return false;
    }

    public boolean acceptScale() {
        return false;
    }

    public boolean onSwipe(int direction, float startX, float startY, float velocityX, float velocityY) {
        return false;
    }

    public boolean onDoubleTap(float x, float y) {
        return false;
    }

    public boolean onScroll(float x, float y, float startX, float startY) {
        return false;
    }

    /**
     * Single taps are consumed here while every other gesture is declined, so the view only ever
     * reacts to taps.
     */
    public boolean onSingleTap(float x, float y) {
        return true;
    }

    public boolean onScale(float x, float y, float factor) {
        return false;
    }

    public boolean acceptTouchUp() {
        return false;
    }

    public boolean acceptTouchDown() {
        return false;
    }

    public boolean onTouchUp() {
        return false;
    }

    public boolean onTouchDown(float x, float y) {
        return false;
    }

    public MozzoBitmap getMasking() {
        return masking;
    }

    @Override
    public void reverseEffect(){
        // Undoes the component: it stops the animation, shows the picto again, removes this view
        // from magView, stops routing events to the activated component, and lays magView out
        // again.
        unload();
        component.hidePicto = false;
        magView.removeView(this);
        magView.routeEventsToActivated = false;
        magView.requestLayout();
    }
}
