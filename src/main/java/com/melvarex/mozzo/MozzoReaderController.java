package com.melvarex.mozzo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.ViewGroup;

import com.melvarex.mozzo.IAC.MozzoExternalRuleListener;
import com.melvarex.mozzo.data.MozzoIssue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The reader: a view holding the page view (magView) and, above it, the extra components of the
 * host (its menu). It opens a document, remembers the page shown in the preferences
 * "MOZZOREADERPAGES" under the content id and reports each page change to its listener and to
 * the statistics listener. When the document cannot be opened the activity shows its dialog 1021.
 */
public class MozzoReaderController extends ViewGroup {

    public static MozzoStatisticListener statistic;

    public MozzoReaderListener listener;
    public MozzoMagView magView;
    public MozzoIssue mzFile;
    /** Whether components may be opened; false while the activity is stopped. */
    public boolean IACanBeenActivated = true;

    MozzoExternalRuleListener ruleListener;
    MozzoIssue.ReadingDirection readingDirection;
    boolean autostart;
    boolean scrollMode;

    private List<MozzoCmptOverController> extraComponents = new ArrayList<MozzoCmptOverController>();
    private SharedPreferences savedPages;
    private String contentId;
    private int currentPage;

    public MozzoReaderController(Context context) {
        super(context);
        magView = new MozzoMagView(context, this);
        addView(magView);
        savedPages = context.getSharedPreferences("MOZZOREADERPAGES", Context.MODE_PRIVATE);
    }

    /**
     * Opens a document and shows its saved page. The first page change is reported once the
     * reader is on screen, when the host has set its listeners.
     *
     * @param password     password of a protected document, or null
     * @param document     the document, or null for {@code <external storage><MozzoFileProxy.overloadedDir>/<contentId>.mz}
     * @param startPage    page to open at (0-based), or null for the saved one
     * @param autostart    whether components marked autostart open by themselves
     * @param slideMode    one page at a time with the orientation locked by the host; pages are
     *                     shown one at a time in either mode
     * @param scrollMode   pages fit the view's width and scroll vertically
     */
    public void init(String contentId, String password, File document, Integer startPage, MozzoExternalRuleListener ruleListener, boolean autostart, boolean slideMode, boolean scrollMode, MozzoIssue.ReadingDirection readingDirection) {
        this.contentId = contentId;
        this.ruleListener = ruleListener;
        this.autostart = autostart;
        this.scrollMode = scrollMode;
        this.readingDirection = readingDirection;
        if (document == null) {
            document = new File(Environment.getExternalStorageDirectory(), MozzoFileProxy.overloadedDir + File.separator + contentId + ".mz");
        }
        try {
            mzFile = new MozzoIssue(document, password);
            magView.mzFile = mzFile;
            currentPage = Math.max(0, Math.min(startPage != null ? startPage : savedPages.getInt(contentId, 0), mzFile.getPageCount() - 1));
            magView.showPage(currentPage);
        } catch (Exception e) {
            e.printStackTrace();
            mzFile = magView.mzFile = null;
            ((Activity) getContext()).showDialog(1021);
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                pageChanged();
            }
        });
    }

    /**
     * Shows a page (0-based, kept within the document).
     *
     * @param force shows it again even if it is the current one
     */
    public void goToPage(int page, boolean force) {
        if (mzFile == null) {
            return;
        }
        page = Math.max(0, Math.min(page, mzFile.getPageCount() - 1));
        if (page != currentPage || force) {
            currentPage = page;
            magView.showPage(page);
            magView.autostartComponent();
            pageChanged();
        }
    }

    /**
     * The page shown, 0-based.
     */
    public int getCurrentPage() {
        return currentPage;
    }

    private void pageChanged() {
        savedPages.edit().putInt(contentId, currentPage).apply();
        if (listener != null) {
            listener.didChangePageTo(currentPage);
        }
        if (statistic != null) {
            statistic.onReadPage(new int[] { currentPage + 1 }, true);
        }
    }

    /**
     * Adds a view drawn over the pages, sized and placed with the reader.
     */
    public void addExtraComponent(MozzoCmptOverController component) {
        extraComponents.add(component);
        addView(component.getView());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec), h = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(w, h);
        magView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        for (MozzoCmptOverController c : extraComponents) {
            c.measure(this, w, h);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        magView.layout(0, 0, r - l, b - t);
        for (MozzoCmptOverController c : extraComponents) {
            c.layout(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        for (MozzoCmptOverController c : extraComponents) {
            c.destroy();
        }
    }
}
