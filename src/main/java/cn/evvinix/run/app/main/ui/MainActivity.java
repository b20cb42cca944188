/*
 * Hosts the main screen: a left navigation drawer whose items switch among fragments kept in a
 * SparseArray keyed by the INDEX_ constants, with the first page added in initData and each other
 * one added to the content frame on its first selection, under its index as tag (profile uses the
 * tag "profile"). initData builds the fragments, picks the start page from the launch intent,
 * fills the drawer and starts sockets, syncs and a heart-rate scan. Drawer clicks, the
 * drawer-closed callback and EventBus events all route through switchFragment or
 * showProfileFragment, which share currentFragment and currentIndex. Run state events swap the
 * home slot between a summary page and a running page, while other events handle being kicked out,
 * unread timeline counts, enterprise notices and heart-rate reconnection.
 */
package cn.evvinix.run.app.main.ui;

import de.greenrobot.event.EventBus;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.activity.ui.ActivityWebFragment;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.base.BaseFragment;
import cn.evvinix.run.app.base.SerializableBase;
import cn.evvinix.run.app.common.model.FlagHolder;
import cn.evvinix.run.app.discover.cache.RelevantMsgCache;
import cn.evvinix.run.app.enterprise.model.Outcome;
import cn.evvinix.run.app.login.listener.DefaultLoginStateListener;
import cn.evvinix.run.app.main.data.DownloadTask;
import cn.evvinix.run.app.main.data.IntBox;
import cn.evvinix.run.app.main.data.Placeholder;
import cn.evvinix.run.app.main.drawer.DrawerAdapter;
import cn.evvinix.run.app.main.splash.SplashAdsBiz;
import cn.evvinix.run.app.medal.biz.MedalBiz;
import cn.evvinix.run.app.medal.event.MedalPlaceholder;
import cn.evvinix.run.app.medal.event.MedalItemListHolder;
import cn.evvinix.run.app.medal.ui.MedalGalleryActivity;
import cn.evvinix.run.app.medal.ui.MedalHomeFragment;
import cn.evvinix.run.app.moments.biz.BannerBiz;
import cn.evvinix.run.app.moments.cache.MomentCache;
import cn.evvinix.run.app.moments.ui.MomentsFragment;
import cn.evvinix.run.app.contact.ui.ContactFragment;
import cn.evvinix.run.app.contact.ui.MyProfileFragment;
import cn.evvinix.run.app.record.ui.RecordListFragment;
import cn.evvinix.run.app.run.biz.LocalActivityData;
import cn.evvinix.run.app.run.biz.RecoverActivityStore;
import cn.evvinix.run.app.run.event.RunStopEvent;
import cn.evvinix.run.app.run.ui.RunningFragment;
import cn.evvinix.run.app.run.ui.SummaryFragment;
import cn.evvinix.run.app.setting.ui.LogoutSuccessActivity;
import cn.evvinix.run.app.setting.ui.SettingFragment;
import cn.evvinix.run.app.trainingplan.ui.TrainingClassListFragment;
import cn.evvinix.run.customviews.CustomAlertDialog;
import cn.evvinix.run.customviews.RoundedImageView;
import cn.evvinix.run.gear.GearUtil;
import cn.evvinix.run.gear.ProviderService;
import cn.evvinix.run.heartrate.model.ConnectionEvent;
import cn.evvinix.run.heartrate.service.BluetoothLeService;
import cn.evvinix.run.message.ConfirmNotifyRequest;
import cn.evvinix.run.message.EnterpriseEntryInfo;
import cn.evvinix.run.message.GetNotifyMessagedRequest;
import cn.evvinix.run.message.GetNotifyMessagedResponse;
import cn.evvinix.run.message.KickedOutNotifyMessage;
import cn.evvinix.run.message.LiveMessageBean;
import cn.evvinix.run.message.TimeLineNewAbstractMessage;
import cn.evvinix.run.message.TimeLineRelevantBean;
import cn.evvinix.run.message.TimeLineRelevantNotifyMessage;
import cn.evvinix.run.message.TimeLineRelevantRequest;
import cn.evvinix.run.message.TimeLineRelevantResponse;
import cn.evvinix.run.message.UpdateDeviceTokenRequest;
import cn.evvinix.run.message.UserBaseInfoBean;
import cn.evvinix.run.message.UserNotifyMsgMessage;
import cn.evvinix.run.net.TimeoutListener;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.reactnative.BundleUpdater;
import cn.evvinix.run.reactnative.HealthActivity;
import cn.evvinix.run.service.SocketStatusService;
import cn.evvinix.run.utils.AccelerometerUploader;
import cn.evvinix.run.utils.BitmapUtil;
import cn.evvinix.run.utils.BluetoothUtil;
import cn.evvinix.run.utils.DeviceInfoUtil;
import cn.evvinix.run.utils.DialogUtil;
import cn.evvinix.run.utils.DisplayUtils;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.NetworkUtils;
import cn.evvinix.run.utils.PreferenceUtil;
import cn.evvinix.run.utils.StepUtil;
import cn.evvinix.run.utils.UpdateUtil;
import cn.evvinix.run.utils.ViewUtil;

