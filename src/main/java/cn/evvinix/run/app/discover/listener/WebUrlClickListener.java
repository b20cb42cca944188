/*
 * Opens WebViewActivity with the URL stored in the clicked view's tag, passed as the "url" extra.
 */
package cn.evvinix.run.app.discover.listener;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import cn.evvinix.run.app.base.BaseActivity;
import cn.evvinix.run.app.common.ui.WebViewActivity;

public class WebUrlClickListener implements View.OnClickListener{

    private BaseActivity activity;

    public WebUrlClickListener(BaseActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        String url = (String) v.getTag();
        // A null or empty URL makes the click a no-op; a tag that is not a String throws
        // ClassCastException above.
        if (TextUtils.isEmpty(url))
            return;
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("url",url);
        activity.startActivity(intent);
    }
}
