/*
 * Shows the signed-in user's avatar, nickname and VIP validity period, and opens one of six rights
 * pages or a share dialog. initData fills the profile views from MyApplication's user profile and
 * then calls loadVipState, which fetches the payment time in the background. The result callback
 * turns that time into a one-year range and writes it to the two validity text views. The
 * subscription field links loadVipState and onDestroy: it blocks a second request while one is
 * held, and it is unsubscribed when the screen is destroyed.
 */
package cn.evvinix.run.app.vip.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.common.ui.ShareDialog;
import cn.evvinix.run.customviews.RoundedImageView;
import cn.evvinix.run.message.UserBaseInfoBean;
import cn.evvinix.run.utils.BackNavigationListener;
import cn.evvinix.run.utils.BitmapUtil;
import cn.evvinix.run.utils.FeatureFlags;
import cn.evvinix.run.utils.IoUtil;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.SchedulerProvider;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;

import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Shows the user's VIP membership with its validity period and the entries to the membership rights.
 */
public class MyVIPActivity extends BaseActivity {

    private RoundedImageView avatarView;
    private TextView nicknameView;
    private TextView validityEndView;
    private TextView validityView;

    /**
     * Request for the VIP state. While it is non-null, loadVipState starts nothing new, and
     * onDestroy unsubscribes it. It is cleared only in the success branch of the result callback.
     */
    private Subscription subscription;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_my_vip;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        avatarView = (RoundedImageView) findViewById(R.id.iv_avatar);
        nicknameView = (TextView) findViewById(R.id.tv_nickname);
        validityEndView = (TextView) findViewById(R.id.tv_validity_endtime);
        validityView = (TextView) findViewById(R.id.tv_validity);