import com.igexin.sdk.PushManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {

    /**
     * Each INDEX_ value is used three ways at once: as the key into fragments, as the id of a
     * drawer item, and (as a string) as the fragment tag, so changing one number shifts all three
     * together.
     */
    public static int INDEX_HOME = 0;
    public static int INDEX_RUN_HISTORY = 1;
    public static int INDEX_FRIENDS = 2;
    public static int INDEX_TRAINING = 3;
    public static int INDEX_ACTIVITY = 4;
    public static int INDEX_MEDAL = 5;
    public static int INDEX_CONTACT = 6;
    public static int INDEX_SETTING = 7;
    public static int INDEX_PROFILE = 8;
    public static int INDEX_HEALTH = 9;
    /**
     * Set in initViews and cleared in onDestroy, so it is non-null only while this screen exists.
     */
    public static MainActivity instance = null;
    /**
     * Static so the two-second double-back window in confirmExit survives recreation of the
     * activity.
     */
    private static long lastBackPressTime;
    private RunningFragment runningFragment;
    /**
     * The summary page that normally sits in the home slot; kept so switchHomeOnRunStateChange can
     * put it back after a run ends.
     */
    private BaseFragment indexFragment;
    private RelevantMsgCallback relevantMsgCallback;
    /**
     * -100 means nothing is pending; any other value is a drawer selection whose fragment is not
     * yet added and must be added once the drawer finishes closing.
     */
    private int pendingIndex = -100;
    private boolean isRunning = false;
    /**
     * Set when the run state changes and cleared only after switchHomeOnRunStateChange has applied
     * it, so the swap of the home slot happens once per change.
     */
    private boolean runStatePending = false;
    private String publicMapPath;
    private String runTitle;
    private String privateMapPath;
    private String imagePath;
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private LinearLayout drawerHeader;
    private RoundedImageView avatarView;
    private TextView nameView;
    private ImageView vipView;
    private DrawerAdapter drawerAdapter;
    private LinearLayout leftDrawerLayout;  //左侧菜单
    private BaseFragment currentFragment;
    private ServiceConnection socketServiceConnection;
    private boolean socketBound;
    private SparseArray<BaseFragment> fragments;
    private FragmentManager fragmentManager;
    private ServiceConnection bleServiceConnection;
    private BluetoothLeService bleService;
    private boolean bleBound;
    private boolean bleConnectRequested;
    /**
     * Passed to NetworkUtils.autoLogin and cleared after the first valid login, so later calls
     * (drawer open, onResume) run with false.
     */
    private boolean autoLoginPending = true;
    /**
     * Index of the page now shown; INDEX_PROFILE when the profile page is up, which has no drawer
     * item of its own.
     */
    private int currentIndex;
    /**
     * 1 when the recovered or started run has an exercise id, 0 otherwise; handed to
     * RunningFragment as the "run_type" argument.
     */
    private int runType;

    /**
     * Shows a server notice as a dialog; only the positive button sends the confirmation, so a
     * dialog dismissed another way sends nothing.
     */
    private void showNotifyDialog(final long msgId, String title,
                                  String msg) {
        LogUtil2.debug("MainActivity", "showEnterpriseUserMsg() called with: msgID = [" + msgId + "], title = [" + title + "], msg = [" + msg + "]");
        new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.i_see, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LogUtil2.debug("MainActivity", "ConfirmNotifyRequest msgID = " + msgId);
                        ConfirmNotifyRequest confirmNotifyRequest = new ConfirmNotifyRequest(msgId);
                        // The confirmation carries the notice id so the server can tell which
                        // notice was acknowledged.
                        unregisterEvent(confirmNotifyRequest);
                    }
                })
                .create()
                .show();
    }

    /**
     * Does nothing without an entry URL; otherwise asks BundleUpdater for the bundle at that URL
     * and, once it is ready, asks the application to rebuild its React Native host so the next
     * HealthActivity picks up the new bundle.
     */
    private void loadReactBundle(EnterpriseEntryInfo enterpriseEntryInfo) {
        if (enterpriseEntryInfo == null || TextUtils.isEmpty(enterpriseEntryInfo.entryUrl)) {
            return;
        }
        String bundleUrl = enterpriseEntryInfo.entryUrl;
        LogUtil2.debug("MainActivity", "BundleUpdater entryUrl = " + bundleUrl);
        BundleUpdater.checkUpdate2(this, bundleUrl, new BundleUpdater.BundleUpdateCallback() {
            @Override
            public void onBundleReady(String bundlePath) {
                Log.d("MainActivity", "onUpdated() called with: bundlePath = [" + bundlePath + "]");
                MyApplication.getInstance().reinitReactNativeHost();
            }
        });
    }

    /**
     * Binds BluetoothLeService and connects to the given address as soon as the binder arrives; if
     * initialize fails the service stays bound and stored but no connect is attempted.
     */
    private void bindBleService(final String bleAddress) {
        Intent bleIntent = new Intent(this, BluetoothLeService.class);
        bleServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder service) {
                LogUtil2.debug("MainActivity", "bind BluetoothLeService");
                // Recorded so onDestroy unbinds only a connection that was actually made.
                bleBound = true;
                bleService = ((BluetoothLeService.LocalBinder) service).getService();
                if (!bleService.initialize()) {
                    return;
                }
                LogUtil2.debug("MainActivity", "connect heartrate device");
                AnalyticsReporter.reportShortOp403((short) 2);
                bleService.connect(bleAddress);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                bleBound = false;
                bleService = null;
            }
        };
        bindService(bleIntent, bleServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Drawer positions are not fixed, since a health item may be inserted at the top, so the
     * drawer item id is first mapped to its current list position.
     */
    private void highlightDrawerItem(int index) {
        int position = drawerAdapter.getPositionById(index);
        drawerList.setItemChecked(position, true);
    }

    /**
     * Maps a page index to an analytics menu name and short code; -1 stands for the drawer header
     * (profile). Example: INDEX_MEDAL sends "medal" and 11. Any index not listed, such as
     * INDEX_PROFILE, falls through with an empty name and code 1.
     */
    private void reportDrawerItem(int index) {
        LogUtil2.debug("MainActivity", "analyticsDrawerItem index = " + index);
        String analyticsEvent = "";
        short shortCode = 1;
        if (index == -1) {
            analyticsEvent = "userInfo";
            shortCode = 2;
        } else if (index == INDEX_HOME) {
            analyticsEvent = "home";
            shortCode = 3;
        } else if (index == INDEX_RUN_HISTORY) {
            analyticsEvent = "runHistory";
            shortCode = 4;
        } else if (index == INDEX_FRIENDS) {
            analyticsEvent = "runCycle";
            shortCode = 5;
        } else if (index == INDEX_ACTIVITY) {
            analyticsEvent = "activity";
            shortCode = 6;
        } else if (index == INDEX_CONTACT) {
            analyticsEvent = "contact";
            shortCode = 7;
        } else if (index == INDEX_SETTING) {
            analyticsEvent = "setting";
            shortCode = 8;
        } else if (index == INDEX_MEDAL) {
            analyticsEvent = "medal";
            shortCode = 11;
        } else if (index == INDEX_TRAINING) {
            analyticsEvent = "training";
            shortCode = 10;
        } else if (index == INDEX_HEALTH) {
            analyticsEvent = "health";
            shortCode = 12;
        }
        AnalyticsReporter.reportMenu(this, analyticsEvent);
        AnalyticsReporter.reportShortOp301(shortCode);
    }

    /**
     * Hides the current page and shows the one stored under index; the target must already be
     * added to the fragment manager, which is why callers add it first when its tag is not found.
     */
    private void switchFragment(int index) {
        LogUtil2.debug("MainActivity", "switchFragment() called with: index = [" + index + "] current index = " + currentIndex);
        // Reselecting the shown page is a no-op, so its new-flag is not cleared either.
        if (index == currentIndex) {
            return;
        }
        DownloadTask downloadTask = drawerAdapter.getItemById(index);
        // Opening an item clears its new-flag in the drawer and also the stored marker behind it,
        // so the flag is not rebuilt as set by buildDrawerItems next time.
        if (downloadTask.isFinished()) {
            downloadTask.setFinished(false);
            drawerAdapter.notifyDataSetChanged();
            if (index == INDEX_ACTIVITY) {
                MyApplication.getLoginInfo().setHasNewEvent(false);
            } else if (index == INDEX_TRAINING) {
                PreferenceUtil.putBoolean("KEY_IS_FIRST_CLICK_TRINING_ITEM", false);
                PreferenceUtil.putInt(PreferenceUtil.trainingMsgCountKey, 0);
            } else if (index == INDEX_SETTING) {
                PreferenceUtil.putBoolean("IS_FIRST_TIME_SET_BODY_INFO", false);
            }
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        fragmentTransaction.hide(currentFragment);
        BaseFragment fragment = fragments.get(index);
        fragmentTransaction.show(fragment);
        // Allows state loss because this is also reached from bus events that may arrive after the
        // state has been saved.
        fragmentTransaction.commitAllowingStateLoss();
        currentFragment = fragment;
        currentIndex = index;
        highlightDrawerItem(currentIndex);
    }

    /**
     * Runs only when a login is saved; a valid result clears autoLoginPending and uploads runs
     * recorded locally, and an invalid one posts KickedOutNotifyMessage, handled below, unless the
     * result code is -2.
     */
    private void autoLogin() {
        if (NetworkUtils.hasSavedLogin()) {
            NetworkUtils.autoLogin(this, new DefaultLoginStateListener("MainActivity") {
                @Override
                public void onValid() {
                    super.onValid();
                    autoLoginPending = false;
                    LocalActivityData.uploadUnuploadedActivities(getApplicationContext());
                }

                @Override
                public void onInvalid(int resultCode, String errorMessage) {
                    super.onInvalid(resultCode, errorMessage);
                    LogUtil2.debug("MainActivity", "auto login fail code : " + resultCode);
                    if (resultCode != -2) {
                        EventBus.getDefault().post(new KickedOutNotifyMessage());
                    }
                }
            }, autoLoginPending);
        }
    }

    /**
     * Applies a run start or stop to the home slot, then clears runStatePending. On start, the
     * running page replaces whatever is in the home slot, is added if needed, shown, and the home
     * drawer item is retitled. On stop, the slot goes back to the summary page at once, but the
     * transaction, the drawer title reset and dropping runningFragment happen only when the
     * running page is visible.
     */
    private void switchHomeOnRunStateChange() {
        LogUtil2.debug("MainActivity", "switchHomeWhileRunStateChanged");
        if (runStatePending) {
            if (isRunning) {
                if (runningFragment == null) {
                    runningFragment = RunningFragment.newInstance();
                }
                // Merges into existing arguments so the "INTENT_RECOVER" flag set in initData is
                // kept when the run type is updated.
                Bundle bundle = runningFragment.getArguments();
                if (bundle == null) {
                    bundle = new Bundle();
                }
                bundle.putInt("run_type", runType);
                runningFragment.setArguments(bundle);

                // If the running page is already current, only its arguments change; no
                // transaction is made.
                if (currentFragment != runningFragment) {
                    fragments.put(INDEX_HOME, runningFragment);
                    highlightDrawerItem(INDEX_HOME);
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                    if (!runningFragment.isAdded()) {
                        fragmentTransaction.add(R.id.content_frame, runningFragment, "" + INDEX_HOME);
                    }
                    fragmentTransaction.hide(currentFragment).show(runningFragment).commitAllowingStateLoss();
                    currentFragment = runningFragment;
                    currentIndex = INDEX_HOME;
                    DownloadTask home = drawerAdapter.getItemById(INDEX_HOME);
                    home.setTitle(getString(R.string.drawer_list_item_running));
                    home.setTotal(R.drawable.img_list_item_running_selector);
                    drawerAdapter.notifyDataSetChanged();
                }
            } else {
                BaseFragment fragment = fragments.get(INDEX_HOME);
                if (fragment == runningFragment) {
                    fragments.put(INDEX_HOME, indexFragment);
                    if (fragment.isVisible()) {
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                        if (!indexFragment.isAdded()) {
                            fragmentTransaction.add(R.id.content_frame, indexFragment, "" + INDEX_HOME);
                        }
                        // The running page is removed rather than hidden, so a later run starts
                        // from a new RunningFragment.
                        fragmentTransaction.remove(fragment).show(indexFragment).commitAllowingStateLoss();
                        currentFragment = indexFragment;
                        DownloadTask home = drawerAdapter.getItemById(INDEX_HOME);
                        home.setTitle(getString(R.string.drawer_list_item_index));
                        home.setTotal(R.drawable.img_list_item_running_selector);
                        drawerAdapter.notifyDataSetChanged();
                        runningFragment = null;
                    }
                }
            }
            runStatePending = false;
        }
    }

    /**
     * The profile page is shown without going through switchFragment, so no drawer item is
     * highlighted or flagged; callers must have added the fragment under the tag "profile" first.
     */
    private void showProfileFragment() {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        fragmentTransaction.hide(currentFragment);
        fragmentTransaction.show(fragments.get(INDEX_PROFILE));
        fragmentTransaction.commit();
        currentFragment = fragments.get(INDEX_PROFILE);
        currentIndex = INDEX_PROFILE;
    }

    /**
     * Builds the drawer list in a fixed order, with the health item first when present. It appears
     * when bundle updates are enabled, or when the login has an enterprise entry URL (named by
     * typeName, or the default title if that is empty). The activity item exists only when the
     * settings carry an activity list URL. Each item's new-flag is read from the cache or
     * preference behind it.
     */
    private void buildDrawerItems() {
        List<SerializableBase> drawerItems = new ArrayList<SerializableBase>();
        DownloadTask downloadTask;
        EnterpriseEntryInfo entryInfo;
        if (BundleUpdater.isUpdateEnabled()) {
            downloadTask = new DownloadTask(INDEX_HEALTH, getString(R.string.drawer_list_item_health_centre), R.drawable.img_list_item_health_selector, "");
            drawerItems.add(downloadTask);
        } else {
            entryInfo = MyApplication.getLoginInfo().getEnterpriseBean();
            if (entryInfo != null && !TextUtils.isEmpty(entryInfo.entryUrl)) {
                downloadTask = new DownloadTask(INDEX_HEALTH,
                        TextUtils.isEmpty(entryInfo.typeName) ? getString(R.string.drawer_list_item_health_centre) : entryInfo.typeName,
                        R.drawable.img_list_item_health_selector, entryInfo.logoUrl);
                drawerItems.add(downloadTask);
            }
        }

        // The home item is titled for running when a run is active or needs recovery, matching the
        // running page that initData put in the home slot.
        DownloadTask home = RecoverActivityStore.isRunningOrNeedRecover2() ?
                new DownloadTask(INDEX_HOME, getString(R.string.drawer_list_item_running), R.drawable.img_list_item_running_selector)
                : new DownloadTask(INDEX_HOME, getString(R.string.drawer_list_item_index), R.drawable.img_list_item_running_selector);
        drawerItems.add(home);
        drawerItems.add(new DownloadTask(INDEX_RUN_HISTORY, getString(R.string.drawer_list_item_run_history), R.drawable.img_list_item_run_history_selector));
        DownloadTask friends = new DownloadTask(INDEX_FRIENDS, getString(R.string.drawer_list_item_friends), R.drawable.img_list_item_friends_selector);
        // The friends item is flagged when any timeline update is cached and carries the unread
        // count for the badge.
        friends.setFinished(MomentCache.getTimelineCount() > 0);
        friends.setPercent(MomentCache.getUnreadCount());
        drawerItems.add(friends);

        DownloadTask training = new DownloadTask(INDEX_TRAINING, getString(R.string.drawer_list_item_training_plan), R.drawable.img_list_item_training_plan_selector);
        training.setFinished(MyApplication.hasNewTrainingMsg());
        drawerItems.add(training);
        if (MyApplication.getSettings() != null && !TextUtils.isEmpty(MyApplication.getSettings().getActivityListURL())) {
            DownloadTask activity = new DownloadTask(INDEX_ACTIVITY, getString(R.string.drawer_list_item_activity), R.drawable.img_list_item_activity_selector);
            activity.setFinished(MyApplication.getLoginInfo().isHasNewEvent());
            drawerItems.add(activity);
        }

        DownloadTask medal = new DownloadTask(INDEX_MEDAL, getString(R.string.drawer_list_item_medal_home), R.drawable.img_list_item_feedback_selector);
        drawerItems.add(medal);

        DownloadTask addressBook = new DownloadTask(INDEX_CONTACT, getString(R.string.drawer_list_item_contact), R.drawable.img_list_item_contact_selector);
        addressBook.setFinished(MyApplication.hasPendingSync());
        drawerItems.add(addressBook);
        DownloadTask setting = new DownloadTask(INDEX_SETTING, getString(R.string.drawer_list_item_setting), R.drawable.img_list_item_me_selector);
        setting.setFinished(MyApplication.needsBodyInfo());
        drawerItems.add(setting);

        drawerAdapter = new DrawerAdapter(this, drawerItems);
        drawerList.setAdapter(drawerAdapter);
        // The list is rebuilt here, so the highlight for the page chosen in initData is set again.
        highlightDrawerItem(currentIndex);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The drawer is closed first; its closed callback is what adds and shows a
                // fragment parked in pendingIndex below.
                drawerLayout.closeDrawer(Gravity.LEFT);
                if (LogUtil2.isDebugEnabled()) {
                    LogUtil2.debug("MainActivity", "[position] = " + position);
                    LogUtil2.debug("MainActivity", "[checked position] = " + currentIndex);
                }


                int id2 = drawerAdapter.getItemAt(position).getId();
                // The health item opens HealthActivity instead of a fragment, unless updates are
                // disabled and no JS bundle exists yet, in which case only a toast is shown; the
                // highlight is then put back on the page still shown.
                if (id2 == MainActivity.INDEX_HEALTH) {
                    if (BundleUpdater.isUpdateEnabled()) {
                        Intent intent = new Intent(MainActivity.this, HealthActivity.class);
                        startActivity(intent);
                    } else if (BundleUpdater.hasJSBundle(MainActivity.this)) {
                        Intent intent = new Intent(MainActivity.this, HealthActivity.class);
                        startActivity(intent);
                    } else {
                        showToastMessage("正在读取健康中心数据");
                    }
                    highlightDrawerItem(currentIndex);
                    return;
                }
                // A tag that is found means the fragment was already added and can be switched to
                // now; otherwise the switch waits for onDrawerClosed.
                if (fragmentManager.findFragmentByTag("" + id2) != null) {
                    switchFragment(id2);
                    reportDrawerItem(id2);
                } else {
                    pendingIndex = id2;
                }
            }
        });
    }

    /**
     * Adds the health item at the top once an enterprise entry exists, for example after
     * enterprise authentication. It does nothing when there is no entry URL, when the list is
     * empty, or when the first item is already the health item, so repeated calls do not add a
     * second one.
     */
    private void updateHealthCentreItem() {
        EnterpriseEntryInfo entryInfo = MyApplication.getLoginInfo().getEnterpriseBean();
        if (entryInfo == null || TextUtils.isEmpty(entryInfo.entryUrl)) {
            return;
        }
        List<SerializableBase> drawerItems = drawerAdapter.getItems();
        //判断索引是否已存在
        if (!drawerItems.isEmpty() && ((DownloadTask) drawerItems.get(0)).getId() != INDEX_HEALTH) {

            DownloadTask downloadTask = new DownloadTask(INDEX_HEALTH, TextUtils.isEmpty(entryInfo.typeName) ? getString(R.string.drawer_list_item_health_centre) : entryInfo.typeName, R.drawable.img_list_item_setting_selector, entryInfo.logoUrl);
            drawerItems.add(0, downloadTask);

            // The home item is retitled and the highlight restored, since inserting at position 0
            // shifts every other item down by one.
            DownloadTask home = drawerAdapter.getItemById(INDEX_HOME);
            home.setTitle("运动");
            drawerAdapter.notifyDataSetChanged();
            highlightDrawerItem(currentIndex);
        }
    }

    /**
     * Exits only on a second back press within 2000 ms. Example: a press at 10000 stores that
     * time; one at 11500 exits because 12000 > 11500, while one at 12500 shows the toast again and
     * restarts the window.
     */
    private void confirmExit() {
        if (MainActivity.lastBackPressTime + 2000 > System.currentTimeMillis()) {
            super.onBackPressed();
        } else {
            Toast.makeText(this, "再按一次关闭应用", Toast.LENGTH_SHORT).show();
            MainActivity.lastBackPressTime = System.currentTimeMillis();
        }
    }

    /**
     * Asks the server for timeline interactions newer than the cached update time; the callback
     * instance is created once and reused so its lastRelevantMsg carries over between requests for
     * merging.
     */
    private void requestRelevantMessages() {
        if (LogUtil2.isDebugEnabled()) {
            LogUtil2.debug("MainActivity", "getRelevantMsg");
        }
        TimeLineRelevantRequest request = new TimeLineRelevantRequest(MomentCache.getTimelineUpdateTime());
        if (relevantMsgCallback == null) {
            relevantMsgCallback = new RelevantMsgCallback("MainActivity");
        }
        request.setListener(relevantMsgCallback);
        // The request is passed to unregisterEvent, the same way the other requests here are sent.
        unregisterEvent(request);
    }

    /**
     * Overlays a full-screen dialog that copies the health drawer item as a bitmap at its screen
     * position, with an arrow below it and a button. The drawer must be open and laid out, which
     * is why onEvent(Outcome) delays this call.
     */
    private void showEnterpriseGuide() {
        int position = drawerAdapter.getPositionById(INDEX_HEALTH);
        // getChildAt counts list header views, so the header count is added to the adapter
        // position to reach the item's view.
        View healthCentreItem = drawerList.getChildAt(position + drawerList.getHeaderViewsCount());
        Point point = ViewUtil.getViewLocation(healthCentreItem);
        final float density = getResources().getDisplayMetrics().density;

        final Dialog dialog = new Dialog(this, R.style.FullTransparentDialog);
        FrameLayout rootView = new FrameLayout(this);
        rootView.setBackgroundResource(R.color.Cb_53);

        int width = healthCentreItem.getWidth();
        int height = healthCentreItem.getHeight();
        Bitmap bitmap = BitmapUtil.createBitmapFromView(healthCentreItem, width, height);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        layoutParams.leftMargin = 0;
        layoutParams.topMargin = point.y;
        View drawerItemClone = new View(this);
        drawerItemClone.setBackground(new BitmapDrawable(bitmap));
        rootView.addView(drawerItemClone, layoutParams);

        // Sizes are in dp and scaled by density. Example at density 2 with a 600 px item: the
        // arrow is 360 px wide, so its left margin is (600 - 360) / 2 = 120, and it sits 12 px
        // below the item.
        int arrowWidth = (int) (180 * density);
        layoutParams = new FrameLayout.LayoutParams(arrowWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = (width - arrowWidth) / 2;
        layoutParams.topMargin = point.y + height + (int) (6 * density);
        ImageView arrowImageView = new ImageView(this);
        arrowImageView.setImageResource(R.drawable.img_enterprise_guide_arrow);
        arrowImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        rootView.addView(arrowImageView, layoutParams);

        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The button is 120 x 30 dp, centered across the item's width and placed 280 dp from the
        // top. Example at density 2 with a 600 px item: 240 px wide, left margin 180, top 560 px.
        layoutParams.width = (int) (120 * density);
        layoutParams.height = (int) (30 * density);
        layoutParams.leftMargin = (width - layoutParams.width) / 2;
        layoutParams.topMargin = (int) (280 * density);
        Button gotItButton = new Button(this);
        gotItButton.setBackgroundResource(R.drawable.img_enterprise_guide_btn);
        gotItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                drawerLayout.closeDrawer(Gravity.START);

                // Opens the health screen only if a JS bundle is already on the device; otherwise
                // only a toast is shown and nothing is retried.
                if (BundleUpdater.hasJSBundle(MainActivity.this)) {
                    Intent intent = new Intent(MainActivity.this, HealthActivity.class);
                    startActivity(intent);
                } else {
                    showToastMessage("正在读取健康中心数据");
                }
            }
        });
        rootView.addView(gotItButton, layoutParams);

        dialog.setContentView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.show();
    }

    /**
     * Sends an UpdateDeviceTokenRequest carrying the push client id through registerEvent.
     */
    private void showStartupNotice() {
        registerEvent(new UpdateDeviceTokenRequest(DeviceInfoUtil.getClientId()));
    }

    /**
     * The service is started as well as bound, so unbinding in onDestroy does not by itself end
     * it.
     */
    private void startSocketService() {
        socketServiceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                LogUtil2.debug("MainActivity", "onServiceConnected");
                socketBound = true;
            }

            public void onServiceDisconnected(ComponentName className) {
                LogUtil2.debug("MainActivity", "onServiceDisconnected");
                socketBound = false;
            }
        };
        Intent intent = new Intent(this, SocketStatusService.class);
        startService(intent);
        bindService(intent, socketServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Looks for the last paired heart-rate device only when BLE is supported, Bluetooth is on and
     * an address is saved. The scan is stopped after 10 seconds in any case, or earlier by the
     * callback when the device is seen.
     */
    private void autoConnectHeartRateDevice() {
        if (BluetoothUtil.isBleSupported(this)) {
            if (BluetoothUtil.isBluetoothEnabled(this)) {
                String bleAddress = PreferenceUtil.getString("KEY_BLE_DEVICE_ADDRESS");
                if (!TextUtils.isEmpty(bleAddress)) {
                    LogUtil2.debug("MainActivity", "autoConnectBleHeartRateDevice");
                    final LastDeviceScanCallback lastDeviceScanCallback = new LastDeviceScanCallback(this);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BluetoothUtil.stopLeScan2(MainActivity.this, lastDeviceScanCallback);
                        }
                    }, 10000L);
                    BluetoothUtil.startLeScan2(this, lastDeviceScanCallback);
                }
            }
        }
    }

    /**
     * Only enterprise users ask for a pending notice; a response with error code 0 is shown as a
     * dialog, and a timeout is ignored.
     */
    private void requestEnterpriseUserMsg() {
        if (MyApplication.getUserProfile().enterpriseUserBean != null) {
            LogUtil2.debug("MainActivity", "getEnterpriseUserMsg 企业用户");
            GetNotifyMessagedRequest request = new GetNotifyMessagedRequest();
            request.setListener(new TimeoutListener<GetNotifyMessagedResponse>("MainActivity") {
                @Override
                public void onTimeout() {
                }

                @Override
                public void onResponse(GetNotifyMessagedResponse response) {
                    LogUtil2.debug("MainActivity", "getEnterpriseUserMsg GetNotifyMessagedResponse: " + response.toJson());
                    if (response.getErrCode() == 0) {
                        showNotifyDialog(response.getMsgId(), response.getTitle(), response.getMsg());
                    }
                }
            });
            unregisterEvent(request);
        } else {
            LogUtil2.debug("MainActivity", "getEnterpriseUserMsg 非企业用户");
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        LogUtil2.error("MainActivity", "MainActivity Createed!!!!!");
        //初始化个推SDK
        PushManager.getInstance().initialize(getApplicationContext());

        // 获取开机启动广告
        SplashAdsBiz.getInstance().requestAdsUpdate();

        instance = this;
        fragmentManager = getSupportFragmentManager();
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerHeader = (LinearLayout) findViewById(R.id.drawer_header);
        drawerList = (ListView) findViewById(R.id.left_drawer);
        avatarView = (RoundedImageView) findViewById(R.id.iv_avatar);
        nameView = (TextView) findViewById(R.id.tv_name);
        vipView = (ImageView) findViewById(R.id.iv_vip);
        leftDrawerLayout = (LinearLayout) findViewById(R.id.ll_left_drawer);
        //设置左侧菜单宽度
        ViewGroup.LayoutParams lp = leftDrawerLayout.getLayoutParams();
        int screeWidtdDp = DisplayUtils.getScreenSizeDp(this).x;
        // The drawer is at most 320 dp wide and leaves 56 dp of screen uncovered. Example: a 360
        // dp screen gives min(320, 304) = 304 dp; a 411 dp screen gives 320 dp.
        lp.width = DisplayUtils.dpToPx(MainActivity.this, Math.min(320, screeWidtdDp - 56));
        leftDrawerLayout.setLayoutParams(lp);
        drawerHeader.setOnClickListener(this);

        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                // Each drawer opening retries auto-login and reports analytics, with an extra
                // report when an activity id other than -1 or 0 is stored.
                autoLogin();
                long activityId = MyApplication.getActivityId();
                if (activityId != -1L && activityId != 0) {
                    LogUtil2.debug("MainActivity", "activityId = " + activityId);
                    AnalyticsReporter.reportOp211();
                }
                AnalyticsReporter.reportShortOp301((short) 1);
            }

            // Completes a selection parked in pendingIndex: the fragment is added under its tag
            // and then shown. The profile page is added under "profile" and shown by
            // showProfileFragment; any other index goes through switchFragment and is reported.
            // The sentinel is then reset so later closes do nothing.
            public void onDrawerClosed(View view) {
                LogUtil2.debug("MainActivity", "onDrawerClosed");
                if (pendingIndex != -100) {
                    if (pendingIndex == INDEX_PROFILE) {
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                        fragmentTransaction.add(R.id.content_frame, fragments.get(INDEX_PROFILE), "profile");
                        fragmentTransaction.commit();
                        // This second transaction is queued after the add above, so the profile
                        // fragment is already added when it is shown.
                        showProfileFragment();
                    } else {
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                        fragmentTransaction.add(R.id.content_frame, fragments.get(pendingIndex), "" + pendingIndex);
                        fragmentTransaction.commit();
                        switchFragment(pendingIndex);
                        reportDrawerItem(pendingIndex);
                    }
                    pendingIndex = -100;
                }
            }

            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                LogUtil2.debug("MainActivity", "onDrawerStateChanged");
            }
        });
    }

    /**
     * Called from other pages to set or clear the friends item's new-flag and redraw the drawer.
     */
    public void setFriendsNewFlag(boolean flag) {
        drawerAdapter.getItemById(INDEX_FRIENDS).setFinished(flag);
        drawerAdapter.notifyDataSetChanged();
    }

    @Override
    protected void initTitleBar() {
        // DO NOTHING
    }

    /**
     * Sets the unread badge number shown on the friends item.
     */
    public void setFriendsCount(int count) {
        drawerAdapter.getItemById(INDEX_FRIENDS).setPercent(count);
        drawerAdapter.notifyDataSetChanged();
    }

    public void setContactNewFlag(boolean flag) {
        drawerAdapter.getItemById(INDEX_CONTACT).setFinished(flag);
        drawerAdapter.notifyDataSetChanged();
    }

    @Override
    protected void initData() {
        LogUtil2.debug("MainActivity", "fillView");
        EnterpriseEntryInfo entryInfo = MyApplication.getLoginInfo().getEnterpriseBean();
        loadReactBundle(entryInfo);

        // The home slot starts with the summary page and may be replaced by the running page below
        // or later by run events.
        fragments = new SparseArray<BaseFragment>(10);
        indexFragment = SummaryFragment.newInstance();
        fragments.put(INDEX_HOME, indexFragment);
        fragments.put(INDEX_RUN_HISTORY, RecordListFragment.newInstance(MyApplication.getSyncedAtUnused()));
        fragments.put(INDEX_FRIENDS, MomentsFragment.newInstance());
        fragments.put(INDEX_TRAINING, TrainingClassListFragment.newInstance());
        fragments.put(INDEX_ACTIVITY, ActivityWebFragment.newInstance());
        fragments.put(INDEX_MEDAL, MedalHomeFragment.newInstance(0L));
        fragments.put(INDEX_CONTACT, ContactFragment.newInstance());
        fragments.put(INDEX_SETTING, SettingFragment.newInstance());
        fragments.put(INDEX_PROFILE, MyProfileFragment.newInstance());
        currentIndex = INDEX_HOME;

        Intent intent = getIntent();
        if (intent != null) {
            // Recovery is taken either from the intent extra or from the stored run state, but
            // isRunning and runStatePending follow only the extra, so a run found only in the
            // store shows the running page while isRunning stays false.
            if (intent.hasExtra("INTENT_RECOVER") || RecoverActivityStore.isRunningOrNeedRecover2()) {
                LogUtil2.debug("MainActivity", "恢复跑步");
                PreferenceUtil.putBoolean("KEY_KILLED_BY_SYSTEM", true);
                if (runningFragment == null) {
                    runningFragment = RunningFragment.newInstance();
                }
                //通过Fragment.Argument将是否需要恢复传入runningFragment
                Bundle bundle = runningFragment.getArguments();
                if (bundle == null) {
                    bundle = new Bundle();
                }
                boolean needRecover = intent.getBooleanExtra("INTENT_RECOVER", false);
                bundle.putBoolean("INTENT_RECOVER", needRecover);
                // Example: a stored exercise id of 42 gives run type 1; an id of -1 gives 0.
                runType = RecoverActivityStore.getExerciseId() != -1L ? 1 : 0;
                bundle.putInt("run_type", runType);
                runningFragment.setArguments(bundle);
                isRunning = needRecover;
                runStatePending = needRecover;
                fragments.put(INDEX_HOME, runningFragment);
                currentIndex = INDEX_HOME;
            } else if (intent.hasExtra("INTENT_PUSH_TYPE")) {
                // Push types 5 and 1 open the contacts page and 9 the activity page; any other
                // type keeps the home page.
                int type = intent.getIntExtra("INTENT_PUSH_TYPE", 0);
                if (type == 5 || type == 1) {
                    LogUtil2.debug("MainActivity", "通讯录");
                    currentIndex = INDEX_CONTACT;
                } else if (type == 9) {
                    LogUtil2.debug("MainActivity", "活动列表");
                    currentIndex = INDEX_ACTIVITY;
                }
            } else if (entryInfo != null && !TextUtils.isEmpty(entryInfo.entryUrl)) {
                // When a bundle exists the health screen opens at once; otherwise it opens only
                // after the download callback fires.
                if (BundleUpdater.hasJSBundle(this)) {
                    Intent i = new Intent(this, HealthActivity.class);
                    startActivity(i);
                } else {
                    BundleUpdater.checkUpdate2(this, entryInfo.entryUrl, new BundleUpdater.BundleUpdateCallback() {
                        @Override
                        public void onBundleReady(String bundlePath) {
                            Log.d("MainActivity", "onUpdated() called with: bundlePath = [" + bundlePath + "]");
                            MyApplication.getInstance().reinitReactNativeHost();
                            Intent i = new Intent(MainActivity.this, HealthActivity.class);
                            startActivity(i);
                        }
                    });
                }
            }
        }

        currentFragment = fragments.get(currentIndex);
        // Only the chosen start page is added here, with its index as tag; this is what lets
        // drawer clicks find it by tag later.
        fragmentManager.beginTransaction().add(R.id.content_frame, fragments.get(currentIndex), "" + currentIndex).commit();
        UserBaseInfoBean baseInfo = MyApplication.getUserProfile();
        nameView.setText(baseInfo.nickname);
        vipView.setImageLevel(baseInfo.identityRank == 1 ? 1 : 0);
        MyApplication.displayAvatar(baseInfo.iconUrl, avatarView);
        buildDrawerItems();
        startSocketService();
        // Update checks and uploads are skipped while a run is being recovered.
        if (!isRunning && NetworkUtils.hasSavedLogin()) {
            PreferenceUtil.removeKey(PreferenceUtil.KEY_TEMP_FLAG);
            UpdateUtil.checkUpdate(this);
            LocalActivityData.uploadUnuploadedActivities(getApplicationContext());
        }
        showStartupNotice();
        //向服务器申请好友动态消息
        if (MomentCache.getTimelineUpdateTime() < MomentCache.getTimelineCheckTime()) {
            requestRelevantMessages();
        }
        autoConnectHeartRateDevice();
        // The app version key is written only if absent, so an existing value is never overwritten
        // here.
        if (!PreferenceUtil.hasKey("KEY_APP_VERSION")) {
            PreferenceUtil.putInt("KEY_APP_VERSION", 75);
        }
        // Registration comes after setup, so bus events posted before this point are not delivered
        // to this screen.
        EventBus.getDefault().register(this);
        if (GearUtil.init(this)) {
            startService(new Intent(this, ProviderService.class));
        }
        // A local medal timestamp of 0 means no medal data has been loaded, so a full fetch starts
        // from 0.
        if (MyApplication.getLocalTimestamp() == 0) {
            LogUtil2.debug("MainActivity", "init medal data");
            MedalBiz.fetchNewMedals(0L);
        }
        //获取全天步数信息
        StepUtil.switchUser(this, MyApplication.getSyncedAtUnused());
        StepUtil.syncStepsOfDays();
        BannerBiz.requestBanners();
    }

    /**
     * Sets or clears the training item's new-flag and redraws the drawer.
     */
    public void setTrainingNewFlag(boolean flag) {
        drawerAdapter.getItemById(INDEX_TRAINING).setFinished(flag);
        drawerAdapter.notifyDataSetChanged();
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    public BaseFragment getCurrentFragment() {
        return currentFragment;
    }

    /**
     * Checks in order: an open drawer is closed; on the contacts page an open search is closed
     * first; otherwise, when hasBlockingFragment reports false, a run in progress blocks exit. If
     * the running page is visible and reports it is not on its running view, it returns to that
     * view instead of showing the toast.
     */
    @Override
    public void onBackPressed() {
        LogUtil2.debug("MainActivity", "onBackPressed");
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else if (currentFragment instanceof ContactFragment) {
            if (!((ContactFragment) currentFragment).closeSearch()) {
                if (isRunning) {
                    showToastMessage("还有未结束的跑步");
                } else {
                    confirmExit();
                }
            }
        } else if (!hasBlockingFragment()) {
            if (isRunning) {
                if (runningFragment == null || !runningFragment.isVisible() || !runningFragment.isNotOnRunningPage()) {
                    showToastMessage("还有未结束的跑步");
                } else {
                    runningFragment.showRunningPage();
                }
            } else {
                confirmExit();
            }
        }
    }

    /**
     * The drawer header opens the profile page: at once if already added, otherwise after the
     * drawer closes via pendingIndex. The drawer is closed either way, and nothing else happens
     * when profile is already shown.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.drawer_header:
                if (currentIndex != MainActivity.INDEX_PROFILE) {
                    reportDrawerItem(-1);
                    LogUtil2.error("MainActivity", "selection---->" + drawerList.getSelectedItemPosition());
                    highlightDrawerItem(INDEX_PROFILE);
                    if (fragmentManager.findFragmentByTag("profile") != null) {
                        showProfileFragment();
                    } else {
                        pendingIndex = INDEX_PROFILE;
                    }
                }
                drawerLayout.closeDrawer(Gravity.START);
                break;
        }
    }

    /**
     * Passes null rather than the saved state to the base class, then reports the app-open
     * analytics code.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        AnalyticsReporter.reportShortOp101((short) 1);
    }

    /**
     * Unbinds only the connections that reached onServiceConnected, stops the heart-rate and gear
     * services, leaves the bus, clears the static instance and broadcasts a stop action.
     */
    @Override
    protected void onDestroy() {
        LogUtil2.error("MainActivity", "onDestroy");
        super.onDestroy();
        DialogUtil.dismissProgress();
        if (socketBound) {
            unbindService(socketServiceConnection);
        }
        if (bleBound) {
            unbindService(bleServiceConnection);
        }
        MyApplication.getInstance().setLoggedIn(false);
        stopService(new Intent(this, BluetoothLeService.class));
        stopService(new Intent(this, ProviderService.class));
        EventBus.getDefault().unregister(this);
        instance = null;
        Intent intent = new Intent("cn.runagin.run.action.STOP_SERVICE");
        sendBroadcast(intent);
    }

    /**
     * When the event's enabled flag is set, auto-login is retried using this overload, without the
     * autoLoginPending flag and without the upload or kick-out handling of autoLogin.
     */
    public void onEvent(FlagHolder event) {
        LogUtil2.debug("MainActivity", "onEvent NetworkConnectEvent");
        if (event.enabled) {
            NetworkUtils.autoLogin(MainActivity.this, new DefaultLoginStateListener("MainActivity") {
                @Override
                public void onValid() {
                    super.onValid();
                }

                @Override
                public void onInvalid(int resultCode, String errorMessage) {
                    super.onInvalid(resultCode, errorMessage);
                }
            });
        }
    }

    /**
     * Opens the drawer and adds the health item; on success the item is highlighted and, after 250
     * ms so the drawer has time to open and lay out, the guide is shown and the highlight returns
     * to the current page.
     */
    public void onEvent(Outcome event) {
        LogUtil2.debug("MainActivity", "onEvent EnterpriseAuthedEvent");
        drawerLayout.openDrawer(Gravity.START);
        updateHealthCentreItem();
        if (event.success) {
            highlightDrawerItem(INDEX_HEALTH);
            drawerLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showEnterpriseGuide();
                    highlightDrawerItem(currentIndex);
                }
            }, 250);
        }
    }

    /**
     * Marks the app as logged out without changing the page.
     */
    public void onEvent(Placeholder event) {
        LogUtil2.debug("MainActivity", "onEvent NotLoginEvent");
        MyApplication.getInstance().setLoggedIn(false);
    }

    /**
     * Switches pages on request from elsewhere, without the drawer. Unlike a drawer click, a page
     * not yet added is added and shown at once instead of waiting for a drawer close, and
     * pendingIndex is reset afterwards.
     */
    public void onEvent(IntBox event) {
        LogUtil2.debug("MainActivity", "onEvent SwitchDrawerItemEvent");
        LogUtil2.debug("MainActivity", "[position] = " + ((IntBox) event).value);
        if (event.value == MainActivity.INDEX_PROFILE) {
            highlightDrawerItem(INDEX_PROFILE);
            if (fragmentManager.findFragmentByTag("profile") != null) {
                showProfileFragment();
            } else {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                fragmentTransaction.add(R.id.content_frame, fragments.get(MainActivity.INDEX_PROFILE), "profile");
                fragmentTransaction.commit();
                showProfileFragment();
                pendingIndex = -100;
            }
        } else if (event.value != currentIndex) {
            highlightDrawerItem(event.value);
            // Already added under its tag, so only a show is needed.
            if (fragmentManager.findFragmentByTag("" + event.value) != null) {
                switchFragment(event.value);
            } else {
                pendingIndex = event.value;
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                fragmentTransaction.add(R.id.content_frame, fragments.get(pendingIndex), "" + pendingIndex);
                fragmentTransaction.commitAllowingStateLoss();
                switchFragment(pendingIndex);
                reportDrawerItem(pendingIndex);
                pendingIndex = -100;
            }
        }
    }

    /**
     * Starts a fetch of newly obtained medals; the result comes back as MedalItemListHolder below.
     */
    public void onEvent(MedalPlaceholder event) {
        LogUtil2.debug("MainActivity", "onEvent() called with: ");
        MedalBiz.fetchNewObtainedMedals();
    }

    /**
     * Records the run state carried by the event and applies it to the home slot at once; runType
     * is taken from the event's imageCount.
     */
    public void onEvent(RunStopEvent event) {
        LogUtil2.debug("MainActivity", "onEvent RunEvent.running = " + event.finished);
        runStatePending = true;
        isRunning = event.finished;
        runTitle = event.title;
        publicMapPath = event.publicMapPath;
        privateMapPath = event.privateMapPath;
        imagePath = event.imagePath;
        runType = event.imageCount;

        switchHomeOnRunStateChange();
    }

    /**
     * Unregisters first so no further bus events, such as another kick-out, reach this screen
     * while the dialog is up. The dialog cannot be cancelled; confirming stops the push service,
     * clears all user data, opens the logout screen with the user's avatar, name and platform, and
     * finishes.
     */
    public void onEvent(KickedOutNotifyMessage service) {
        EventBus.getDefault().unregister(this);
        Dialog dialog = new android.support.v7.app.AlertDialog.Builder(MainActivity.this).
                setMessage("此帐号已在另一台设备登录,请确认是否是本人操作").
                setPositiveButton(R.string.i_see, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(MainActivity.this, LogoutSuccessActivity.class);
                        intent.putExtra("avatar", MyApplication.getUserProfile().iconUrl);
                        intent.putExtra("name", MyApplication.getUserProfile().nickname);
                        intent.putExtra("paltform", (int) MyApplication.getUserProfile().from);
                        //停止个推服务
                        PushManager.getInstance().stopService(MainActivity.this);
                        MyApplication.clearAllUserData();
                        startActivity(intent);
                        finish();
                    }
                }).
                setCancelable(false).
                create();
        dialog.show();
    }

    /**
     * A new timeline post sets the cached count to 1 and raises both the current page's dot and
     * the friends item's flag.
     */
    public void onEvent(TimeLineNewAbstractMessage message) {
        LogUtil2.debug("MainActivity", "TimeLineNewAbstractMessage event");
        MomentCache.setTimelineCount(1);
        currentFragment.refreshNewMsgDot();
        setFriendsNewFlag(true);
    }

    /**
     * A push about new interactions triggers the same fetch as at startup.
     */
    public void onEvent(TimeLineRelevantNotifyMessage message) {
        LogUtil2.debug("MainActivity", "TimeLineRelevantNotifyMessage");
        requestRelevantMessages();
    }

    /**
     * Refreshes the drawer header whenever a new user profile is posted; identity rank 1 shows the
     * VIP level, anything else hides it.
     */
    public void onEvent(UserBaseInfoBean baseInfo) {
        LogUtil2.debug("MainActivity", "用户信息更新");
        nameView.setText(baseInfo.nickname);
        vipView.setImageLevel(baseInfo.identityRank == 1 ? 1 : 0);
        MyApplication.displayAvatar(baseInfo.iconUrl, avatarView);
    }

    public void onEvent(UserNotifyMsgMessage userNotifyMsgMessage) {
        LogUtil2.debug("MainActivity", "onEvent() called with: userNotifyMsgMessage = [" + userNotifyMsgMessage.toJson() + "]");
        showNotifyDialog(userNotifyMsgMessage.getMsgID(), userNotifyMsgMessage.getTitle(), userNotifyMsgMessage.getMsg());
    }

    /**
     * Delivered on the main thread because it starts an activity with the fetched medals.
     */
    public void onEventMainThread(MedalItemListHolder holder) {
        LogUtil2.debug("MainActivity", "onEventMainThread() called with: ");
        MedalGalleryActivity.start(this, holder.medalItems, 0);
    }

    /**
     * The heart-rate service's auto check starts on the first connected event only;
     * bleConnectRequested keeps later connections in this activity from starting it again.
     */
    public void onEventMainThread(ConnectionEvent connectionStateChangeEvent) {
        LogUtil2.debug("MainActivity", "onEventMainThread() called with: connectionStateChangeEvent = [" + connectionStateChangeEvent + "]");
        if (connectionStateChangeEvent.connected && bleService != null && !bleConnectRequested) {
            bleConnectRequested = true;
            bleService.startAutoCheck();
        }
    }

    /**
     * Each resume retries auto-login, asks for enterprise notices, syncs today's steps and uploads
     * accelerometer data. The welcome dialog appears once, when the saved platform is 4, because
     * its preference is cleared before it is shown.
     */
    @Override
    protected void onResume() {
        super.onResume();
        autoLogin();
        if (PreferenceUtil.getBoolean(PreferenceUtil.KEY_SHOW_LOGIN_SUCCESS_DIALOG, true)
                && PreferenceUtil.getInt("KEY_OTHER_PLATFORM") == 4) {
            PreferenceUtil.putBoolean(PreferenceUtil.KEY_SHOW_LOGIN_SUCCESS_DIALOG, false);
            new CustomAlertDialog.Builder(this)
                    .setTitle(String.format("%s，你已成功登录示例应用!", MyApplication.getUserProfile().nickname))
                    .setMessage("现在就去跑步吧！")
                    .setPositiveButton(R.string.i_see, null)
                    .setCancelable(false)
                    .create()
                    .show();
        }
        requestEnterpriseUserMsg();
        //每日同步步数
        StepUtil.syncStepsOfToday();
        AccelerometerUploader.uploadDataFile(MyApplication.getInstance(), MyApplication.getUserProfile().userid);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogUtil2.debug("MainActivity", "onSaveInstanceState");
    }

    /**
     * Handles the response to requestRelevantMessages; lastRelevantMsg survives across responses
     * because the same instance is reused.
     */
    private class RelevantMsgCallback extends TimeoutListener<TimeLineRelevantResponse> {
        private TimeLineRelevantBean lastRelevantMsg;

        public RelevantMsgCallback(Object tag) {
            super(tag);
        }

        @Override
        public void onTimeout() {
        }

        @Override
        public void onResponse(final TimeLineRelevantResponse response) {
            if (LogUtil2.isDebugEnabled()) {
                LogUtil2.debug("MainActivity", "[TimeLineRelevantResponse] = " + response.toJson());
            }
            if (response.getErrCode() == 0) {
                MomentCache.setTimelineUpdateTime(response.getTimelineRelevantTS());
                List<TimeLineRelevantBean> relevantMsg = response.getContents();
                if (relevantMsg != null && relevantMsg.size() > 0) {
                    List<TimeLineRelevantBean> systemMsg = new ArrayList<TimeLineRelevantBean>();
                    for (TimeLineRelevantBean msg : relevantMsg) {
                        if (msg.timelineType == 0) {
                            systemMsg.add(msg);
                        }
                    }
                    relevantMsg.removeAll(systemMsg);
                    if (relevantMsg.size() > 0) {
                        int count = 0;
                        // Consecutive messages from the same sender on the same timeline are merged
                        for (int i = 0; i < relevantMsg.size(); i++) {
                            TimeLineRelevantBean msg = relevantMsg.get(i);
                            // The unread total is updated only after the loop, so if it was 0 at
                            // the start every message takes this branch and is counted on its own.
                            // Example: unread 0 and three messages from one sender on one timeline
                            // give a count of 3.
                            if (lastRelevantMsg == null || MomentCache.getUnreadCount() == 0) {
                                lastRelevantMsg = msg;
                                count++;
                                continue;
                            }
                            // Merging applies only when unread messages already exist: a message
                            // on the same timeline from the same sender as the previous one is
                            // skipped only if both have content type 3. Example: unread 2, last
                            // (timeline 7, sender 5, type 3); next (7, 5, 3) is skipped, (7, 5, 1)
                            // counts, (8, 5, 3) counts, so 2 is added for a total of 4.
                            if (lastRelevantMsg.timelineID != msg.timelineID || lastRelevantMsg.lmb.senderUserid != msg.lmb.senderUserid) {
                                count++;
                            } else if (lastRelevantMsg.lmb.contentType == 3 && msg.lmb.contentType == 3) {  // 去掉同一个人发同一条消息的表情行为
                                LogUtil2.debug("MainActivity", "同一个人发送同一个跑者的多个互动表情");
                            } else {
                                count++;
                            }
                            lastRelevantMsg = msg;
                        }
                        LogUtil2.debug("MainActivity", "合并后的新消息个数 = " + count);
                        MomentCache.setUnreadCount(MomentCache.getUnreadCount() + count);
                        // The icon shown for the badge comes from the first message: content type
                        // 1 or sender -1 uses the fixed drawable string, anything else the
                        // sender's icon URL.
                        LiveMessageBean lmb = relevantMsg.get(0).lmb;
                        String userId;
                        if (lmb.contentType == 1 || lmb.senderUserid == -1) {
                            userId = "drawable://2131165948";
                        } else {
                            userId = lmb.senderIconUrl;
                        }

                        MomentCache.setUserId(userId);
                        setFriendsCount(MomentCache.getUnreadCount());
                        currentFragment.refreshNewMsgDot();
                        RelevantMsgCache.saveCache(relevantMsg);
                        EventBus.getDefault().postSticky(response);
                    }
                }
            }
        }
    }

    /**
     * Scan callback that binds the heart-rate service once the saved device address shows up. It
     * holds the activity weakly so the pending 10-second stop does not keep a destroyed screen
     * alive.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static class LastDeviceScanCallback implements BluetoothAdapter.LeScanCallback {
        private String bleAddress;
        private WeakReference<MainActivity> activityRef;

        public LastDeviceScanCallback(MainActivity activity) {
            // Reads the saved address again; the caller already checked that it is not empty.
            this.bleAddress = PreferenceUtil.getString("KEY_BLE_DEVICE_ADDRESS");
            activityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            Log.d("MainActivity", "onLeScan: address = " + bluetoothDevice.getAddress());
            MainActivity activity = activityRef.get();
            // If the activity has been collected the result is ignored and the scan is left to the
            // delayed stop.
            if (activity == null) {
                return;
            }
            if (bluetoothDevice.getAddress().equals(bleAddress)) {
                LogUtil2.debug("MainActivity", "搜索到上次连接的设备");
                // The scan is stopped before binding so one device found several times in a row
                // triggers only one bind.
                BluetoothUtil.stopLeScan2(activity, this);
                activity.bindBleService(bleAddress);
            }
        }
    }
}
