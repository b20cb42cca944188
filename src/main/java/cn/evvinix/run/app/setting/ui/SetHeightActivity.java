/*
 * Takes a height entry from an EditText and checks it when submit runs, showing a toast for an
 * empty or out-of-range value. initData leaves the field as the layout provides it.
 */
package cn.evvinix.run.app.setting.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;

public class SetHeightActivity extends BaseActivity {
    private EditText heightInput;

    @Override
    protected void initViews(Bundle savedInstanceState) {
        heightInput = (EditText) findViewById(R.id.height_input);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_set_height;
    }

    @Override
    protected void initTitleBar() {
        titleBar.setTitle("设置身高");
        titleBar.setLeftViewAsBack(new SetHeightBackListener(this));

        TextView submitView = (TextView) LayoutInflater.from(this).inflate(R.layout.round_corner_btn_gradient, null);
        submitView.setText(getString(R.string.fkzxdpub_done));
        titleBar.setRightCustomView(submitView, new SetHeightDoneListener(this));
    }

    @Override
    protected void initData() {

    }

    private boolean isValidHeight(String weight) {
        if(!TextUtils.isEmpty(weight)){
            // Unlike weight, height is parsed as a whole number. The bounds are exclusive, so 101
            // to 225 pass while 100 and 226 fail.
            int h = Integer.parseInt(weight);

            if(h>100 && h<226){
                return true;
            }
        }

        return false;
    }

    final void submit() {
        String height = heightInput.getText().toString();

        // Empty text counts as invalid, so an untouched field also shows the toast.
        if(!isValidHeight(height)){
            showToastMessage(getString(R.string.value_invalid));
            return;
        }
    }

    @Override
    public void onClick(View v) {

    }

}
