package cn.evvinix.run.ui;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import cn.evvinix.run.R;
import cn.evvinix.run.app.common.ui.ImageViewerActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A tapped picture opens the gallery at that picture: one page per image, starting at the
 * position the caller gave.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest {

    @Test
    public void galleryOpensAtTheTappedImage() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ImageView first = new ImageView(host);
        first.setImageResource(R.drawable.touchimage1);
        ImageView second = new ImageView(host);
        second.setImageResource(R.drawable.touchimage2);
        FrameLayout content = host.findViewById(android.R.id.content);
        content.addView(first, new FrameLayout.LayoutParams(96, 96));
        content.addView(second, new FrameLayout.LayoutParams(96, 96));

        ImageViewerActivity.open(host, Arrays.asList(
                new ImageViewerActivity.ImageSource("http://127.0.0.1/a.png", first),
                new ImageViewerActivity.ImageSource("http://127.0.0.1/b.png", second)), 1);

        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), intent.getComponent().getClassName());
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
        ViewPager pager = viewer.findViewById(R.id.vp_images);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }
}
