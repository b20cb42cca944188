/*
 * Lets a user authenticate with a name, an ID or passport number and a password through
 * IdPassportPresenterImpl, which calls back through AuthStepCallback. The auth button submits with
 * shareAuth 0. If the presenter reports the identity is already bound to another account,
 * showReauthConfirm lets the user resubmit with 1. Success either goes to the hosting
 * EnterpriseAuthActivity or opens ChangePwdActivity. When contact info exists, getClassName adds a
 * button that phones customer service after a confirm dialog.
 */
package cn.evvinix.run.app.enterprise.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseFragment;
import cn.evvinix.run.app.enterprise.presenter.AuthContract;
import cn.evvinix.run.app.enterprise.presenter.IdPassportPresenter;
import cn.evvinix.run.app.enterprise.presenter.IdPassportPresenterImpl;
import cn.evvinix.run.app.enterprise.view.AuthStepCallback;
import cn.evvinix.run.message.CustomServiceContactInfo;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.KeyboardUtils;
import cn.evvinix.run.utils.ViewUtil;

public class IdAuthFragment extends BaseFragment implements AuthStepCallback {

    private EditText nameInput;
    private EditText cardNumberInput;
    private TextView cardTypeText;
    private TextView pwdInput;
    private TextView errorText;
    private TextView findPwdLabel;
    private IdPassportPresenter presenter;

    /**
     * shareAuth is 0 from the auth button and 1 after the user confirms in showReauthConfirm; the
     * trimmed fields are passed without local empty checks.
     */
    private void submit(int shareAuth) {
        String name = nameInput.getText().toString().trim();
        String cardNumber = cardNumberInput.getText().toString().trim();
        String password = pwdInput.getText().toString().trim();
        presenter.authIdPassport(name, cardNumber, password, shareAuth);
        KeyboardUtils.hideKeyboard(getActivity());
    }

    /**
     * 信息有误，联系客服
     */
    private void getClassName() {
        // Returns early when there is no contact info or no view yet, leaving the call-service
        // button as the layout defines it.
        final CustomServiceContactInfo info = MyApplication.getUserStats();
        if (info == null || getView() == null) {
            return;
        }
        final TextView callServiceButton = (TextView) getView().findViewById(R.id.btn_call_service);
        callServiceButton.setText(getString(R.string.call_service_format, info.customServiceContact));
        callServiceButton.setVisibility(View.VISIBLE);
        ViewUtil.setClickListener(callServiceButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.showSingleItemDialog(getContext(), "确认联系客服？", "联系客服", new DialogUtil.OnActionClickListener() {
                    @Override
                    public void onActionClick(View view, int position) {
                        // ACTION_CALL places the call directly rather than opening the dialer,
                        // which on Android needs the CALL_PHONE permission.
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_CALL);
                        intent.setData(Uri.parse("tel:" + info.customServiceContact));
                        startActivity(intent);
                    }
                });
            }
        });
    }

    // 已在其他帐号上认证，确认后在此帐号上重新认证
    @Override
    public void showReauthConfirm() {
        new AlertDialog.Builder(getActivity())
                .setTitle("帐号认证提示")
                .setMessage("已在其他帐号上认证，是否在此帐号上重新认证？")
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        submit(1);
                    }
                })
                .create().show();
    }

    @Override
    public void onAuthSubmit(int shareAuth, String code, String smscode, AuthContract.AuthResultCallback resultCallback) {
        // Hands shareAuth, the SMS code and the result callback to ChangePwdActivity with true,
        // the opposite of the false used by FindPwdCaptchaActivity.
        ChangePwdActivity.start(getActivity(), shareAuth, smscode, resultCallback, true);
    }

    @Override
    protected void initViews(View contentView, Bundle savedInstanceState) {
        nameInput = (EditText) contentView.findViewById(R.id.et_name);
        cardNumberInput = (EditText) contentView.findViewById(R.id.et_card_number);
        cardTypeText = (TextView) contentView.findViewById(R.id.btn_card_type);
        pwdInput = (EditText) contentView.findViewById(R.id.et_pwd);
        findPwdLabel = (TextView) contentView.findViewById(R.id.tv_label_find_pwd);
        ViewUtil.setClickListenerById(contentView, R.id.btn_auth, this);
        ViewUtil.setClickListener(cardTypeText, this);
        ViewUtil.setClickListener(findPwdLabel, this);
        errorText = (TextView) contentView.findViewById(R.id.tv_error);
    }

    @Override
    public void onPhoneInfo(String errorMsg, AuthContract.AuthResultCallback resultCallback) {
        // A null message means success and requires the host activity to be
        // EnterpriseAuthActivity; the error path shows and fades the text with the same 2 s delay
        // and 1 s fade as the other screens.
        if (errorMsg == null) {
            // success
            ((EnterpriseAuthActivity)getActivity()).onAuthSuccess(resultCallback);
        } else {
            final TextView textView = errorText;
            textView.setVisibility(View.VISIBLE);
            textView.setText(errorMsg);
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

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_enterprise_auth_id_passport2;
    }

    @Override
    protected void initData() {
        initPresenter();
    }

    protected void initPresenter() {
        presenter = new IdPassportPresenterImpl(this, getActivity());
        // getClassName runs from initData, and it only shows the button if getView() is already
        // non-null at this point.
        getClassName();
    }

    @Override
    public void onRetry() {
        DialogUtil.showProgress(getActivity());
    }

    @Override
    public void refreshData() {
        DialogUtil.dismissProgress();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_auth:
                submit(0);
                break;
            case R.id.btn_card_type:
                showCardTypeDialog();
                break;
            case R.id.tv_label_find_pwd:
                // 忘记密码
                FindPwdActivity.start(getActivity());
                break;
        }
    }

    private void showCardTypeDialog() {
        DialogUtil.showListDialogFromResources(getContext(), R.string.choose_card_type, R.array.card_types,
                new DialogUtil.OnActionClickListener() {
                    @Override
                    public void onActionClick(View view, int position) {
                        // Position 0 selects cert type 5 with the ID-card hint and label; any
                        // other position selects 6 with the passport texts.
                        if (position == 0) {
                            presenter.setCertType(5);
                            cardNumberInput.setHint(R.string.hint_input_idno);
                            cardTypeText.setText(R.string.idcard);
                        } else {
                            presenter.setCertType(6);
                            cardNumberInput.setHint(R.string.hint_input_passport);
                            cardTypeText.setText(R.string.passport);
                        }
                    }
                });
    }
}
