/*
 * Builds a themed alert dialog. The nested Builder collects a title, subtitle, message, up to two
 * buttons and an optional custom view, and create() applies them to a freshly inflated layout.
 * Builder setters store a value and return the builder so calls chain, and the resource-id
 * overloads resolve text through the builder's context at call time. create() hides each piece
 * left null and reshapes the button row so a lone remaining button spans the full width. Showing
 * the dialog then widens its window to 85% of the display width.
 */
package cn.lanrabex.social.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lanrabex.social.R;

public class GAlertDialog extends Dialog {
	
	/**
	 * Sizing runs after super.show(), so it changes the attributes of the window now on screen and
	 * overrides the theme's width. For example, a 1080-pixel display gives (int)(1080 * 0.85) =
	 * 918. Only the width is changed, and it is recomputed on every show().
	 */
	@Override
	public void show() {
		super.show();
		// 设置dialog的宽度
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams p = getWindow().getAttributes();
		p.width = (int) (display.getWidth() * 0.85); // 宽度
		getWindow().setAttributes(p);
	}

	public GAlertDialog(Context context, int theme) {
		super(context, theme);
	}

	public GAlertDialog(Context context) {
		super(context);
	}

	/**
	 * Looks up the framework message id in the current content view. It only has an effect if the
	 * shown layout contains a TextView with android.R.id.message; otherwise the call does nothing.
	 */
	public void setMessage(CharSequence msg){
		TextView tvMsg = ((TextView) findViewById(android.R.id.message));
		if (tvMsg != null) {
			tvMsg.setText(msg);
		}
	}

	/**
	 * Helper class for creating a custom dialog
	 */

	public static class Builder {
		private Context context;
		private CharSequence title;
		private CharSequence message;
		private CharSequence subTitle;
		private CharSequence positiveButtonText;
		private CharSequence negativeButtonText;
		private View view;
		/**
		 * Package-private and read by create()'s click listener at click time, not at create time.
		 * A null listener means the button only dismisses the dialog.
		 */
		DialogInterface.OnClickListener positiveButtonClickListener;
		DialogInterface.OnClickListener negativeButtonClickListener;
		/**
		 * Defaults to true, so the back key cancels the dialog unless setCancelable(false) is
		 * called; create() passes the value on.
		 */
		private boolean cancelable = true;

		public Builder(Context context) {
			this.context = context;
		}

		
		/**
		 * Set the Dialog message from String
		 */
		public Builder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}

		/**
		 * Set the Dialog message from resource
		 */
		public Builder setMessage(int message) {
			// getText keeps any styling the string resource carries, which a plain String would
			// lose.
			this.message = context.getText(message);
			return this;
		}

		/**
		 * Set the Dialog title from resource
		 */
		public Builder setTitle(int title) {
			this.title = context.getText(title);
			return this;
		}

		/**
		 * Set the Dialog title from String
		 */

		public Builder setTitle(CharSequence title) {
			this.title = title;
			return this;
		}

		public Builder setSubTitle(int subTitle) {
			this.subTitle = context.getText(subTitle);
			return this;

		}

		/**
		 * Set the title subhead
		 */
		public Builder setSubTitle(CharSequence subTitle) {
			this.subTitle = subTitle;
			return this;
		}
		
		/**
		 * set the view in custom
		 */
		public Builder setView(View v) {
			this.view = v;
			return this;
		}

		/**
		 * set  the view Cancelable
		 */
		public Builder setCancelable(boolean cancle) {
			this.cancelable = cancle;
			return this;
		}
		
		/**
		 * Set the positive button resource and it's listener
		 */
		public Builder setPositiveButton(int positiveButtonText,
				DialogInterface.OnClickListener listener) {
			// Resolves the resource text now and delegates, so both overloads end in the same
			// fields.
			return setPositiveButton(context.getText(positiveButtonText),
					listener);
		}

