/*
 * Phone input step of the binding flow: it hands the typed number to BindIdentityVerifyActivity
 * under the "str" extra.
 */
package cn.evvinix.run.app.contact.ui;

import android.content.Intent;
import android.view.View;

import cn.evvinix.run.app.base.PhoneInputActivity;

public class BindIdentityPhoneNumActivity extends PhoneInputActivity {

    @Override
    protected void initTitleBar() {
        titleBar.setLeftViewAsBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.setTitle("绑定手机号");
    }

    public void requestValidateCode() {
        Intent intent = new Intent(this, BindIdentityVerifyActivity.class);
        intent.putExtra("str", phoneInput.getText().toString());
        startActivity(intent);
        // Finishing here means back from the verify screen skips this step.
        finish();
    }

}
