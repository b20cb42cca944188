/*
 * Builds a confirmation dialog with no title bar, whose layout holds a message text and OK and
 * cancel buttons. Callers set the content, listeners and options on a Builder and then call
 * create(), which inflates the layout and links each button to its ClickListener. The OK button
 * passes RESULT_OK, and the cancel button passes RESULT_CANCEL. Only the cancel button closes the
 * dialog itself; OK leaves that to its listener.
 */
package cn.evvinix.run.customviews;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import cn.evvinix.run.R;

public class UpdateDialog extends Dialog {

	/**
	 * Passed as the which argument of ClickListener.onClick.
	 */
	public static int RESULT_OK = 1;
	public static int RESULT_CANCEL = 0;

	public UpdateDialog(Context context) {
		super(context);
	}

	public static class Builder {

		/**
		 * Used by create() both for setCancelable and to decide whether the cancel button is shown
		 * and wired.
		 */
		private boolean cancelable = true;
		private Activity context;
		private ClickCallbacks.ClickListener okListener;
		private ClickCallbacks.ClickListener cancelListener;
		private String title;
		private String content;

		public Builder(Activity context) {
			this.context = context;
		}

		public Dialog create() {
			final UpdateDialog dialog = new UpdateDialog(context);
			dialog.setCancelable(cancelable);
			// requestFeature has to come before setContentView, which is why the window feature is
			// set at the start.
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			View dialogView = LayoutInflater.from(context).inflate(
					R.layout.umeng_update_dialog, null);
			TextView dialogContent = (TextView) dialogView
					.findViewById(R.id.umeng_update_content);

			Button btnOk = (Button) dialogView.findViewById(R.id.umeng_update_id_ok);
			Button btnCancel = (Button) dialogView.findViewById(R.id.umeng_update_id_cancel);
			// 设置提示语
			String dialogContentStr = "" + content;

			// The content was joined to a string, so null content is shown as the text "null".
			dialogContent.setText(dialogContentStr);

			btnOk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// OK only notifies; the dialog stays open unless the listener dismisses it.
					if (okListener != null)
						okListener.onClick(dialog, UpdateDialog.RESULT_OK);
				}
			});
			// When not cancelable, the cancel button is hidden, leaving OK as the only button.
			if(cancelable){
				btnCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (cancelListener != null)
							cancelListener.onClick(dialog, UpdateDialog.RESULT_CANCEL);
						// Runs after the listener, so the listener is called while the dialog is
						// still showing.
						dialog.dismiss();
					}
				});
			} else {
				btnCancel.setVisibility(View.GONE);
			}

			dialog.setContentView(dialogView);
			return dialog;
		}

		public Builder setOkListener(ClickCallbacks.ClickListener listener) {
			// A null listener is ignored and any earlier one is kept.
			if (null != listener)
				this.okListener = listener;
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setCancelListener(ClickCallbacks.ClickListener actionYesListener) {
			if (null != actionYesListener)
				this.cancelListener = actionYesListener;
			return this;
		}

		public Builder setContent(String content) {
			this.content = content;
			return this;
		}
	}

	/**
	 * Only a container for the nested listener type.
	 */
	public static interface ClickCallbacks {
		public static interface ClickListener {
			/**
			 *
			 * @param dialog
			 * @param which
			 *          UpdateDialog.RESULT_OK or UpdateDialog.RESULT_CANCEL
			 */
			public void onClick(Dialog dialog, final int which);
		}
	}
}
