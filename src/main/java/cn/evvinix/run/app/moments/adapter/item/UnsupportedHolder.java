/*
 * Stands in for timeline items this build cannot render: binding does nothing, and the view shows
 * a fixed notice whose link opens the app's page in an app store. The notice text and click span
 * are built once in bindViews, so every item shows the same content no matter its data. The
 * private constructor leaves Factory as the only way to create the holder.
 */
package cn.evvinix.run.app.moments.adapter.item;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.evvinix.run.R;
import cn.evvinix.run.app.adapter.BaseListAdapter;
import cn.evvinix.run.app.adapter.ViewHolderFactory;
import cn.evvinix.run.customviews.SpanTextView;
import cn.evvinix.run.customviews.TextClickSpan;
import cn.evvinix.run.message.TimelineItem;

public class UnsupportedHolder extends BaseMomentHolder {

    private UnsupportedHolder(Context context, ViewGroup parent) {
        super(context, parent, R.layout.adapter_moment_content_unsupported);
    }

    @Override
    public void bindMoment(TimelineItem data, int position) {
    }

    private void openMarket() {
        Context ctx = this.context;
        //URI为应用市场详情地址
        Uri uri = Uri.parse("market://details?id=" + ctx.getApplicationContext().getPackageName());
        Intent it = new Intent(Intent.ACTION_VIEW, uri);

        try {
            // Checks for a matching activity first, so with no store app a toast appears instead
            // of a failed launch.
            if (ctx.getPackageManager().queryIntentActivities(it, 0).size() > 0) {
                ctx.startActivity(it);
            } else {
                Toast.makeText(ctx, "您没有安装任何应用市场应用软件", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(ctx, "您没有安装任何应用市场应用软件", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    void bindViews(View view) {
        // Clears the text before appending so a second call does not add the pieces twice.
        SpanTextView unsupportedView = (SpanTextView) view.findViewById(R.id.tv_unsupported);
        unsupportedView.clear();
        unsupportedView.appendText("当前版本过低，无法查看本条内容，");
        // Only the middle, coloured phrase is clickable, and tapping it opens the store; its
        // callback ignores the object it is given.
        unsupportedView.appendSpan(new TextClickSpan("点击下载最新版本", null, new TextClickSpan.SpanClickCallback<Object>() {

            @Override
            public void accept(Object obj) {
                openMarket();
            }
        }, context.getResources().getColor(R.color.Cm)));
        unsupportedView.appendText("，获得更好的体验~");
        // build() must follow the appends for the assembled text to be applied.
        unsupportedView.build();
    }

    public static class Factory implements ViewHolderFactory {

        @Override
        public BaseListAdapter.ViewHolder createHolder(int id,
                ViewGroup viewGroup,
                Context context) {
            return new UnsupportedHolder(context, viewGroup);
        }
    }
}
