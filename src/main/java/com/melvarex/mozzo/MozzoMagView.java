package com.melvarex.mozzo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.views.MozzoIACView;
import com.melvarex.mozzo.views.MozzoMaskView;
import com.melvarex.mozzo.views.MozzoWebView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the current page fitted to the view (to its width in scroll mode) with a mask view over
 * each of its components. gestureFilter, fed by the activity, turns swipes into page turns, taps
 * into opening or closing components, pinches, scrolls and double taps into zoom and panning. The
 * controller's listener gets each gesture first.
 */
public class MozzoMagView extends ViewGroup implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, ScaleGestureDetector.OnScaleGestureListener {

    public MozzoIssue mzFile;
    public GestureDetector gestureFilter;
    /** Views of the opened components. */
    public List<MozzoIACView> activatedComponent = new ArrayList<MozzoIACView>();
    /** View pixels per page pixel. */
    public float m_wRatioForPicto = 1, m_hRatioForPicto = 1;
    /** Position of the page's top left corner in the view. */
    public float pageLeft, pageTop;
    public boolean zooming;
    /** True while an opened component takes the touches (a web page): gestures are ignored. */
    public boolean routeEventsToActivated;
    public MozzoPage page;
    public MozzoBitmap pageBitmap;

    private MozzoReaderController controller;
    private ScaleGestureDetector scaleDetector;
    private Matrix matrix = new Matrix();
    private Paint paint = new Paint();

    public MozzoMagView(Context context, MozzoReaderController controller) {
        super(context);
        this.controller = controller;
        setWillNotDraw(false);
        setBackgroundColor(Color.BLACK);
        scaleDetector = new ScaleGestureDetector(context, this);
        gestureFilter = new GestureDetector(context, this) {
            @Override
            public boolean onTouchEvent(MotionEvent e) {
                scaleDetector.onTouchEvent(e);
                return super.onTouchEvent(e);
            }
        };
    }

    /**
     * Shows a page (0-based): its image and a mask view for each component that is neither
     * started automatically nor without picto. Opened components are closed first.
     */
    void showPage(int index) {
        closeAllActivated(true, false);
        for (int i = 0; i < getChildCount(); i++) {
            ((MozzoIACView) getChildAt(i)).unload();
        }
        removeAllViews();
        if (pageBitmap != null) {
            MozzoBitmapManager.instance.unload(pageBitmap);
        }
        page = mzFile.getPage(index);
        try {
            pageBitmap = MozzoBitmapManager.instance.getFromZip(page.image);
        } catch (IOException e) {
            e.printStackTrace();
            pageBitmap = null;
        }
        for (MozzoIAComponent c : page.components) {
            if (!c.autostart && !c.hidePicto) {
                addView(new MozzoMaskView(getContext(), page, c, this, c.imageOff, c.imageOn));
            }
        }
        fit();
        requestLayout();
    }

    /**
     * Opens the components of the page that start by themselves.
     */
    public void autostartComponent() {
        if (page != null && controller.autostart) {
            for (MozzoIAComponent c : page.components) {
                if (c.autostart) {
                    activate(c);
                }
            }
        }
    }

    /**
     * Closes the opened components.
     *
     * @param notify        tells the statistics listener
     * @param keepAutostart leaves open those that started by themselves
     */
    public void closeAllActivated(boolean notify, boolean keepAutostart) {
        for (MozzoIACView v : new ArrayList<MozzoIACView>(activatedComponent)) {
            if (!keepAutostart || !v.getComponent().autostart) {
                deactivate(v, notify);
            }
        }
    }

