/*
 * Shows a user's QR code card: avatar, nickname, gender icon, and a code encoding a profile page
 * address built from the user's encrypted id. initTitleBar picks the user, from the user extra or
 * else the current profile, and initData reads that field, so it depends on the title bar being
 * set up first. Only when the shown user is the current user does the title bar get a scan menu
 * that opens ScanCodeActivity.
 */
package cn.evvinix.run.app.contact.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evvinix.run.MyApplication;
import cn.evvinix.run.R;
import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.customviews.RoundedImageView;
import cn.evvinix.run.message.UserBaseInfoBean;
import cn.evvinix.run.utils.FeatureFlags;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.platform.AnalyticsReporter;
import cn.evvinix.run.zxing.encode.QrEncoder;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

/**
 * 我的二维码界面（个人二维码界面）
 *
 */
public class MyCodeActivity extends BaseActivity {

    /**
     * Chosen in initTitleBar and read in initData.
     */
    private UserBaseInfoBean user;

    private RoundedImageView avatarView;
    private TextView nameView;
    private ImageView codeView;
    private ImageView genderView; //gender Icon

    @Override
    protected int getLayoutId() {
        return R.layout.activity_my_code;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        avatarView = (RoundedImageView) findViewById(R.id.iv_avatar);
        nameView = (TextView) findViewById(R.id.tv_name);
        codeView = (ImageView) findViewById(R.id.iv_code);
        genderView = (ImageView) findViewById(R.id.iv_gender);
    }

    @Override
    protected void initTitleBar() {
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("user")){
            user = (UserBaseInfoBean) intent.getSerializableExtra("user");
        }else {
            user = MyApplication.getUserProfile();
        }
        long mySelfUid = MyApplication.getSyncedAtUnused();
        // Comparing against the current user's id decides both the title and whether the scan
        // action appears.
        if (user.userid == mySelfUid){
            titleBar.setTitle("我的二维码");
            titleBar.setMenuAction(R.menu.menu_scan, new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    openScan();
                    return true;
                }
            });
        } else {
            titleBar.setTitle(String.format("%s的二维码", user.nickname));
        }
        titleBar.setLeftViewAsBack(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyCodeActivity.this.finish();
            }
        });

    }

    @Override
    protected void initData() {
        MyApplication.displayAvatar(user.iconUrl, avatarView);
        nameView.setText(user.nickname);
        // Sets the background drawable's level to the gender value, so a level-based drawable can
        // show the matching icon.
        genderView.getBackground().setLevel(user.gender);
        showQrCode(user.encryptedUserid);
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * 传入encryptedUserId生成二维码
     * @param encryptedUserId
     */
    private void showQrCode(String encryptedUserId) {
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(displayMetrics);

        // The code's side is three quarters of the shorter screen edge, so it fits in either
        // orientation. For example, a 1080x1920 screen gives a shorter edge of 1080, and 1080*3/4
        // = 810 pixels.
        int spinnerLen = displayMetrics.widthPixels;
        int len = displayMetrics.heightPixels;
        if (spinnerLen >= len) {
            spinnerLen = len;
        }
        spinnerLen = spinnerLen * 3 / 4;

        // This intent only carries the encoding parameters to QrEncoder; it is never started.
        Intent intent = new Intent("com.google.zxing.client.android.ENCODE");
        intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");

        String url;
        // FeatureFlags.enabled picks which of two hosts the profile page address uses, and the
        // encrypted id is appended as the id query value.
        if (FeatureFlags.enabled) {
            url = "http://www.app.example/html/user.jsp?id=" + encryptedUserId;
        } else {
            url = "http://dist.app.example/html/user.jsp?id=" + encryptedUserId;
        }
        intent.putExtra("ENCODE_DATA", url);
        intent.putExtra("ENCODE_FORMAT", BarcodeFormat.QR_CODE);
        intent.putExtra("ENCODE_SHOW_CONTENTS", false);
        // On WriterException the error is logged and the image view is left without a code.
        try {
            QrEncoder e = new QrEncoder(this, intent, spinnerLen, false);
            Bitmap localBitmap = e.encode();
            codeView.setImageBitmap(localBitmap);
        } catch (WriterException e) {
            if (LogUtil2.isErrorEnabled()) {
                LogUtil2.error("MyCodeActivity", "generate code error", e);
            }
        }
    }

    /**
     * 打开扫描
     */
    private void openScan() {
        startActivity(new Intent(this, ScanCodeActivity.class));
        // Each scan opened from here is reported to analytics under two identifiers.
        AnalyticsReporter.reportOp308();
        AnalyticsReporter.logEventId(this, "contactQRCodeScan");
    }
}
