/*
 * Shows the runner's stored weight text in an EditText and checks the edited value when submit
 * runs. initData fills the field from the app-wide RunnerInfo and puts the cursor at the end.
 * submit shows a toast for any value outside the allowed range.
 */
package cn.evvinix.run.app.setting.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.protocol.RunnerInfo;

public class SetBodyWeightActivity extends BaseActivity {

    private EditText weightInput;

    @Override
    protected void initViews(Bundle savedInstanceState) {
        weightInput = (EditText) findViewById(R.id.weight_input);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_set_bodyweight;
    }

    @Override
    protected void initTitleBar() {
        titleBar.setTitle("设置体重");
        titleBar.setLeftViewAsBack(new SetBodyWeightBackListener(this));

        TextView submitView = (TextView) LayoutInflater.from(this).inflate(R.layout.round_corner_btn_gradient, null);
        submitView.setText(getString(R.string.fkzxdpub_done));
        titleBar.setRightCustomView(submitView, new SetBodyWeightDoneListener(this));
    }

    @Override
    protected void initData() {
        RunnerInfo info = MyApplication.getRunnerInfo();

        String savedWeight = info.weight;

        weightInput.setText(savedWeight);
        // The cursor goes after the last character so that typing appends. This needs info.weight
        // to be non-null, because its length is read.
        weightInput.setSelection(savedWeight.length());
    }

    private boolean isValidWeight(String weight) {
        if(!TextUtils.isEmpty(weight)){
            float w = Float.parseFloat(weight);

            // Both bounds are exclusive: "30" and "200" fail, while "30.5" and "199.9" pass. The
            // text is parsed as a float, so decimal values are accepted.
            if(w>30 && w<200){
                return true;
            }
        }

        return false;
    }

    final void submit() {
        String weight = weightInput.getText().toString();

        // Empty text also fails validation, so a cleared field brings up the toast.
        if(!isValidWeight(weight)){
            showToastMessage(getString(R.string.value_invalid));
            return;
        }
    }

    @Override
    public void onClick(View v) {

    }

}
