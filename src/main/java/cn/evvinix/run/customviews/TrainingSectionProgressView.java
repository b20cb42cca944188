/*
 * Shows a run's sections as a row of progress bars, with a text label on each side. The layout's
 * child views are looked up in onFinishInflate, so the view must come from an XML layout that
 * holds those ids. setSection then builds one bar per section, each as wide as its share of the
 * total. setSectionFinishedProgress2 fills those bars and needs setSection to have been called
 * first.
 */
package cn.evvinix.run.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.evvinix.run.R;
import cn.evvinix.run.utils.LogUtil2;

import java.util.ArrayList;
import java.util.List;

public class TrainingSectionProgressView extends LinearLayout {
    private TextView leftText, rightText;
    private LinearLayout progressLayout;
    /**
     * Bars in display order, rebuilt by setSection and read by setSectionFinishedProgress2.
     */
    private List<ProgressBar> sectionBars = new ArrayList<ProgressBar>();

    public TrainingSectionProgressView(Context context) {
        super(context);
    }

    public TrainingSectionProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TrainingSectionProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * Fills every bar before index sectionFinished - 1 to 100, sets that bar to progress, and
     * leaves later bars as they were. For example, with 3 bars, sectionFinished 2 and progress 40,
     * the bars become 100, 40 and unchanged. A sectionFinished of 0 or 1 touches only the first
     * bar.
     */
    public void setSectionFinishedProgress2(int sectionFinished, int progress) {
        LogUtil2.debug("TrainingSectionProgressView", "setSectionFinishedProgress() called with: " + "section = [" + sectionFinished + "], progress = [" + progress + "]");
        for (int i = 0; i < sectionBars.size(); i++) {
            ProgressBar bar = sectionBars.get(i);
            if (i >= sectionFinished - 1) {
                bar.setProgress(progress);
                break;
            } else {
                bar.setProgress(100);
            }
        }
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The fields stay null when the view is built with a constructor instead of being
        // inflated.
        leftText = (TextView) findViewById(R.id.tv_left);
        rightText = (TextView) findViewById(R.id.tv_right);
        progressLayout = (LinearLayout) findViewById(R.id.progress_layout);
    }

    public void setFinishedDuration(String duration) {
        leftText.setText(duration);
    }

    public void setSection(long sectionSet[]) {
        progressLayout.removeAllViews();
        sectionBars.clear();
        for (long section : sectionSet) {
            // The bar is inflated against progressLayout so its params are LinearLayout params,
            // which the cast below needs. It is not attached here.
            ProgressBar progressBar = (ProgressBar) LayoutInflater.from(getContext()).inflate(R.layout.layout_section_progressbar, progressLayout, false);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) progressBar.getLayoutParams();
            // Each bar's width share follows its section value. For example, {600, 300} gives
            // widths of two thirds and one third.
            params.weight = section;
            progressBar.setLayoutParams(params);
            sectionBars.add(progressBar);
            progressLayout.addView(progressBar);
        }
    }

    public void setTotalDuration(String duration) {
        rightText.setText(duration);
    }
}