    /**
     * Opens a component: a "web" one shows its page over the whole view; others join the opened
     * ones with their mask view (buttons linked to them switch on). Its rule goes to the host.
     */
    void activate(MozzoIAComponent c) {
        if (!controller.IACanBeenActivated) {
            return;
        }
        MozzoIACView v = null;
        if ("web".equals(c.type)) {
            v = new MozzoWebView(getContext(), this, c);
            routeEventsToActivated = true;
        } else {
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) instanceof MozzoMaskView && ((MozzoMaskView) getChildAt(i)).getComponent() == c) {
                    v = (MozzoIACView) getChildAt(i);
                }
            }
            if (v == null) {
                v = new MozzoMaskView(getContext(), page, c, this, c.imageOff, c.imageOn);
            }
        }
        if (((View) v).getParent() == null) {
            addView((View) v);
        }
        activatedComponent.add(v);
        if (MozzoReaderController.statistic != null) {
            MozzoReaderController.statistic.onInterractivityStart(c.mediaName, c.type, controller.getCurrentPage() + 1, v instanceof MozzoWebView);
        }
        if (c.rule != null && controller.ruleListener != null) {
            controller.ruleListener.evaluateRule(c.rule);
        }
        refresh();
    }

    /**
     * Closes an opened component. Views made only for the opening leave the page.
     */
    public void deactivate(MozzoIACView v, boolean notify) {
        activatedComponent.remove(v);
        MozzoIAComponent c = v.getComponent();
        if (notify && MozzoReaderController.statistic != null) {
            MozzoReaderController.statistic.onInterractivityStop(c.mediaName);
        }
        if (v instanceof MozzoWebView || c.autostart || c.hidePicto) {
            v.reverseEffect();
        }
        refresh();
    }

    private void refresh() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).invalidate();
        }
        requestLayout();
    }

    private MozzoIAComponent componentAt(float x, float y) {
        float px = (x - pageLeft) / m_wRatioForPicto, py = (y - pageTop) / m_hRatioForPicto;
        for (int i = page == null ? -1 : page.components.size() - 1; i >= 0; i--) {
            MozzoIAComponent.Zone z = page.components.get(i).zone;
            if (z != null && px >= z.x && py >= z.y && px < z.x + z.maskWidth && py < z.y + z.maskHeight) {
                return page.components.get(i);
            }
        }
        return null;
    }

    private float fitScale() {
        float w = (float) getWidth() / pageBitmap.width;
        return controller.scrollMode ? w : Math.min(w, (float) getHeight() / pageBitmap.height);
    }

    private void fit() {
        if (pageBitmap != null && getWidth() > 0) {
            place(fitScale(), 0, 0);
        }
    }

    /**
     * Sets the scale and position of the page, keeping it centred where it is smaller than the view
     * and over the whole view where it is larger.
     */
    private void place(float scale, float left, float top) {
        float w = pageBitmap.width * scale, h = pageBitmap.height * scale;
        pageLeft = w <= getWidth() ? (getWidth() - w) / 2 : Math.min(0, Math.max(getWidth() - w, left));
        pageTop = h <= getHeight() ? (getHeight() - h) / 2 : Math.min(0, Math.max(getHeight() - h, top));
        m_wRatioForPicto = m_hRatioForPicto = scale;
        invalidate();
    }

    /**
     * Zooms by factor around (x, y), between the fitted size and four times it.
     */
    private void zoomBy(float factor, float x, float y) {
        float base = fitScale();
        float scale = Math.max(base, Math.min(base * 4, m_wRatioForPicto * factor));
        factor = scale / m_wRatioForPicto;
        place(scale, x - (x - pageLeft) * factor, y - (y - pageTop) * factor);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed) {
            fit();
        }
        for (int i = 0; i < getChildCount(); i++) {
            ((MozzoIACView) getChildAt(i)).layout();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pageBitmap != null && pageBitmap.bmp != null) {
            matrix.setScale(m_wRatioForPicto, m_hRatioForPicto);
            matrix.postTranslate(pageLeft, pageTop);
            paint.setFilterBitmap(MozzoConsts.FILTER_BITMAP);
            canvas.drawBitmap(pageBitmap.bmp, matrix, paint);
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (routeEventsToActivated) {
            return false;
        }
        MozzoIAComponent c = componentAt(e.getX(), e.getY());
        // A tap on the outer sixth of the page turns it, as a swipe from that side would.
        boolean edge = c == null && (e.getX() < getWidth() / 6f || e.getX() > getWidth() * 5 / 6f);
        if (controller.listener != null && controller.listener.onSingleTap(e.getX(), e.getY(), c == null && !edge)) {
            return true;
        }
        if (edge) {
            boolean next = (e.getX() > getWidth() / 2f) == (controller.readingDirection != MozzoIssue.ReadingDirection.RIGHT_TO_LEFT);
            controller.goToPage(controller.getCurrentPage() + (next ? 1 : -1), false);
        }
        if (c != null) {
            for (MozzoIACView v : activatedComponent) {
                if (v.getComponent() == c) {
                    deactivate(v, true);
                    return true;
                }
            }
            activate(c);
        }
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (routeEventsToActivated || zooming || e1 == null || pageBitmap == null
                || (controller.listener != null && controller.listener.onScroll(e2.getX(), e2.getY(), e1.getX(), e1.getY()))) {
            return false;
        }
        place(m_wRatioForPicto, pageLeft - distanceX, pageTop - distanceY);
        requestLayout();
        return true;
    }

    /**
     * A horizontal swipe turns the page unless the page is zoomed wider than the view: towards
     * the left it shows the next page, or the previous one when reading right to left.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (routeEventsToActivated || e1 == null) {
            return false;
        }
        boolean horizontal = Math.abs(velocityX) > Math.abs(velocityY);
        int direction = horizontal ? (velocityX < 0 ? 0 : 1) : (velocityY < 0 ? 2 : 3);
        if (controller.listener != null && controller.listener.onSwipe(direction, e1.getX(), e1.getY(), velocityX, velocityY)) {
            return true;
        }
        if (!horizontal || (pageBitmap != null && pageBitmap.width * m_wRatioForPicto > getWidth() + 1)) {
            return false;
        }
        boolean next = (velocityX < 0) == (controller.readingDirection != MozzoIssue.ReadingDirection.RIGHT_TO_LEFT);
        controller.goToPage(controller.getCurrentPage() + (next ? 1 : -1), false);
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    /**
     * Zooms twice around the point, or back to the fitted size when zoomed.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (routeEventsToActivated || pageBitmap == null
                || (controller.listener != null && controller.listener.onDoubleTap(e.getX(), e.getY()))) {
            return true;
        }
        float base = fitScale();
        zoomBy(m_wRatioForPicto > base * 1.01f ? base / m_wRatioForPicto : 2, e.getX(), e.getY());
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        zooming = !routeEventsToActivated && pageBitmap != null;
        return zooming;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (controller.listener == null || !controller.listener.onScale(detector.getFocusX(), detector.getFocusY(), detector.getScaleFactor())) {
            zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
        }
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        zooming = false;
        invalidate();
    }
}
