/*
 * Holds two parallel lists, image paths and captions, filled one pair at a time, and shows the
 * pair at currentIndex in an image view and a caption view. A fling on the image moves the index
 * by one in the swipe's direction when the new index stays in range. It then decodes the new file
 * and reports the new index to the callback. The popup is shown or hidden through its own
 * visibility. Clearing the lists does not change what is already on screen.
 */
package com.melvarex.widget.reflow;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvarex.marslhebdo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen gallery of one article's images, one at a time with its caption. A horizontal fling
 * shows the next or previous image and tells the callback.
 */
public class ReflowGalleryPopupView extends FrameLayout
{
    public interface ReflowGalleryPopupViewCallback
    {
        public void onGalleryPageChanged(int pageIndex);
    }

    private ReflowGalleryPopupViewCallback reflowGalleryPopupViewCallback;
    private ImageView imageView;
    private TextView captionTextView;
    private View goBackButton;
    private List<String> imagePaths = new ArrayList<>();
    private List<String> captions = new ArrayList<>();
    /**
     * Index of the pair on screen; showImageAtIndex sets it, even when that index is past the end
     * of the lists.
     */
    private int currentIndex;

    public ReflowGalleryPopupView(Context context)
    {
        super(context);
    }

    public ReflowGalleryPopupView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ReflowGalleryPopupView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        imageView = (ImageView) findViewById(R.id.reflow_gallery_image);
        captionTextView = (TextView) findViewById(R.id.reflow_gallery_caption);
        goBackButton = findViewById(R.id.reflow_gallery_back);

        final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDown(MotionEvent e)
            {
                // Claiming the down event keeps the rest of the gesture coming to this detector
                // through the touch listener; without it the fling would never be seen.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
            {
                // A leftward fling (negative velocityX) goes to the next image and a rightward one
                // to the previous. Flings that are mostly vertical, or that would pass either end,
                // change nothing.
                int index = currentIndex + (velocityX < 0 ? 1 : -1);
                if (Math.abs(velocityX) > Math.abs(velocityY) && index >= 0 && index < imagePaths.size())
                {
                    showImageAtIndex(index);
                    if (reflowGalleryPopupViewCallback != null)
                        reflowGalleryPopupViewCallback.onGalleryPageChanged(index);
                }
                return true;
            }
        });
        imageView.setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                // The detector's answer decides whether the image view keeps getting the gesture.
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    public void setReflowGalleryPopupViewCallback(ReflowGalleryPopupViewCallback reflowGalleryPopupViewCallback)
    {
        this.reflowGalleryPopupViewCallback = reflowGalleryPopupViewCallback;
    }

    public View getGoBackButtonView()
    {
        return goBackButton;
    }

    public void clearGalleryView()
    {
        // The image and caption on screen, and currentIndex, stay until the next show call.
        imagePaths.clear();
        captions.clear();
    }

    public void fillGalleryAdapterFromModel(String imagePath, String caption)
    {
        // Path and caption go in at the same index, so the two lists stay the same length and stay
        // paired.
        imagePaths.add(imagePath);
        captions.add(caption);
    }

    /**
     * Shows the first image of what was filled in.
     */
    public void fillGalleryWithData()
    {
        showImageAtIndex(0);
    }

    public void showGalleryPopup()
    {
        showGalleryPopupAtIndex(0);
    }

    public void showGalleryPopupAtIndex(int index)
    {
        showImageAtIndex(index);
        setVisibility(VISIBLE);
    }

    public void hideGalleryPopup()
    {
        setVisibility(GONE);
    }

    /**
     * Any index at or past the end, such as 0 on an empty gallery, clears both the image and the
     * caption instead of failing. The file is decoded again on each call, and BitmapFactory gives
     * null for a file it cannot decode, which leaves the image empty.
     */
    private void showImageAtIndex(int index)
    {
        currentIndex = index;
        boolean exists = index < imagePaths.size();
        imageView.setImageBitmap(exists ? BitmapFactory.decodeFile(imagePaths.get(index)) : null);
        captionTextView.setText(exists ? captions.get(index) : null);
    }
}
