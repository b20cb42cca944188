/*
 * Contract for applying styled attribute values from a TypedArray; T must be a View subtype.
 */
package cn.evvinix.run.customviews;

import android.content.res.TypedArray;
import android.view.View;

public interface AttributeApplier<T extends View> {
  public void applyAttributes(TypedArray a);
}
