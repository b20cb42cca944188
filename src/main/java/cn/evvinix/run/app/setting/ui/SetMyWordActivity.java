/*
 * Edits the word text held in the app-wide RunnerInfo through an EditText, with a WordTextWatcher
 * given this activity attached to it. initData loads the stored text into the field and keeps a
 * copy in originalWord. The title bar gets a back listener and a done button, and each is given
 * this activity.
 */
package cn.evvinix.run.app.setting.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.protocol.UserInfoRequest;
import cn.evvinix.run.protocol.RunnerInfo;
import cn.evvinix.run.utils.KeyboardUtils;

public class SetMyWordActivity extends BaseActivity {

    EditText wordInput;
    TextView wordCount;
    String originalWord; //修改前的

    @Override
    protected void initViews(Bundle savedInstanceState) {
        wordInput = (EditText) findViewById(R.id.word_input);
        wordCount = (TextView) findViewById(R.id.word_count);

        wordInput.addTextChangedListener(new WordTextWatcher(this));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_set_my_word;
    }

    @Override
    protected void initTitleBar() {
        titleBar.setTitle("设置宣言");
        titleBar.setLeftViewAsBack(new SetMyWordBackListener(this));

        TextView submitView = (TextView) LayoutInflater.from(this).inflate(R.layout.round_corner_btn_gradient, null);
        submitView.setText("完成");
        titleBar.setRightCustomView(submitView, new SetMyWordDoneListener(this));
    }

    @Override
    protected void initData() {
        originalWord = MyApplication.getRunnerInfo().word;

        wordInput.setText(originalWord);
        // A null stored word is handled. TextView.setText shows an empty field for null, and the
        // cursor is placed at 0; otherwise the cursor goes after the last character.
        wordInput.setSelection(originalWord==null ? 0 : originalWord.length());
    }

    @Override
    public void onClick(View v) {

    }

    private void saveWord(final String word) {
        KeyboardUtils.hideKeyboard(this);

        RunnerInfo runnerInfo = MyApplication.getRunnerInfo();

        runnerInfo.word = word;

        UserInfoRequest request = new UserInfoRequest(runnerInfo);
        request.setCallback(new SetMyWordResultCallback(this, "SetMyWordActivity", runnerInfo));
        unregisterEvent(request);
    }

}
