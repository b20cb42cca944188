/*
 * Shows the signed-in user's avatar, nickname and VIP badge on a settings screen and sends each
 * tapped row to its screen or action. The header is filled from the application's cached user
 * profile on every resume. It is filled again whenever a UserBaseInfoBean event arrives on the
 * default EventBus; the fragment is registered for these between onActivityCreated and onDestroy.
 * Logging out is refused while a run is active or needs recovery. Otherwise it asks for
 * confirmation, sends a logout message, stops the push service, clears stored user data and
 * restarts into a fresh task on the logout-success screen.
 */
package cn.evvinix.run.app.setting.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseFragment;
import cn.evvinix.run.app.enterprise.ui.EnterpriseAuthActivity;
import cn.evvinix.run.app.main.ui.MainActivity;
import cn.evvinix.run.app.run.biz.RecoverActivityStore;
import cn.evvinix.run.app.vip.ui.MyVIPActivity;
import cn.evvinix.run.app.vip.ui.VIPRightsOverviewActivity;
import cn.evvinix.run.message.LogoutMessage;
import cn.evvinix.run.message.LogoutResponseMessage;
import cn.evvinix.run.message.UserBaseInfoBean;
import cn.evvinix.run.customviews.RoundedImageView;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.PreferenceUtil;
import cn.evvinix.run.utils.StatsFlusher;
import cn.evvinix.run.utils.DialogUtil;

import com.igexin.sdk.PushManager;

import java.util.List;

public class SettingFragment extends BaseFragment {

    private RoundedImageView avatarView;
    private TextView nameView;
    private ImageView vipView;
    /**
     * Badge on the profile row that is shown while birth year, weight or height is unset, until
     * the user opens profile settings once.
     */
    private View setBodyInfoMark;

    public static BaseFragment newInstance() {
        SettingFragment fragment = new SettingFragment();
        return fragment;
    }

    /**
     * Redraws the header from a profile. An identityRank of 1 selects drawable level 1 on the VIP
     * icon, and any other rank selects level 0. The body-info badge is only ever made visible
     * here, never hidden, so once shown it stays until openProfileSettings hides it. It appears
     * when birth year, weight or stature is 0 and the first-time preference is still true; the
     * preference reads as true when it was never written.
     */
    private void updateUserInfo(UserBaseInfoBean info) {
        MyApplication.displayAvatar(info.iconUrl, avatarView);
        nameView.setText(info.nickname);
        vipView.setImageLevel(info.identityRank == 1 ? 1 : 0);
        if ((info.birthYear == 0 || info.weight == 0 || info.stature == 0) &&
                PreferenceUtil.getBoolean("IS_FIRST_TIME_SET_BODY_INFO_SETTINGFRAGMENT", true)) {
            setBodyInfoMark.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the activity through the host activity, so this must only be called while the
     * fragment is attached.
     */
    private void openActivity(Class<?> cls) {
        Intent intent = new Intent(getActivity(), cls);
        getActivity().startActivity(intent);
    }

    @Override
    protected void initViews(View container, Bundle savedInstanceState) {
        avatarView = (RoundedImageView) container.findViewById(R.id.iv_avatar);
        nameView = (TextView) container.findViewById(R.id.tv_name);
        vipView = (ImageView) container.findViewById(R.id.iv_vip);
        setBodyInfoMark = container.findViewById(R.id.tv_set_body_info_mark);

        container.findViewById(R.id.rl_user_info).setOnClickListener(this);
        container.findViewById(R.id.tv_function_setting).setOnClickListener(this);
        container.findViewById(R.id.tv_account_management).setOnClickListener(this);
        container.findViewById(R.id.tv_vip).setOnClickListener(this);
        container.findViewById(R.id.tv_enterprise_auth).setOnClickListener(this);
        container.findViewById(R.id.tv_about_runagain).setOnClickListener(this);
        container.findViewById(R.id.tv_rate_runagain).setOnClickListener(this);
        container.findViewById(R.id.tv_help_and_feedback).setOnClickListener(this);
        container.findViewById(R.id.tv_clean_cache).setOnClickListener(this);
        container.findViewById(R.id.btn_logout).setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_setting;
    }

    @Override
    protected void onStart2() {
        titleBar.setTitle(R.string.drawer_list_item_setting);
        titleBar.setNavigationView(R.drawable.img_menu_white, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity activity = (MainActivity) getActivity();
                activity.getDrawerLayout().openDrawer(Gravity.START);
            }
        });
    }

    @Override
    protected void onResume2() {
        // Reads the cached profile on every resume, so edits made in screens opened from here show
        // up on return.
        updateUserInfo(MyApplication.getUserProfile());
    }

    @Override
    public void onPause2() {
        // While paused inside MainActivity the navigation icon switches to the variant with a dot;
        // onStop2 puts back the plain icon.
        if(getActivity() instanceof MainActivity && titleBar != null) {
            titleBar.setNavigationIcon(R.drawable.img_menu_white_with_dot);
        }
    }

