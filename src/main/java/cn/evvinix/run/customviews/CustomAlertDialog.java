/*
 * Builds a dialog with no title bar from the alert_dialog layout. Callers set text, icon, buttons
 * and an optional custom view on the Builder. create() then inflates the layout, shows or hides
 * each part depending on what was set, and returns the dialog. A button click first calls its
 * listener with POSITIVE_BUTTON or NEGATIVE_BUTTON and then dismisses the dialog. The Activity
 * held by the Builder serves as the dialog's context and is used for inflation and string lookup.
 */
package cn.evvinix.run.customviews;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evvinix.run.R;

public class CustomAlertDialog extends Dialog {

    /**
     * Passed as the which argument to OnButtonClickListener, so one listener shared by both
     * buttons can tell them apart.
     */
    public static int POSITIVE_BUTTON = 1;
    public static int NEGATIVE_BUTTON = 0;

    /**
     * Private, so instances come only from Builder.create().
     */
    private CustomAlertDialog(Context context) {
        super(context);
    }

    /**
     * Setters only store values in fields, and nothing is inflated until create(). Setters may
     * therefore run in any order, and a later call overwrites an earlier one.
     */
    public static class Builder {

        private boolean cancelable = true;
        private Activity activity;

        /**
         * Zero (the default) means no icon, because create() shows the icon only for a positive
         * id.
         */
        private int iconResId;
        private String title;
        private String message;
        private String positiveText;
        private String negativeText;
        private View customView;
        private DialogListeners.OnButtonClickListener positiveListener;
        private DialogListeners.OnButtonClickListener negativeListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /**
         * Fields are read at this moment, so values set after create() do not change the returned
         * dialog's texts, icon or custom view.
         */
        public Dialog create() {
            final CustomAlertDialog dialog = new CustomAlertDialog(activity);
            dialog.setCancelable(cancelable);
            // requestFeature has to run before setContentView at the end of this method, because
            // the framework rejects feature requests once content has been added.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            View view = LayoutInflater.from(activity).inflate(R.layout.alert_dialog, null);
            FrameLayout flTop = ((FrameLayout) view.findViewById(R.id.fl_top));
            TextView tvTitle = ((TextView) view.findViewById(R.id.tv_emotion_name));
            TextView tvMessage = ((TextView) view.findViewById(R.id.tv_message));
            TextView btnPositive = ((TextView) view.findViewById(R.id.btn_positive));
            TextView btnNegative = ((TextView) view.findViewById(R.id.btn_negative));
            ImageView ivTop = ((ImageView) view.findViewById(R.id.iv_top));
            FrameLayout flCustomTop = (FrameLayout) view.findViewById(R.id.fl_custom_top_view);

            // With no icon, the icon view is left alone, so it keeps the visibility the layout
            // gives it.
            if (iconResId > 0) {
                ivTop.setImageResource(iconResId);
                ivTop.setVisibility(View.VISIBLE);
            }

            // A null or empty title leaves the layout's own title text in place instead of
            // clearing it.
            if (!TextUtils.isEmpty(title)) {
                tvTitle.setText(title);
            }

            if (!TextUtils.isEmpty(message)) {
                tvMessage.setVisibility(View.VISIBLE);
                tvMessage.setText(message);
            } else {
                tvMessage.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(positiveText)) {
                btnPositive.setVisibility(View.VISIBLE);
                btnPositive.setText(positiveText);
                // The listener field is read when the click happens, so a listener set on the
                // Builder after create() is still called. The dialog is dismissed only after the
                // listener returns, so the listener sees it still showing.
                btnPositive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (positiveListener != null) {
                            positiveListener.onClick(dialog, CustomAlertDialog.POSITIVE_BUTTON);
                        }
                        dialog.dismiss();
                    }
                });
            } else {
                // Without text the button is GONE, so a listener given with empty text can never
                // fire.
                btnPositive.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(negativeText)) {
                btnNegative.setVisibility(View.VISIBLE);
                btnNegative.setText(negativeText);
                btnNegative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (negativeListener != null) {
                            negativeListener.onClick(dialog, CustomAlertDialog.NEGATIVE_BUTTON);
                        }
                        dialog.dismiss();
                    }
                });
            } else {
                btnNegative.setVisibility(View.GONE);
            }


            // The custom view fills the top frame and is centred in it.
            if (customView != null) {
                flCustomTop.setVisibility(View.VISIBLE);
                flCustomTop.addView(customView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,Gravity.CENTER));
            }

            // All child views are configured before the content is attached, after the
            // requestFeature call above.
            dialog.setContentView(view);

            return dialog;

        }

        /**
         * The string is resolved immediately through the Activity, so an invalid id throws here
         * rather than in create().
         */
        public Builder setTitle(int titleId) {
            this.title = activity.getString(titleId);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(int messageId) {
            this.message = activity.getString(messageId);
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setPositiveButton(int positiveText, DialogListeners.OnButtonClickListener listener) {
            this.positiveText = activity.getString(positiveText);
            // A null listener keeps any listener set earlier instead of clearing it, so the button
            // still only dismisses when none was ever given.
            if(listener != null) {
                this.positiveListener = listener;
            }
            return this;
        }

        public Builder setPositiveButton(String positiveText, DialogListeners.OnButtonClickListener listener) {
            this.positiveText = positiveText;
            if(listener != null) {
                this.positiveListener = listener;
            }
            return this;
        }

        /**
         * Like the positive setters, a null listener leaves the previous negative listener in
         * place.
         */
        public Builder setNegativeButton(String negativeText, DialogListeners.OnButtonClickListener listener) {
            this.negativeText = negativeText;
            if(listener != null) {
                this.negativeListener = listener;
            }
            return this;

        }

        public Builder setIcon(int iconResId) {
            this.iconResId = iconResId;
            return this;
        }
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * One callback type serves both buttons. The which argument carries POSITIVE_BUTTON or
     * NEGATIVE_BUTTON.
     */
    public interface DialogListeners {
        interface OnButtonClickListener {
            void onClick(Dialog dialog, int which);
        }
    }
}
