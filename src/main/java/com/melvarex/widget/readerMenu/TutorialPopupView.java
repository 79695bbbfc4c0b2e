package com.melvarex.widget.readerMenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.melvarex.marslhebdo.R;
import com.melvarex.utils.Utils;

/**
 * Speech bubble pointing up at the reflow button, telling about the article reading mode. Its
 * arrow is half the top padding high; popupButton dismisses it for good (see FCReaderMenuView).
 */
public class TutorialPopupView extends LinearLayout {

    public View popupButton;
    /**
     * Distance from the right edge of the popup to the tip of its arrow.
     */
    private int arrowRightOffset;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path path = new Path();

    public TutorialPopupView(Context context) {
        super(context);
    }

    public TutorialPopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TutorialPopupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        popupButton = findViewById(R.id.tutorial_popup_button);
        paint.setColor(Utils.getColorWrapper(getContext(), R.color.PanelsColor));
        setWillNotDraw(false);
    }

    public void setArrowRightOffset(int arrowRightOffset) {
        this.arrowRightOffset = arrowRightOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float arrow = getPaddingTop() / 2f;
        float tipX = getWidth() - arrowRightOffset;
        path.reset();
        path.addRoundRect(new RectF(0, arrow, getWidth(), getHeight()), arrow, arrow, Path.Direction.CW);
        path.moveTo(tipX - arrow, arrow + 1);
        path.lineTo(tipX, 0);
        path.lineTo(tipX + arrow, arrow + 1);
        path.close();
        canvas.drawPath(path, paint);
    }
}
