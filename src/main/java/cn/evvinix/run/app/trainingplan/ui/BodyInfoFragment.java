/*
 * Collects weight, height and age on three RulerView panels laid side by side and slid
 * horizontally, with currentStep (0 to 2) choosing the visible panel. The presenter's
 * setDayStatus, setWeekStatus and setPlanStatus callbacks set the range and default of the weight,
 * height and age rulers. Each ruler listener writes its value into a text view, and on "next" that
 * text is parsed and passed to the presenter's setDistance, setPace and setTarget. hideLoading
 * marks the fragment ready and notifies navigation. getClassName decides whether a back/skip
 * request leaves the fragment or steps back one panel.
 */
package cn.evvinix.run.app.trainingplan.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.widget.TextView;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.app.trainingplan.presenter.TargetPresenter;
import cn.evvinix.run.app.trainingplan.presenter.TargetPresenterImpl;
import cn.evvinix.run.app.trainingplan.view.TrainingScheduleView;
import cn.evvinix.run.customviews.RulerView;
import cn.evvinix.run.utils.DialogUtil;

import java.util.Locale;

public class BodyInfoFragment extends BaseStepFragment implements
        TrainingScheduleView {

    private static final String TAG = BodyInfoFragment.class.getSimpleName();
    private View contentPanel;
    private View weightPanel;
    private View heightPanel;
    private View agePanel;
    private View nextButton;
    private TextView selectedWeightText;
    private TextView selectedHeightText;
    private TextView selectedAgeText;
    private RulerView weightRuler;
    private RulerView heightRuler;
    private RulerView ageRuler;
    private View nextSubstep;
    private View prevSubstep;

    TargetPresenter presenter = new TargetPresenterImpl(this, TAG);

    /**
     * 0 = weight, 1 = height, 2 = age; onClick advances only from 0 or 1, and steps back only
     * happen from 1 or 2, so the value stays within 0..2.
     */
    private int currentStep = 0;

    public static BodyInfoFragment newInstance(PlanNavigation callback) {
        BodyInfoFragment fragment = new BodyInfoFragment();
        fragment.setCallback(callback);
        return fragment;
    }

    /**
     * Runs once after the first measure: the height panel sits one content width to the right and
     * the age panel two widths, so only the weight panel shows; with width 1080 they land at 1080
     * and 2160.
     */
    private void positionPanels() {
        int width = contentPanel.getMeasuredWidth();
        heightPanel.setTranslationX(width);
        agePanel.setTranslationX(2.0f * width);
    }

    /**
     * The back substep is enabled on every advance; on reaching the age step the forward substep
     * turns off and the main next button turns on, since the age step is the last one.
     */
    private void goNextStep() {
        currentStep++;
        prevSubstep.setEnabled(true);
        if(currentStep == 2) {
            nextSubstep.setEnabled(false);
            nextButton.setEnabled(true);
        }
        animateToStep();
    }

    private void goPrevStep() {
        // Clearing ready means onRecordStart now depends only on currentStep == 2, which the
        // decrement below makes false.
        this.onVisibilityChanged(false);
        currentStep--;
        nextSubstep.setEnabled(true);
        if(currentStep == 0) {
            prevSubstep.setEnabled(false);
        }
        // The main next button is usable only on the age step, so any step back disables it.
        nextButton.setEnabled(false);
        animateToStep();
    }

    private void animateToStep() {
        int width = contentPanel.getMeasuredWidth();

        // All three panels shift by the same offset and stay one width apart; with width 1080 and
        // step 1, weight goes to -1080, height to 0 and age to 1080.
        int pos = -currentStep * width;
        weightPanel.animate().translationX(pos).setDuration(300)
                .setInterpolator(new AccelerateInterpolator()).start();
        heightPanel.animate().translationX(pos + width).setDuration(300)
                .setInterpolator(new AccelerateInterpolator()).start();
        agePanel.animate().translationX(2.0f * width + pos).setDuration(300)
                .setInterpolator(new AccelerateInterpolator()).start();
    }

    @Override
    public void setDayStatus(int min, int max, int defVal) {
        // Configures the weight ruler despite the method name; the height and age rulers are set
        // the same way in setWeekStatus and setPlanStatus.
        weightRuler.setRange(min, max);
        weightRuler.setSelectedValue(defVal);
    }

    @Override
    protected void initViews(View rootView, Bundle savedInstanceState) {
        contentPanel = rootView.findViewById(R.id.fl_content_panel);
        weightPanel = rootView.findViewById(R.id.ll_set_weight);
        heightPanel = rootView.findViewById(R.id.ll_set_height);
        agePanel = rootView.findViewById(R.id.ll_set_age);
        nextButton = rootView.findViewById(R.id.tv_next);
        selectedWeightText = (TextView) rootView.findViewById(R.id.tv_selected_weight);
        selectedHeightText = (TextView) rootView.findViewById(R.id.tv_selected_height);
        selectedAgeText = (TextView) rootView.findViewById(R.id.tv_selected_age);
        weightRuler = (RulerView) rootView.findViewById(R.id.rv_weight_ruler);
        heightRuler = (RulerView) rootView.findViewById(R.id.rv_height_ruler);
        ageRuler = (RulerView) rootView.findViewById(R.id.rv_age_ruler);
        prevSubstep = rootView.findViewById(R.id.prev_substep);
        nextSubstep = rootView.findViewById(R.id.next_substep);
    }

    @Override
    public boolean onRecordStart() {
        // True when the base ready flag is set or the user has reached the age step.
        return super.onRecordStart() || currentStep == 2;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_set_body_info;
    }

    @Override
    public void setWeekStatus(int min, int max, int defVal) {
        heightRuler.setRange(min, max);
        heightRuler.setSelectedValue(defVal);
    }

    @Override
    protected void initTitleBar() {

    }

    @Override
    public void setPlanStatus(int min, int max, int defVal) {
        ageRuler.setRange(min, max);
        ageRuler.setSelectedValue(defVal);
    }

    @Override
    protected void initData() {
        prevSubstep.setEnabled(false);

        // Panels can only be positioned once contentPanel has a measured width, so this waits for
        // the first pre-draw. The listener removes itself so positioning happens once, and returns
        // true so that frame still draws.
        contentPanel.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        contentPanel.getViewTreeObserver().removeOnPreDrawListener(this);

                        positionPanels();

                        return true;
                    }
                });

        weightRuler.setOnScaleListener(new RulerView.OnScaleListener() {
            @Override
            public void onScale(float scale) {
                // Weight keeps its fraction (for example "60.5"), while height and age below are
                // cut to whole numbers. The %s conversion uses the value's toString, so onClick
                // can parse the text back with Float.valueOf.
                selectedWeightText.setText(String.format(Locale.getDefault(), "%s", scale));
            }
        });

        heightRuler.setOnScaleListener(new RulerView.OnScaleListener() {
            @Override
            public void onScale(float scale) {
                selectedHeightText.setText(String.format(Locale.getDefault(), "%s", (int) scale));
            }
        });

        ageRuler.setOnScaleListener(new RulerView.OnScaleListener() {
            @Override
            public void onScale(float scale) {
                selectedAgeText.setText(String.format(Locale.getDefault(), "%s", (int) scale));
            }
        });

        nextButton.setOnClickListener(this);
        prevSubstep.setOnClickListener(this);
        nextSubstep.setOnClickListener(this);

        // Requests setup for the weight, height and birth-year pickers from the presenter.
        presenter.showWeightPicker();
        presenter.showHeightPicker();
        presenter.showBirthYearPicker();
    }

    @Override
    public void onRetry() {
        DialogUtil.showProgress(getActivity());
    }

    @Override
    protected LifecycleListener getPresenter() {
        return presenter;
    }

    @Override
    public void refreshData() {
        DialogUtil.dismissProgress();
    }

    /**
     * Called by notifySkipped. On the weight step it clears ready and returns true, so the skip
     * goes through. On later steps it moves back one panel and returns false, so no skip is
     * reported.
     */
    @Override
    public boolean getClassName() {
        //weight
        if(currentStep == 0) {
            onVisibilityChanged(false);
            return true;
        }
        else {
            goPrevStep();
        }
        return false;
    }

    @Override
    public void hideLoading() {
        // Marks the step ready and, through notifyEnabled, reports onEnabled to the navigation
        // callback.
        onVisibilityChanged(true);
        notifyEnabled();
    }

    @Override
    public void onClick(View v) {
        // The main next button and the forward substep share this path. At step 2 the age text is
        // submitted without advancing further.
        if(v == nextButton || v == nextSubstep) {
            if(currentStep == 0) {
                // The selected text must hold a number written by the ruler listener, because
                // Float.valueOf throws NumberFormatException on text it cannot parse.
                presenter.setDistance(Float.valueOf(selectedWeightText.getText().toString()));
                goNextStep();
            }
            else if(currentStep == 1) {
                presenter.setPace(Float.valueOf(selectedHeightText.getText().toString()));
                goNextStep();
            }
            else if(currentStep == 2) {
                presenter.setTarget(selectedAgeText.getText().toString());
            }
        }
        else if(v == prevSubstep) {
            // Back is allowed only from the height or age step, matching the back substep being
            // disabled at step 0.
            if(currentStep == 1 || currentStep == 2) {
                goPrevStep();
            }
        }
    }

}
