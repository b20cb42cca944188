/*
 * Forwards the typed phone number as "str" and the incoming "int" mode (0, meaning login, when
 * absent) to MsgValidateCodeInputActivity.
 */
package cn.evvinix.run.app.login.ui;

import android.content.Intent;

import cn.evvinix.run.app.base.PhoneInputActivity;
import cn.evvinix.run.utils.LogUtil2;

/**
 * 输入手机号码页面
 */
public class PhoneNumInputActivity extends PhoneInputActivity {

    @Override
    public void requestValidateCode() {
        LogUtil2.debug("PhoneNumInputActivity", "getMsgValidateCode");
        Intent i = new Intent(this, MsgValidateCodeInputActivity.class);
        i.putExtra("str", phoneInput.getText().toString());
        i.putExtra("int", getIntent().getIntExtra("int", 0));
        startActivity(i);
    }

}
