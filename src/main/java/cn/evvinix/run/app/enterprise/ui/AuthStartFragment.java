/*
 * Offers three authentication entry buttons and hands each tap to the hosting activity, which
 * swaps in the matching step fragment; this fragment keeps no state of its own.
 */
package cn.evvinix.run.app.enterprise.ui;

import android.os.Bundle;
import android.view.View;

import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseFragment;
import cn.evvinix.run.utils.ViewUtil;

public class AuthStartFragment extends BaseFragment {
    @Override
    protected void initViews(View viewHierachy, Bundle savedInstanceState) {
        // All three buttons route to this fragment's onClick, so adding a button here also needs a
        // matching case there.
        ViewUtil.setClickListenerById(viewHierachy, R.id.btn_auth_phone, this);
        ViewUtil.setClickListenerById(viewHierachy, R.id.btn_auth_idno, this);
        ViewUtil.setClickListenerById(viewHierachy, R.id.btn_auth_email, this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_enterprise_auth_start;
    }

    @Override
    protected void onStart2() {
    }

    @Override
    protected void onResume2() {
    }


    @Override
    public void onClick(View v) {
        // Each case casts the host to EnterpriseAuthActivity, so this fragment must only be
        // attached to that activity or the cast throws ClassCastException; an unknown id matches
        // no case and does nothing.
        switch (v.getId()) {
            case R.id.btn_auth_phone:
                ((EnterpriseAuthActivity)getActivity()).showStepFragment();
                break;
            case R.id.btn_auth_idno:
                ((EnterpriseAuthActivity)getActivity()).showVerifyFragment();
                break;
            case R.id.btn_auth_email:
                ((EnterpriseAuthActivity)getActivity()).showBindFragment();
                break;
        }
    }
}
