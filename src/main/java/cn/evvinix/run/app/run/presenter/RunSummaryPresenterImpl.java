/*
 * Fills a countdown view with a hint and a start value. Mode 1 takes its hint from the current
 * exercise info when that info exists; every other case gets an empty hint.
 */
package cn.evvinix.run.app.run.presenter;

import cn.evvinix.run.app.base.BasePresenter;
import cn.evvinix.run.app.run.view.CountdownView;
import cn.evvinix.run.app.trainingsummary.biz.TrainingBiz;

public class RunSummaryPresenterImpl extends BasePresenter<CountdownView> implements RunSummaryPresenter {

    private int mode;
    private String tag;

    public RunSummaryPresenterImpl(CountdownView view,int _mode,String _tag) {
        super(view);
        mode = _mode;
        tag = _tag;
    }

    @Override
    public String getClassName() {
        return tag;
    }

    public void loadHint(){
        if (mode == 1 && TrainingBiz.getExerciseInfo2() != null) {
            String hint = TrainingBiz.getExerciseInfo2().describe1;
            view.showHint(hint);
        } else {
            view.showHint("");
        }
    }

    public void loadCountdown(){
        if (mode == 1) {
            // Both branches pass 10, so the countdown starts at 10 in every mode.
            view.setCountdown(10);
        } else {
            view.setCountdown(10);
        }
    }
}
