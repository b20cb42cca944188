/*
 * Runs SMS-code authentication by phone: the user asks for a code, the presenter is asked to send
 * it, and on a null error a 60-second countdown blocks re-requests until it ends. Entering the
 * code and tapping the auth button passes it to the presenter; a null error hands the callback to
 * EnterpriseAuthActivity, anything else shows a fading error. The presenter is rebuilt on each
 * resume, which also shows a customer-service call button when contact info exists. Progress
 * dialogs are shown and dismissed through onRetry and refreshData.
 */
package cn.evvinix.run.app.enterprise.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseFragment;
import cn.evvinix.run.app.enterprise.presenter.AuthContract;
import cn.evvinix.run.app.enterprise.presenter.PhoneAuthPresenter;
import cn.evvinix.run.app.enterprise.presenter.PhoneAuthPresenterImpl;
import cn.evvinix.run.app.enterprise.view.AuthDetailCallback;
import cn.evvinix.run.message.CustomServiceContactInfo;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.KeyboardUtils;
import cn.evvinix.run.utils.ViewUtil;

public class PhoneAuthFragment extends BaseFragment implements AuthDetailCallback {
    private EditText phoneInput;
    private EditText smsCodeInput;
    private TextView requestSmsButton;
    private TextView errorText;
    private TextView findPwdLabel;

    /**
     * Reset to false when the countdown finishes; startCountdown only starts the timer while it is
     * false.
     */
    private boolean retryLocked = false;
    private PhoneAuthPresenter presenter;
    /**
     * Created lazily by startCountdown and set back to null by cancelCountdown, so a later request
     * builds a fresh timer.
     */
    private CountDownTimer countDownTimer;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_enterprise_auth_phone;
    }

    @Override
    protected void initViews(View viewHierachy, Bundle savedInstanceState) {
        phoneInput = (EditText) viewHierachy.findViewById(R.id.et_phone);
        smsCodeInput = (EditText) viewHierachy.findViewById(R.id.et_smscode);

        requestSmsButton = (TextView) viewHierachy.findViewById(R.id.btn_request_smscode);
        ViewUtil.setClickListener(requestSmsButton, this);

        ViewUtil.setClickListenerById(viewHierachy, R.id.btn_auth, this);

        errorText = (TextView) viewHierachy.findViewById(R.id.tv_error);

        findPwdLabel = (TextView) viewHierachy.findViewById(R.id.tv_label_find_pwd);
        ViewUtil.setClickListener(findPwdLabel, this);
    }

    /**
     * No check is made here: the trimmed text goes to the presenter as is, even when empty, and
     * the keyboard is hidden afterwards.
     */
    private void requestSmsCode() {
        String phoneNumber = phoneInput.getText().toString().trim();
        presenter.sendSmsCode(phoneNumber);
        KeyboardUtils.hideKeyboard(getActivity());
    }

    /**
     * Passes the trimmed SMS code to the presenter for verification, then hides the keyboard.
     */
    private void getClassName() {
        String smsCode = smsCodeInput.getText().toString().trim();
        presenter.verifySmsCode(smsCode);
        KeyboardUtils.hideKeyboard(getActivity());
    }

    @Override
    public void onAuthInfo(String errorMessage, AuthContract.AuthResultCallback callback) {
        // a null error message means the verification succeeded
        if (errorMessage == null) {
            ((EnterpriseAuthActivity)getActivity()).onAuthSuccess(callback);
        }else{
            // The presenter's message goes into the shared error label, which showErrorMessage
            // then fades out.
            errorText.setText(errorMessage);
            showErrorMessage();
        }
    }

    @Override
    public void onAuthFailed(String errorMessage) {
        // a null error message means the code was sent
        if (errorMessage == null) {
            // The button is disabled before the countdown starts so it cannot be tapped again
            // while the timer runs; onFinish re-enables it.
            requestSmsButton.setEnabled(false);
            startCountdown();
            showToastMessage("已将验证码发送至" + phoneInput.getText().toString().trim() + "，请查收。");
        } else {
            // On a send failure the button is re-enabled at once, so the user can retry without
            // waiting.
            requestSmsButton.setEnabled(true);
            errorText.setText(errorMessage);
            showErrorMessage();
        }
    }

    private void onRecordStart() {
        // When no contact info is returned, the call button is left untouched.
        final CustomServiceContactInfo contactInfo = MyApplication.getUserStats();
        if (contactInfo != null) {
            // getView is null before the view is created or after it is destroyed, so the lookup
            // is skipped then.
            if (getView() != null) {
                TextView tvCallService = (TextView) getView().findViewById(R.id.btn_call_service);
                tvCallService.setText(getString(R.string.call_service_format, contactInfo.customServiceContact));
                tvCallService.setVisibility(View.VISIBLE);

                ViewUtil.setClickListener(tvCallService, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtil.showSingleItemDialog(getContext(), "确认联系客服？", "联系客服", new DialogUtil.OnActionClickListener() {
                            @Override
                            public void onActionClick(View view, int which) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_CALL);
                                // Builds a tel: URI from the contact string and asks the system to
                                // place the call directly, only after the user confirms in the
                                // dialog.
                                intent.setData(Uri.parse("tel:" + contactInfo.customServiceContact));
                                startActivity(intent);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * The label appears at full opacity, stays for 2000 ms, fades to 0 over 1000 ms and is then
     * set GONE, so each error shows for about three seconds. Resetting alpha to 1 first lets a
     * second error show again after an earlier fade.
     */
    private void showErrorMessage() {
        errorText.setVisibility(View.VISIBLE);
        errorText.setAlpha(1f);
        errorText.animate().alpha(0).setStartDelay(2000).setDuration(1000).withEndAction(new Runnable() {
            @Override
            public void run() {
                errorText.setVisibility(View.GONE);
            }
        }).start();
    }

    @Override
    protected void onStart2() {
    }

    private void startCountdown() {
        if (countDownTimer == null) {
            // Runs 60000 ms with a tick every 1000 ms; each tick shows whole seconds left, e.g.
            // 59400 ms remaining gives 59 because the division truncates.
            countDownTimer = new CountDownTimer(60 * 1000, 1000){
                @Override
                public void onTick(long millisUntilFinished) {
                    requestSmsButton.setText(getString(R.string.smscode_retry_format, millisUntilFinished / 1000));
                }

                @Override
                public void onFinish() {
                    // When time is up the button is unlocked and relabelled so the user can ask
                    // for a new code.
                    retryLocked = false;
                    requestSmsButton.setEnabled(true);
                    requestSmsButton.setText("重新获取");
                }
            };
        }

        if (!retryLocked) {
            countDownTimer.start();
        }
    }

    private void cancelCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    protected void onResume2() {
        // A new presenter is built on each resume with this fragment as its callback, replacing
        // any earlier one.
        presenter = new PhoneAuthPresenterImpl(this, getActivity());
        onRecordStart();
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
            case R.id.btn_request_smscode:
                requestSmsCode();
                break;
            case R.id.btn_auth:
                getClassName();
                break;
            case R.id.tv_label_find_pwd:
                FindPwdActivity.start(getActivity());
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Cancels the timer before teardown so its ticks no longer touch the button after the
        // fragment is destroyed.
        cancelCountdown();
        super.onDestroy();
    }
}
