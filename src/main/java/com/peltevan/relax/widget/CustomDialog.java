/*
 * Builder gathers the title and button texts as string resource ids, plus the message as a string
 * and one click listener per button. create inflates R.layout.dialog, fills the two text views,
 * binds both buttons and makes the layout the dialog's content. Each button calls its listener
 * with the dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE, so one listener can serve both.
 */
package com.peltevan.relax.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.peltevan.relax.R;

/**
 * A dialog in the app's own look (R.layout.dialog, R.style.DialogTheme): a title, a message and
 * two buttons, each calling its listener. Dismissing is the listener's business.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {

		private Context context;
		/**
		 * Title and both button texts are resource ids looked up by setText(int), so create needs
		 * all three set to real string resources.
		 */
		private int title;
		private String message;
		private int positiveText;
		private int negativeText;
		/**
		 * Both listeners are expected to be set, because each button's click calls its listener
		 * directly.
		 */
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(int title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(int text,
				DialogInterface.OnClickListener listener) {
			this.positiveText = text;
			this.positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int text,
				DialogInterface.OnClickListener listener) {
			this.negativeText = text;
			this.negativeListener = listener;
			return this;
		}

		public CustomDialog create() {
			CustomDialog dialog = new CustomDialog(context, R.style.DialogTheme);
			// Inflated with no parent. setContentView then places the layout in the dialog's
			// window.
			View layout = LayoutInflater.from(context).inflate(R.layout.dialog, null);
			((TextView) layout.findViewById(R.id.tv_title)).setText(title);
			((TextView) layout.findViewById(R.id.tv_message)).setText(message);
			bindButton(layout, R.id.btn_positive, positiveText, positiveListener,
					dialog, DialogInterface.BUTTON_POSITIVE);
			bindButton(layout, R.id.btn_negative, negativeText, negativeListener,
					dialog, DialogInterface.BUTTON_NEGATIVE);
			dialog.setContentView(layout);
			return dialog;
		}

		private void bindButton(View layout, int id, int text,
				final DialogInterface.OnClickListener listener,
				final Dialog dialog, final int which) {
			Button button = (Button) layout.findViewById(id);
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// which lets a shared listener tell the two buttons apart.
					listener.onClick(dialog, which);
				}
			});
		}
	}
}