		public Builder setPositiveButton(CharSequence positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		/**
		 * Set the negative button resource and it's listener
		 */
		public Builder setNegativeButton(int negativeButtonText,
				DialogInterface.OnClickListener listener) {

			// Resolves the resource text now and delegates, mirroring setPositiveButton.
			return setNegativeButton(context.getText(negativeButtonText),
					listener);
		}

		public Builder setNegativeButton(CharSequence negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		/**
		 * Each call inflates a new layout and a new dialog, so one builder can produce several
		 * dialogs; they all share the builder's text values and listeners.
		 */
		public GAlertDialog create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			final GAlertDialog dialog = new GAlertDialog(context,
					R.style.gAlertDialogTheme);
			View layout = inflater.inflate(R.layout.gg_dialog_alert, null);
			dialog.setContentView(layout);
			
			View midLine = layout.findViewById(R.id.mid_line);
			View horMidLine = layout.findViewById(R.id.hor_mid_line);
			
			TextView tvTitle = ((TextView) layout
					.findViewById(R.id.g_alert_dialog_title));
			
			tvTitle.getPaint().setFakeBoldText(true);
			
			final TextView tvSubtitle = ((TextView) layout
					.findViewById(R.id.g_alert_dialog_subtitle));
			TextView tvMessage = ((TextView) layout
					.findViewById(R.id.g_alert_dialog_message));
			
			// if button is null ,then set it invisible
			Button btnOK = (Button) layout.findViewById(R.id.button_ok);
			Button btnCancel = (Button) layout.findViewById(R.id.button_cancel);
			

			Button btnTemp = (Button) layout
					.findViewById(R.id.button_temp);

			View noButtonBgTemp = (View)layout.findViewById(R.id.no_button_dialog_bg_temp);

			LinearLayout mainContent = (LinearLayout) layout.findViewById(R.id.layout_dialog_content);
			
			final FrameLayout frameView = (FrameLayout) layout.findViewById(R.id.frame_view);
			
			// Lets links inside the message text respond to taps.
			tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
			
			// set the confirm button
			
			View.OnClickListener clickListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Both branches dismiss after the listener returns, so a listener cannot keep
					// the dialog open. The listener receives the dialog and BUTTON_POSITIVE or
					// BUTTON_NEGATIVE as its which argument.
					int viewId = v.getId();
					
					if (viewId == R.id.button_ok) {
						
						if (positiveButtonClickListener!= null) {
							positiveButtonClickListener.onClick(dialog,
									DialogInterface.BUTTON_POSITIVE);
							dialog.dismiss();
						} else {
							dialog.dismiss();
						}
					}
					if (viewId == R.id.button_cancel) {
						
						if (negativeButtonClickListener != null) {
							negativeButtonClickListener.onClick(dialog,
									DialogInterface.BUTTON_NEGATIVE);
							dialog.dismiss();
						} else {
							dialog.dismiss();
						}
					}
				}
			};
			
			if (title != null) {
				
				tvTitle.setText(title);
			}else {
				// With no title, the message gets weight 1 and raw pixel margins of 35 on top and
				// 5 below to fill the space the title leaves.
				tvTitle.setVisibility(View.GONE);
				LinearLayout.LayoutParams msgLpr = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
				msgLpr.setMargins(0, 35, 0, 5);
				tvMessage.setLayoutParams(msgLpr);
			}
			if (subTitle != null) {
				
				tvSubtitle.setText(subTitle);
			}else {
				tvSubtitle.setVisibility(View.GONE);
			}
			if (positiveButtonText != null) {
				
				btnOK.setText(positiveButtonText);
				btnOK.setOnClickListener(clickListener);
			} else {
				// 取消按钮没有数据的情况
				if (negativeButtonText == null) {
					horMidLine.setVisibility(View.GONE);
					mainContent.setBackgroundDrawable(noButtonBgTemp.getBackground());
				}
				
				// With no positive text, the OK button and the divider between the buttons are
				// hidden. The cancel button is stretched to full width and given btnTemp's
				// background, so it is styled as a single button.
				midLine.setVisibility(View.GONE);
				btnOK.setVisibility(View.GONE);
				btnOK.getPaint().setFakeBoldText(false);
				btnCancel.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				btnCancel.setBackgroundDrawable(btnTemp.getBackground());
			}
			
			// set the cancel button
			if (negativeButtonText != null) {
				
				btnCancel.setText(negativeButtonText);
				btnCancel.setOnClickListener(clickListener);
			} else {
				// Mirror of the positive case: with no negative text, the OK button alone fills
				// the row with btnTemp's background.
				midLine.setVisibility(View.GONE);
				btnCancel.setVisibility(View.GONE);
				btnOK.getPaint().setFakeBoldText(false);
				btnOK.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				btnOK.setBackgroundDrawable(btnTemp.getBackground());
			}
			// set the content message
			if (message != null) {
				tvMessage.setText(message);
			} else {
				tvMessage.setVisibility(View.GONE);
			}
			// add the content view to the dialog body
			if (this.view != null) {
				frameView.setVisibility(View.VISIBLE);
				
				frameView.addView(this.view);
			}
			dialog.setContentView(layout);
			dialog.setCancelable(cancelable);
			return dialog;
		}

		/**
		 * Creates and shows in one step, returning the dialog so the caller can dismiss or update
		 * it later.
		 */
		public GAlertDialog show() {
			GAlertDialog dialog = create();
			dialog.show();
			return dialog;
		}
	}

}