        // All six buttons route to onClick below, which maps each one to a rights page index.
        findViewById(R.id.btn_vip_func_1).setOnClickListener(this);
        findViewById(R.id.btn_vip_func_2).setOnClickListener(this);
        findViewById(R.id.btn_vip_func_3).setOnClickListener(this);
        findViewById(R.id.btn_vip_func_4).setOnClickListener(this);
        findViewById(R.id.btn_vip_func_5).setOnClickListener(this);
        findViewById(R.id.btn_vip_func_6).setOnClickListener(this);
    }

    @Override
    protected void initTitleBar() {
        titleBar.setLeftViewAsBack(new BackNavigationListener(this));
        // Returning true from share marks the menu click as handled.
        titleBar.setMenuAction(R.menu.menu_share, new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                return share();
            }
        });
        titleBar.setTitle(R.string.my_vip);
        titleBar.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Builds the share dialog from the user-specific link, a fixed title and description, and an
     * image decoded from the app's drawable resources.
     */
    private boolean share() {
        final Bitmap bm = BitmapUtil.decodeResource(getResources(), R.drawable.img_vip_share, 1);
        ShareDialog shareDialog = new ShareDialog(this, false);
        shareDialog.setTitleRes(R.string.share);
        String shareUrl = buildShareUrl();
        shareDialog.setListener(new ShareDialog.ShareAction(this,
                shareUrl,
                "成为星辰运动会员 尊享【重疾保险保障+赛事免费名额】多重福利",
                "我们准备了96场马拉松，3150个免费参赛名额，任你挑选",
                bm, null));
        shareDialog.show();
        return true;
    }

    /**
     * Picks one of two page addresses by FeatureFlags.enabled and appends the user's
     * encryptedUserid as the userID query value, without URL encoding.
     */
    private String buildShareUrl() {
        UserBaseInfoBean user = MyApplication.getUserProfile();
        return FeatureFlags.enabled ?
                "http://www.vipclub.example/h5/wqt/vipTest/index.html?aid=YOUR_TEST_AID&userID=" + user.encryptedUserid :
                "http://dist.vipclub.example/h5/at/vipMng/index.html?aid=YOUR_AID&userID=" + user.encryptedUserid;
    }

    @Override
    protected void initData() {
        UserBaseInfoBean user = MyApplication.getUserProfile();
        MyApplication.displayAvatar(user.iconUrl, avatarView);
        nicknameView.setText(user.nickname);
        // Runs after the profile views are filled; the result callback writes only to validityView
        // and validityEndView, which initViews has already looked up.
        loadVipState();
    }

    private void loadVipState() {
        if (subscription == null) {
            // The callable posts the user's encryptedUserid and identityRank as form fields and
            // reduces the reply to a single Long, so the subscriber needs no JSON handling. The
            // network call runs on the scheduler from createSecondary, and the result is delivered
            // on the one from createPrimary.
            subscription = Observable.fromCallable(new Callable<Long>() {
                                          @Override
                                          public Long call() {
                                              UserBaseInfoBean user = MyApplication.getUserProfile();

                                              Map<String, Object> params = new HashMap<>();
                                              params.put("userid", user.encryptedUserid);
                                              params.put("product_type", user.identityRank);

                                              try {
                                                  Pair<Integer, String> result = IoUtil.postForm(
                                                          "http://www.vipclub.example/html/api/associator/buy.state.jsp", params);
                                                  // Only an HTTP 200 reply whose JSON has both state 1
                                                  // and pay_state 1 yields pay_datetime. Every other
                                                  // outcome, including a non-200 status, an unparsable
                                                  // body or a thrown exception, falls through to -1.
                                                  if (result.first == HttpURLConnection.HTTP_OK) {
                                                      JSONObject json = new JSONObject(result.second);
                                                      int state = json.optInt("state");
                                                      int payState = json.optInt("pay_state");
                                                      if (state == 1 && payState == 1) {
                                                          return json.optLong("pay_datetime");
                                                      }
                                                  }
                                              } catch (Exception e) {
                                                  LogUtil2.error("MyVIPActivity", "getVIPState().call(): ", e);
                                              }
                                              // -1 is the failure value that the subscriber checks
                                              // for.
                                              return -1L;
                                          }
                                      }
            ).observeOn(SchedulerProvider.createPrimary())
                    .subscribeOn(SchedulerProvider.createSecondary())
                    .subscribe(new Action1<Long>() {
                           @Override
                           public void call(Long time) {
                               // Failed to get VIP status
                               if (time == -1L) {
                                   showToastMessage("加载失败，请退出重试");
                               } else {
                                   Calendar calendar = Calendar.getInstance();
                                   // pay_datetime is read as milliseconds since the epoch.
                                   calendar.setTimeInMillis(time);
                                   CharSequence from = DateFormat.format("yyyy-MM-dd", calendar);
                                   // Membership is valid for one year after payment
                                   calendar.add(Calendar.YEAR, 1);
                                   CharSequence to = DateFormat.format("yyyy-MM-dd", calendar);
                                   // Both texts share the same end date: validityView gets the
                                   // start and end, and validityEndView gets only the end.
                                   validityView.setText(getString(R.string.vip_validity_format, from, to));
                                   validityEndView.setText(getString(R.string.vip_validity_endtime_format, to));
                                   // Clearing the field lets a later loadVipState call start a
                                   // fresh request.
                                   subscription = null;
                               }
                           }
                       }
            );
        }
    }

    @Override
    public void onClick(View v) {
        // Button n opens RightDetailActivity with index n-1. The sixth button's index 5 therefore
        // falls to that page's default VIP identity layout.
        int id = v.getId();
        if (id == R.id.btn_vip_func_1) {
            RightDetailActivity.start(this, 0);
        } else if (id == R.id.btn_vip_func_2) {
            RightDetailActivity.start(this, 1);
        } else if (id == R.id.btn_vip_func_3) {
            RightDetailActivity.start(this, 2);
        } else if (id == R.id.btn_vip_func_4) {
            RightDetailActivity.start(this, 3);
        } else if (id == R.id.btn_vip_func_5) {
            RightDetailActivity.start(this, 4);
        } else if (id == R.id.btn_vip_func_6) {
            RightDetailActivity.start(this, 5);
        }
    }

    @Override
    protected void onDestroy() {
        // Unsubscribing keeps a pending result from reaching the callback, which would otherwise
        // write to the views of a destroyed activity.
        super.onDestroy();
        if (subscription != null) {
            subscription.unsubscribe();
            subscription = null;
        }
    }
}
