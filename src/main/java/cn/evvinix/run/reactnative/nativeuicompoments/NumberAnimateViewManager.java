/*
 * Exposes NumberAnimateView to React Native as RACountText. Props set the text color, font name,
 * font size in sp, a numeric format code, the alignment and the value. The "stroke" command
 * instead sets the value together with an animation flag and a duration given in seconds, which is
 * converted to milliseconds before setValueAnimated.
 */
package cn.evvinix.run.reactnative.nativeuicompoments;

import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;

import cn.evvinix.run.customviews.NumberAnimateView;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

public class NumberAnimateViewManager extends SimpleViewManager<NumberAnimateView> {

    private static final String TAG = "NumberAnimateViewManage";

    /**
     * Command id for "stroke"; commandId is compared with this Integer after unboxing.
     */
    private static final Integer COMMAND_STROKE = 0;
    private static final String REACT_CLASS = "RACountText";

    @Override
    protected NumberAnimateView createViewInstance(ThemedReactContext reactContext) {
        return new NumberAnimateView(reactContext);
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
    public void receiveCommand(NumberAnimateView root, int commandId, ReadableArray args) {
        Log.d(TAG, "receiveCommand: ");
        // Other ids are ignored. Example: args [42.5, true, 2] give value 42.5f, animation on and
        // 2000 ms; the int cast truncates any fraction of a millisecond.
        if (commandId == COMMAND_STROKE) {
            // 参数个数错误时 RN 端会抛出异常
            float value = ((float) args.getDouble(0));
            boolean animation = args.getBoolean(1);
            // duration 单位是秒，需要转换为毫秒
            int duration = (int) (args.getDouble(2) * 1000d);
            Log.d(TAG, "receiveCommand: value = " + value + " animation = " + animation + " duration = " + duration);
            root.setValueAnimated(value, animation, duration);
        }
    }

    @ReactProp(name = "color", customType = "Color")
    public void setColor(NumberAnimateView view, int color) {
        Log.d(TAG, "setColor: ");
        view.setTextColor(color);
    }

    @ReactProp(name = "fontName")
    public void setFontName(NumberAnimateView view, String fontName) {
        Log.d(TAG, "setFontName: ");
        view.setFontName(fontName);
    }

    /**
     * The int is applied in scaled pixels, so the drawn size follows the user's font scale
     * setting; for example, 18 becomes 18sp.
     */
    @ReactProp(name = "fontSize")
    public void setFontSize(NumberAnimateView view, int fontSize) {
        Log.d(TAG, "setFontSize: ");
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
    }

    /**
     * The format code is passed through unchanged; its meaning is defined by the view.
     */
    @ReactProp(name = "format")
    public void setFormat(NumberAnimateView view, int format) {
        Log.d(TAG, "setFormat: ");
        view.setFormat(format);
    }

    @ReactProp(name = "textAlign")
    public void setTextAlign(NumberAnimateView view, String textAlign) {
        Log.d(TAG, "setTextAlign: "+textAlign);
            // Only the exact lowercase strings "left" and "right" are matched; "center", any other
            // string and null all fall to Gravity.CENTER, which centers on both axes. Calling
            // equals on the literal keeps null input from throwing.
            if ("left".equals(textAlign)) {
                view.setGravity(Gravity.LEFT);
            }else if ("right".equals(textAlign)){
                view.setGravity(Gravity.RIGHT);
            }else{
                view.setGravity(Gravity.CENTER);
            }
    }

    /**
     * Sets the value directly, with no animation arguments, unlike the stroke command.
     */
    @ReactProp(name = "value")
    public void setValue(NumberAnimateView view, float value) {
        Log.d(TAG, "setValue: ");
        view.setValue(value);
    }
}
