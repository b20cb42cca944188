package cn.evvinix.run.outside;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.evvinix.run.reactnative.HealthActivity;
import cn.evvinix.run.reactnative.nativemodules.RAAppWrapper;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

/**
 * The health screen opens on the app's React host with the app's native module and its four
 * native views registered through the app's packages.
 */
@RunWith(RobolectricTestRunner.class)
public class ReactScreenTest {

    @Test
    public void healthScreenRegistersTheAppModulesAndViews() {
        HealthActivity activity = Robolectric.buildActivity(HealthActivity.class).setup().get();
        ReactApplicationContext context = ((ReactApplication) RuntimeEnvironment.getApplication())
                .getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        assertNotNull(context);
        RAAppWrapper wrapper = context.getNativeModule(RAAppWrapper.class);
        assertNotNull(wrapper);
        assertSame(activity, context.getCurrentActivity());
        for (String view : new String[]{"RACycleView", "RACountText", "RABigFormView", "RAFormView"}) {
            assertNotNull(view, context.getViewManager(view));
        }
    }
}
