/*
 * Exposes CircleProgressView to React Native under the JS name RACycleView. React Native builds
 * one view per JS element through createViewInstance and hands each changed prop to the matching
 * @ReactProp setter, which forwards it to the view. The single "stroke" command is mapped to an id
 * by getCommandsMap and then routed to receiveCommand, which unpacks a value, an animation flag
 * and a duration in seconds before calling setProgress.
 */
package cn.evvinix.run.reactnative.nativeuicompoments;

import android.util.Log;

import cn.evvinix.run.customviews.CircleProgressView;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

public class CircleProgressViewManager extends SimpleViewManager<CircleProgressView> {

    private static final String TAG = "CircleProgressViewManag";

    /**
     * Returned by getName; JS code must mount the view under exactly this string, so renaming it
     * breaks every JS reference.
     */
    public static final String REACT_CLASS = "RACycleView";

    /**
     * Command id for "stroke"; receiveCommand compares the int commandId with this Integer, which
     * unboxes it, so values are compared rather than references.
     */
    private static final Integer COMMAND_STROKE = 0;

    @Override
    protected CircleProgressView createViewInstance(ThemedReactContext reactContext) {
        CircleProgressView mCircleProgressView = new CircleProgressView(reactContext);
        return mCircleProgressView;
    }

    @Override
    public Map<String, Integer> getCommandsMap() {
        Map<String, Integer> commandTypeBuilder = MapBuilder.<String, Integer>builder()
                .put("stroke", COMMAND_STROKE)
                .build();
        return commandTypeBuilder;
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public void receiveCommand(CircleProgressView root, int commandId, ReadableArray args) {
        Log.d(TAG, "receiveCommand: commandId = " + commandId);
        // Other command ids are ignored. Arguments are positional: index 0 is the progress value,
        // 1 the animation flag, 2 the duration in seconds.
        if (commandId == COMMAND_STROKE) {
            // 参数个数错误时 RN 端会抛出异常
            float value = ((float) args.getDouble(0));
            boolean animation = args.getBoolean(1);
            // duration 单位是秒，需要转换为毫秒
            int duration = (int) (args.getDouble(2) * 1000d);
            // Example: args [0.75, true, 1.5] give value 0.75f, animation on and 1500 ms; the int
            // cast truncates, so 0.0005 s becomes 0 ms.
            Log.d(TAG, "receiveCommand: value = " + value + " animation = " + animation + " duration = " + duration);
            root.setProgress(value, animation, duration);
        }
    }

    /**
     * The int is passed through unchanged; its meaning and accepted range are left to the view.
     */
    @ReactProp(name = "capStyle")
    public void setCapStyle(CircleProgressView view, int capStyle) {
        Log.d(TAG, "setCapStyle() called with: view = [" + view + "], capStyle = [" + capStyle + "]");
        view.setCapStyle(capStyle);
    }

    /**
     * The JS lineWidth prop maps to the view's circle width, passed without any unit conversion.
     */
    @ReactProp(name = "lineWidth")
    public void setLineWidth(CircleProgressView view, float lineWidth) {
        Log.d(TAG, "setLineWidth() called with:  lineWidth = [" + lineWidth + "]");
        view.setCircleWidth(lineWidth);
    }

    @ReactProp(name = "radius")
    public void setRadius(CircleProgressView view, float radius) {
        Log.d(TAG, "setRadius: radius = " + radius);
        view.setRadius(radius);
    }

    /**
     * The JS startDegree prop maps to the view's start angle, passed as given.
     */
    @ReactProp(name = "startDegree")
    public void setStartDegree(CircleProgressView view, float degree) {
        Log.d(TAG, "setStartDegree() called with:startDegree = [" + degree + "]");
        view.setStartAngle(degree);
    }

    @ReactProp(name = "strokeBgColor", customType = "Color")
    public void setStokeBgColor(CircleProgressView view, int color) {
        Log.d(TAG, "setStokeBgColor: strokeBgColor = " + color);
        view.setBgColor(color);
    }

    @ReactProp(name = "strokeColor", customType = "Color")
    public void setStrokeColor(CircleProgressView view, int color) {
        Log.d(TAG, "setStrokeColor() called with:  strokeColor = [" + color + "]");
        view.setFgColor(color);
    }

    /**
     * Unlike the stroke command, a value prop update always requests animation with a 0 ms
     * duration, so JS cannot set the timing through this path.
     */
    @ReactProp(name = "value")
    public void setValue(CircleProgressView view, float value) {
        Log.d(TAG, "setValue() called with:  value = [" + value + "]");
        view.setProgress(value, true, 0);
    }
}