    @Override
    public void onStop2() {
        if(getActivity() instanceof MainActivity && titleBar != null) {
            titleBar.setNavigationIcon(R.drawable.img_menu_white);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Paired with the unregister call in onDestroy; keep the two in matching lifecycle callbacks.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. Ids that initViews did not register fall through to default and
        // do nothing.
        switch (v.getId()) {
            case R.id.rl_user_info:
                openProfileSettings();
                break;
            case R.id.tv_function_setting:
                openFunctionSettings();
                break;
            case R.id.tv_account_management:
                openAccountManagement();
                break;
            case R.id.tv_vip:
                openVip();
                break;
            case R.id.tv_enterprise_auth:
                openEnterpriseAuth();
                break;
            case R.id.tv_about_runagain:
                openAbout();
                break;
            // The rate row opens this app's page in an app market.
            case R.id.tv_rate_runagain:
                getClassName();
                break;
            case R.id.tv_help_and_feedback:
                openHelp();
                break;
            case R.id.tv_clean_cache:
                cleanCache();
                break;
            case R.id.btn_logout:
                comfirmLogout();
                break;
            default:
                break;
        }
    }

    private void openVip() {
        // Rank 1, the same value that lights the VIP badge, opens the member screen; any other
        // rank opens the rights overview.
        if (MyApplication.getUserProfile().identityRank == 1) {
            startActivity(new Intent(getContext(), MyVIPActivity.class));
        } else {
            startActivity(new Intent(getContext(), VIPRightsOverviewActivity.class));
        }
    }

    private void openProfileSettings() {
        // The badge is hidden and the first-time flag is cleared before leaving. After that,
        // updateUserInfo never shows the badge again, even if the body data stays incomplete.
        setBodyInfoMark.setVisibility(View.GONE);
        PreferenceUtil.putBoolean("IS_FIRST_TIME_SET_BODY_INFO_SETTINGFRAGMENT", false);
        Intent intent = new Intent(getActivity(), ProfileSettingActivity.class);
        startActivity(intent);
    }
    //跳转到应用市场中本应用的页面
    private void getClassName(){
        //新建一个uri对象
        Uri uri =  Uri.parse("market://details?id=" + getActivity().getApplicationContext().getPackageName());
        //管理uri的对象intent  查找action为  uri
        Intent intent = new Intent("android.intent.action.VIEW", uri);
        // Checks with the package manager that some activity handles the market URI before
        // starting it, so a device without a market app gets a toast instead of a crash. The catch
        // shows the same toast for any other failure.
        try {
            PackageManager packageManager = getActivity().getPackageManager();
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
            if (list.size() > 0) {
                startActivity(intent);
            } else {
                showToastMessage("您没有安装任何应用市场应用软件");
            }
        } catch (Exception e) {
            showToastMessage("您没有安装任何应用市场应用软件");
        }
    }

    private void openAccountManagement() {
        openActivity(AccountManagementActivity.class);
    }

    private void openEnterpriseAuth() {
        openActivity(EnterpriseAuthActivity.class);
    }

    private void openFunctionSettings() {
        openActivity(FunctionSettingsActivity.class);
    }

    private void comfirmLogout() {
        // Nothing is cleared until the user confirms: a running or recoverable run stops here with
        // a toast, and logout only runs from the dialog's action.
        if(RecoverActivityStore.isRunningOrNeedRecover2()){
            showToastMessage("还有未结束的跑步");
            return;
        }
        DialogUtil.showSingleActionDialog(
                getActivity(),
                "退出后仍保留此帐号的历史数据",
                "确认退出",
                new DialogUtil.OnActionClickListener() {
                    @Override
                    public void onActionClick(View view, int position) {
                        logout();
                    }
                }
        );
    }

    private void cleanCache() {
        // The completion toast is shown right after the flush call, without checking any result.
        StatsFlusher.flushStats();
        showToastMessage("清理完成");
    }

    private void openHelp() {
        openActivity(HelpAndFeedbackActivity.class);
    }

    private void openAbout() {
        openActivity(AboutActivity.class);
    }

    /**
     * Builds the logout message with a response listener tagged by this class name and hands it to
     * unregisterEvent. It then goes on at once, so the local teardown in goToLogoutSuccess does
     * not wait for the server's reply or timeout.
     */
    private void logout() {
        LogoutMessage msg = new LogoutMessage();
        msg.setListener(new TimeoutListener<LogoutResponseMessage>("SettingFragment") {
            @Override
            public void onResponse(LogoutResponseMessage logoutResponseMessage) {
                if (logoutResponseMessage.getErrCode() == 0) {
                }
            }

            @Override
            public void onTimeout() {
            }
        });
        unregisterEvent(msg);

        goToLogoutSuccess();
    }

    /**
     * Order matters here. The extras are read from the profile before clearAllUserData runs, so
     * the logout screen still gets the avatar URL, the nickname and the login source narrowed to
     * int. The receiver must read the source under the key "paltform". NEW_TASK with CLEAR_TASK
     * drops every activity already in the task, and finish() closes the host too.
     */
    private void goToLogoutSuccess() {
        PushManager.getInstance().stopService(getActivity());

        // Removes the stored login-type flag, so the next sign-in starts without it.
        PreferenceUtil.removeKey("KEY_LOGIN_TYPE_IS_SNS");

        Intent intent = new Intent(getActivity(), LogoutSuccessActivity.class);
        intent.putExtra("avatar", MyApplication.getUserProfile().iconUrl);
        intent.putExtra("name", MyApplication.getUserProfile().nickname);
        intent.putExtra("paltform", (int) MyApplication.getUserProfile().from);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        MyApplication.clearAllUserData();

        startActivity(intent);
        getActivity().finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus calls this for each posted UserBaseInfoBean through the onEvent method name. The
     * header is therefore redrawn whenever the profile is posted while the fragment is registered.
     */
    public void onEvent(UserBaseInfoBean infoBean) {
        LogUtil2.debug("SettingFragment", "用户个人信息更新");
        updateUserInfo(infoBean);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
