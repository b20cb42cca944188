/*
 * Registers WeekSummaryBarView a second time, as RAFormView, with its own command map and prop
 * setters. The "stroke" command unpacks an array of values, an animation flag and a duration in
 * seconds, then converts the duration to milliseconds for setFractionsAnimated. The dataArray prop
 * sets the values directly and ignores null or empty arrays. Array props are copied into Java
 * float or String arrays before they reach the view, and React Native converts color props to
 * ints.
 */
package cn.evvinix.run.reactnative.nativeuicompoments;

import android.util.Log;

import cn.evvinix.run.customviews.WeekSummaryBarView;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

/**
 * Bridges WeekSummaryBarView as "RAFormView". It uses the same prop and command names as
 * RABigFormView, so JS can drive both the same way.
 */
public class ShortWeekSummaryViewManager extends SimpleViewManager<WeekSummaryBarView> {

    private static final String TAG = "ShortWeekSummaryViewMan";

    /**
     * Component name JS uses to mount this view; it is distinct from the RABigFormView name used
     * for the same view class.
     */
    private static final String REACT_CLASS = "RAFormView";
    /**
     * Command id for "stroke"; compared with the int commandId after unboxing.
     */
    private static final Integer COMMAND_STROKE = 0;

    @Override
    protected WeekSummaryBarView createViewInstance(ThemedReactContext reactContext) {
        return new WeekSummaryBarView(reactContext);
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
    public void receiveCommand(WeekSummaryBarView root, int commandId, ReadableArray args) {
        Log.d(TAG, "receiveCommand: ");
        // Expected args: index 0 an array of numbers, 1 the animation flag, 2 the duration in
        // seconds. Example: [[0.4, 0.9], true, 0.25] yields values {0.4f, 0.9f}, animation on and
        // 250 ms.
        if (commandId == COMMAND_STROKE) {
            ReadableArray floatsArray = args.getArray(0);
            // An empty inner array produces a zero-length float array that is still passed to the
            // view.
            float[] values = new float[floatsArray.size()];
            for (int i = 0; i < floatsArray.size(); i++) {
                values[i] = (float) floatsArray.getDouble(i);
            }
            boolean animation = args.getBoolean(1);
            // duration 单位是秒，需要转换为毫秒
            int duration = (int) (args.getDouble(2) * 1000d);
            Log.d(TAG, "receiveCommand: value = " + values + " animation = " + animation + " duration = " + duration);
            root.setFractionsAnimated(values, animation, duration);
        }
    }

    @ReactProp(name = "dataArray")
    public void setData(WeekSummaryBarView view, ReadableArray array) {
        // A null or empty array returns before the view is touched, so the view keeps its previous
        // values.
        if (array == null || array.size() <= 0)
            return;
        int size = array.size();

        Log.d(TAG, "setData: size = " + size);
        float[] values = new float[size];
        for (int i = 0; i < size; i++) {
            values[i] = (float) array.getDouble(i);
        }
        view.setFractions(values);
    }

    /**
     * bottomColor maps to the view's first color, and topColor below maps to its secondary color.
     */
    @ReactProp(name = "bottomColor", customType = "Color")
    public void setFirstColor(WeekSummaryBarView view, int color) {
        Log.d(TAG, " bottomColor: " + color);
        view.setFirstColor(color);
    }

    @ReactProp(name = "gridColor", customType = "Color")
    public void setGridColor(WeekSummaryBarView view, int color) {
        Log.d(TAG, "setGridColor: color = " + color);
    }

    @ReactProp(name = "highlightColor", customType = "Color")
    public void setHighLithColor(WeekSummaryBarView view, int color) {
        Log.d(TAG, "setHighLithColor: color = " + color);
        view.setHighlightColor(color);
    }

    /**
     * The index is passed through unchanged; no check against the data size is made here.
     */
    @ReactProp(name = "highlightIndex")
    public void setHighlightIndex(WeekSummaryBarView view, int index) {
        Log.d(TAG, "setHighlightIndex: index = " + index);
        view.setHighlightXIndex(index);
    }

    @ReactProp(name = "highlightTextColor", customType = "Color")
    public void setHighlightTextColor(WeekSummaryBarView view, int color) {
        Log.d(TAG, "setHighlightTextColor: color = " + color);
        view.setHighlightTextColor(color);
    }

    /**
     * lineWidth maps to the view's stroke width, with no unit conversion.
     */
    @ReactProp(name = "lineWidth")
    public void setLineWidth(WeekSummaryBarView view, float width) {
        Log.d(TAG, "setLineWidth: lineWidth = " + width);
        view.setStrokeWidth(width);
    }

    @ReactProp(name = "topColor", customType = "Color")
    public void setSecondaryColor(WeekSummaryBarView view, int color) {
        Log.d(TAG, "topColor: " + color);
        view.setSecondaryColor(color);
    }

    @ReactProp(name = "showGrid")
    public void setShowGrid(WeekSummaryBarView view, boolean show) {
        Log.d(TAG, "setShowGrid: ");
    }

    @ReactProp(name = "xAxisTitleColor", customType = "Color")
    public void setXAxisTitleColor(WeekSummaryBarView view, int color) {
        Log.d(TAG, "setXAxisTitleColor: color = " + color);
        view.setxAxisTitleColor(color);
    }

    @ReactProp(name = "xAxisTitles")
    public void setXAxisTitles(WeekSummaryBarView view, ReadableArray array) {
        Log.d(TAG, "setXAxisTitles: ");

        // Null or empty input leaves the previously set x-axis titles in place.
        if (array == null || array.size() <= 0)
            return;

        String[] xAxisTitles = new String[array.size()];
        // Each entry is read with getString, so entries are expected to be strings.
        for (int i = 0; i < array.size(); i++)
            xAxisTitles[i] = array.getString(i);

        view.setxAxisTitles(xAxisTitles);
    }

    @ReactProp(name = "yAxisTitleColor", customType = "Color")
    public void setYAxisTitleColor(WeekSummaryBarView view, int color) {
        Log.d(TAG, "setYAxisTitleColor: color = " + color);
    }

    @ReactProp(name = "yAxisTitles")
    public void setYAxisTitles(WeekSummaryBarView view, ReadableArray array) {
        Log.d(TAG, "setYAxisTitles: ");

    }
}
