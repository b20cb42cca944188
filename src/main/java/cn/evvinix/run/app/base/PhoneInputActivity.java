/*
 * Abstract phone number entry screen: the get-code button and the Enter key both check the typed
 * number with isValidPhone and, if it matches, call the subclass's requestValidateCode; otherwise
 * a toast asks for a valid number. The title comes from the "str" intent extra.
 */
package cn.evvinix.run.app.base;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.evvinix.run.R;
import cn.evvinix.run.utils.KeyboardUtils;

import java.util.regex.Pattern;

public abstract class PhoneInputActivity extends BaseActivity {

    public static boolean isValidPhone(String phoneNum) {
        /*
         * 手机号码验证：可带国际区号前缀，号码中间允许空格或连字符
         */
        String regExp = "^((\\+[\\d]+)[\\s]*)?(1[3,5,7,8][0-9])[\\- ]?([0-9]{4})[\\- ]?([0-9]{4})$";
        // matches() needs the whole input to fit, so extra characters fail. Example: "+86
        // 138-1234-5678" matches as prefix "+86", a space, "138", then "1234" and "5678", each
        // after a hyphen.
        Pattern phonePattern = Pattern.compile(regExp, Pattern.CASE_INSENSITIVE);
        return phonePattern.matcher(phoneNum).matches();
    }

    protected EditText phoneInput;
    protected Button getCodeButton;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_phone_num_input;
    }

    @Override
    protected void initViews(Bundle bundle) {
        phoneInput = (EditText) findViewById(R.id.et_phone_num);
        getCodeButton = (Button) findViewById(R.id.btn_get_validate_code);
        getCodeButton.setOnClickListener(this);
    }

    @Override
    protected void initTitleBar() {
        String str = getIntent().getStringExtra("str");
        titleBar.setTitle(str);
        titleBar.setLeftViewAsBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initData() {

    }

    public abstract void requestValidateCode();

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_get_validate_code:
                if (isValidPhone(phoneInput.getText().toString())) {
                    requestValidateCode();
                } else {
                    showToast(R.string.toast_invalide_phone_num);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyUp(int i, KeyEvent keyEvent) {
        boolean consumed = false;
        // 66: KEYCODE_ENTER
        if (i == 66) {
            if (isValidPhone(phoneInput.getText().toString())) {
                requestValidateCode();
            } else {
                // On Enter with an invalid number, focus goes back to the input and the keyboard
                // is shown before the toast.
                KeyboardUtils.focusAndShowKeyboard(phoneInput, this);
                showToast(R.string.toast_invalide_phone_num);
            }
            consumed = true;
        } else {
            // Other keys keep the default Activity handling and its return value.
            consumed = super.onKeyUp(i, keyEvent);
        }
        return consumed;
    }
}
