/*
 * Lets the user choose the voice used for run announcements. The value is stored in reportVoice of
 * the login preferences: 0 for female, 1 for male. initData checks the view that matches the
 * stored value. A tap writes the new value, stores the login info back in MyApplication, posts the
 * preferences on the default EventBus and closes the page. When there are no preferences, nothing
 * is checked and taps do nothing.
 */
package cn.evvinix.run.app.setting.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.message.UserPreferenceUpdateRequest;
import cn.evvinix.run.message.UserPreferencesBean;

/**
 * 语音提示设置
 */
public class VoiceTypeSettingActivity extends BaseActivity {
    private CheckedTextView mFemaleCheck;
    private CheckedTextView mMaleCheck;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_voice_type_setting;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        mFemaleCheck = (CheckedTextView) findViewById(R.id.ctv_female);
        mMaleCheck = (CheckedTextView) findViewById(R.id.ctv_male);
        mFemaleCheck.setOnClickListener(this);
        mMaleCheck.setOnClickListener(this);
    }

    @Override
    protected void initTitleBar() {
        titleBar.setTitle("播报语音");
        titleBar.setLeftViewAsBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initData() {
        UserPreferencesBean userPreferences = MyApplication.getLoginInfo().getPreferences();
        if (userPreferences != null) {
            // Any value other than 0 or 1 leaves both options unchecked.
            mFemaleCheck.setChecked(userPreferences.reportVoice == 0);
            mMaleCheck.setChecked(userPreferences.reportVoice == 1);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ctv_female:
                saveVoiceType(0);
                break;
            case R.id.ctv_male:
                saveVoiceType(1);
                break;
            default:
                break;
        }
    }

    private void saveVoiceType(int type) {
        // The preferences object is changed in place. Any other holder of the same object sees the
        // new value before the event is posted.
        UserPreferencesBean userPreferences = MyApplication.getLoginInfo().getPreferences();
        if (userPreferences != null) {
            userPreferences.reportVoice = (byte) type;
            unregisterEvent(new UserPreferenceUpdateRequest(userPreferences));
            MyApplication.getLoginInfo().setPreferences(userPreferences);
            // The same login info object is passed back to setLoginInfo after its preferences have
            // been replaced.
            MyApplication.setLoginInfo(MyApplication.getLoginInfo());
            // Subscribers receive the UserPreferencesBean itself, with reportVoice already
            // updated. The check marks are not redrawn here, because the page finishes right
            // after.
            de.greenrobot.event.EventBus.getDefault().post(userPreferences);
            finish();
        }
    }
}
