/*
 * Hosts a React Native screen running the JS component registered as reactTest.
 */
package cn.evvinix.run.reactnative;

import com.facebook.react.ReactActivity;

public class HealthActivity extends ReactActivity {

    @Override
    protected String getMainComponentName() {
        return "reactTest";
    }
}
