/*
 * Styles a support Toolbar as the app's title bar and adds helpers to set a back or navigation
 * icon, a menu, and custom views in the left and right containers. On API 19 and up, init sets the
 * private button gravity field through reflection and pads the top by the status bar height, then
 * applies the dark title bar colour. The left and right containers are found in onFinishInflate,
 * so the custom view helpers need the bar to come from a layout that holds them.
 */
package cn.evvinix.run.customviews;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import cn.evvinix.run.R;
import cn.evvinix.run.utils.LogUtil2;
import cn.evvinix.run.utils.ViewUtil;

import java.lang.reflect.Field;

/**
 * 自定义标题栏
 */
public class TitleBar extends Toolbar {

    private static final String TAG = "TitleBar";
    private FrameLayout mFlLeft;
    private FrameLayout mFlRight;

    public TitleBar(Context context) {
        super(context);
        init();
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TitleBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        if (Build.VERSION.SDK_INT >= 19) {
            setButtonGravity(this);
            setPadding(0, ViewUtil.getStatusBarHeight(getResources()), 0, 0);
        }
        setBackgroundColor(getResources().getColor(R.color.titlebar_dark));
    }

    private void setButtonGravity(Toolbar toolbar) {
        LogUtil2.debug(TAG, "setButtonGravity() called with: toolbar = [8388627]");
        try {
            // If the field cannot be found or set, the stack trace is printed and the Toolbar
            // keeps its default button gravity.
            Field field = Toolbar.class.getDeclaredField("mButtonGravity");
            field.setAccessible(true);
            field.setInt(toolbar, Gravity.START | Gravity.CENTER_VERTICAL);
            LogUtil2.debug(TAG, "setButtonGravity() called with: toolbar = [" + field.getInt(toolbar) + "]");
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    public FrameLayout getLeftCustomLayout() {
        return mFlLeft;
    }

    public FrameLayout getRightCustomLayout() {
        return mFlRight;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The containers are looked up among the views inflated into this bar, so they are null
        // when it is built in code or the layout has no such ids.
        mFlLeft = (FrameLayout) findViewById(R.id.fl_left);
        mFlRight = (FrameLayout) findViewById(R.id.fl_right);
    }

    public void setLeftCustomView(View customView, View.OnClickListener listener) {
        mFlLeft.setVisibility(VISIBLE);
        // addView appends, so calling this again adds to the views already in the container.
        mFlLeft.addView(customView);
        // A null listener leaves any listener set earlier in place.
        if (listener != null) {
            mFlLeft.setOnClickListener(listener);
        }
    }

    /**
     * @param listener 返回按钮事件监听器
     */
    public void setLeftViewAsBack(View.OnClickListener listener) {
        setNavigationIcon(R.drawable.img_back_white);
        if (listener != null) {
            setNavigationOnClickListener(listener);
        }
    }

    public void setMenuAction(int menuXml, OnMenuItemClickListener listener) {
        inflateMenu(menuXml);
        if (listener != null) {
            setOnMenuItemClickListener(listener);
        }
    }

    public void setNavigationView(int iconDrawableRes, View.OnClickListener listener) {
        setNavigationIcon(iconDrawableRes);
        if (listener != null) {
            setNavigationOnClickListener(listener);
        }
    }

    public void setRightCustomView(View customView, View.OnClickListener listener) {
        mFlRight.setVisibility(VISIBLE);
        mFlRight.addView(customView);
        if (listener != null) {
            mFlRight.setOnClickListener(listener);
        }
    }
}
