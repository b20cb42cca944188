/*
 * Record button that always discards its text: every setText call passes null to the superclass,
 * while the buffer type is kept.
 */
package cn.evvinix.run.app.run.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;


public class RecordButton extends cn.evvinix.run.customviews.RecordButton {
    /**
     * Both constructors mirror the superclass, so the button can be created in code or inflated
     * from XML.
     */
    public RecordButton(Context context) {
        super(context);
    }

    public RecordButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    // 始终不显示文字
    @Override
    public void setText(CharSequence text, TextView.BufferType bufferType) {
        super.setText(null, bufferType);
    }
}
