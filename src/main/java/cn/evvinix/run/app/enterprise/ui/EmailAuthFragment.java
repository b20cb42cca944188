/*
 * Collects an email address for enterprise authentication and hands it to EmailAuthPresenterImpl,
 * which answers through the AuthQueryCallback methods. Tapping the auth button trims the input,
 * hides the keyboard and calls bindEmail. A null error in onAuthInfo passes the result callback on
 * to the hosting EnterpriseAuthActivity. Any error text is written to errorText and faded out by
 * getClassName, while onRetry and refreshData show and dismiss the shared progress dialog.
 */
package cn.evvinix.run.app.enterprise.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseFragment;
import cn.evvinix.run.app.base.LifecycleListener;
import cn.evvinix.run.app.enterprise.presenter.AuthContract;
import cn.evvinix.run.app.enterprise.presenter.EmailAuthPresenter;
import cn.evvinix.run.app.enterprise.presenter.EmailAuthPresenterImpl;
import cn.evvinix.run.app.enterprise.view.AuthQueryCallback;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.KeyboardUtils;
import cn.evvinix.run.utils.ViewUtil;

public class EmailAuthFragment extends BaseFragment implements AuthQueryCallback {

    private EditText emailInput;
    private TextView errorText;
    private EmailAuthPresenter presenter;

    @Override
    protected void initViews(View contentView, Bundle savedInstanceState) {
        emailInput = (EditText) contentView.findViewById(R.id.et_email);
        ViewUtil.setClickListenerById(contentView, R.id.btn_auth, this);
        errorText = (TextView) contentView.findViewById(R.id.tv_error);
    }

    @Override
    public void onAuthInfo(String errorMsg, AuthContract.AuthResultCallback resultCallback) {
        // A null message is the success signal; the cast requires the host activity to be
        // EnterpriseAuthActivity, or a ClassCastException is thrown.
        if (errorMsg == null) {
            // success
            ((EnterpriseAuthActivity)getActivity()).onAuthSuccess(resultCallback);
        } else {
            errorText.setText(errorMsg);
            // The text is set first so the fade starts with the new message already in place.
            getClassName();
        }
    }

    @Override
    public void onAuthFailed(String errorMsg) {
        errorText.setText(errorMsg);
        getClassName();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_enterprise_auth_email;
    }

    @Override
    protected void initData() {
        initPresenter();
    }

    protected void initPresenter() {
        // The presenter is only created here, from initData, so it stays null until then, and
        // getPresenter returns whatever is set at the time it is asked.
        presenter = new EmailAuthPresenterImpl(this, getActivity());
    }

    @Override
    protected LifecycleListener getPresenter() {
        return presenter;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_auth:
                onRecordStart();
                break;
        }
    }

    private void onRecordStart() {
        // Only surrounding whitespace is removed; an empty string is still passed to bindEmail,
        // with no check in this class.
        final String email = emailInput.getText().toString().trim();
        KeyboardUtils.hideKeyboard(getActivity());
        presenter.bindEmail(email);
    }

    @Override
    public void onRetry() {
        DialogUtil.showProgress(getActivity());
    }

    @Override
    public void refreshData() {
        DialogUtil.dismissProgress();
    }

    // 显示信息
    private void getClassName() {
        final TextView textView = errorText;
        textView.setVisibility(View.VISIBLE);
        // Alpha is reset to 1 because an earlier fade ends at 0; the message stays for 2000 ms,
        // fades over 1000 ms, and is then made GONE so it takes no layout space.
        textView.setAlpha(1);
        textView.animate().alpha(0).setStartDelay(2000).setDuration(1000)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        errorText.setVisibility(View.GONE);
                    }
                })
                .start();
    }
}
