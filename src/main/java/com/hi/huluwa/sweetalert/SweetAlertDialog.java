/*
 * Builds the whole dialog view tree in the constructor: a vertical white panel with rounded
 * corners that holds a title, a content text and a row with two buttons of equal weight. The title
 * and content start hidden and appear only once given non-empty text, and the cancel button stays
 * hidden until showCancelButton(true). Both buttons share one click handler, which picks the
 * confirm or the cancel listener by checking which view was clicked. Because the views exist from
 * the constructor on, the setters act at once, whether or not the dialog is showing.
 */
package com.hi.huluwa.sweetalert;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A rounded alert with a title, a text and up to two buttons, built in code. The setters can be
 * chained and called before or after show(). A button without a listener dismisses the dialog.
 */
public class SweetAlertDialog extends Dialog {

	/**
	 * Receives the dialog itself, so a listener can change it or dismiss it; once a listener is
	 * set, it replaces the default dismiss.
	 */
	public interface OnSweetClickListener {
		void onClick(SweetAlertDialog sweetAlertDialog);
	}

	/**
	 * Of the alert type values, only WARNING_TYPE changes anything, and it changes only the title
	 * colour; any other value gives the normal title.
	 */
	public static final int NORMAL_TYPE = 0;
	public static final int WARNING_TYPE = 3;

	private TextView titleView;
	private TextView contentView;
	private Button cancelButton;
	private Button confirmButton;
	/**
	 * Both listeners stay null until set, and while a listener is null its button dismisses the
	 * dialog.
	 */
	private OnSweetClickListener cancelListener;
	private OnSweetClickListener confirmListener;

	public SweetAlertDialog(Context context) {
		this(context, NORMAL_TYPE);
	}

	/**
	 * alertType is read once, only to pick the title colour through titleColor.
	 */
	public SweetAlertDialog(Context context, int alertType) {
		super(context);
		// The no-title feature has to be requested before setContentView, or the window throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Sizes are given in dp and converted to px: at density 2.0, pad is 40 px, the minimum
		// width 560 px and the corner radius 16 px.
		float density = context.getResources().getDisplayMetrics().density;
		int pad = (int) (20 * density);

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(pad, pad, pad, pad);
		root.setMinimumWidth((int) (280 * density));
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.WHITE);
		bg.setCornerRadius(8 * density);
		root.setBackground(bg);

		titleView = new TextView(context);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		titleView.setTypeface(Typeface.DEFAULT_BOLD);
		titleView.setGravity(Gravity.CENTER);
		titleView.setTextColor(titleColor(alertType));
		// Stays GONE until setTitleText gets non-empty text, so a dialog without a title leaves no
		// empty gap.
		titleView.setVisibility(View.GONE);
		root.addView(titleView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		contentView = new TextView(context);
		contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		contentView.setGravity(Gravity.CENTER);
		contentView.setTextColor(0xFF575757);
		// Adds half the outer padding above and below the text, which is 10 dp.
		contentView.setPadding(0, pad / 2, 0, pad / 2);
		contentView.setVisibility(View.GONE);
		root.addView(contentView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		buttons.setGravity(Gravity.CENTER);
		cancelButton = new Button(context);
		cancelButton.setText("取消");
		cancelButton.setVisibility(View.GONE);
		// Both buttons get the same listener, buttonClick, which tells them apart by identity.
		cancelButton.setOnClickListener(buttonClick);
		confirmButton = new Button(context);
		confirmButton.setText("确定");
		confirmButton.setOnClickListener(buttonClick);
		// Each button has width 0 and weight 1, so the visible buttons split the row evenly; while
		// cancel is GONE, confirm takes the whole width.
		buttons.addView(cancelButton, new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(confirmButton, new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		root.addView(buttons, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		setContentView(root);
		// Transparent window, so the rounded corners show.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	/**
	 * Every type other than WARNING_TYPE, unknown values included, gets the same grey as the
	 * content text.
	 */
	private static int titleColor(int alertType) {
		return alertType == WARNING_TYPE ? 0xFFF0AD4E : 0xFF575757;
	}

	public SweetAlertDialog setTitleText(String text) {
		titleView.setText(text);
		// TextUtils.isEmpty is true for both null and "", so either one hides the title again.
		titleView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
		return this;
	}

	public SweetAlertDialog setContentText(String text) {
		contentView.setText(text);
		contentView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
		return this;
	}

	/**
	 * Changes only the label; whether the button shows is set separately with showCancelButton.
	 */
	public SweetAlertDialog setCancelText(String text) {
		cancelButton.setText(text);
		return this;
	}

	public SweetAlertDialog setConfirmText(String text) {
		confirmButton.setText(text);
		return this;
	}

	public SweetAlertDialog showCancelButton(boolean show) {
		cancelButton.setVisibility(show ? View.VISIBLE : View.GONE);
		return this;
	}

	public SweetAlertDialog setCancelClickListener(OnSweetClickListener listener) {
		cancelListener = listener;
		return this;
	}

	public SweetAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
		confirmListener = listener;
		return this;
	}

	/**
	 * As an instance field initializer, this runs before the constructor body, so it is already
	 * set when the constructor hands it to the buttons.
	 */
	private final View.OnClickListener buttonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Any view that is not confirmButton is treated as the cancel button.
			OnSweetClickListener listener = v == confirmButton ? confirmListener : cancelListener;
			if (listener != null) {
				// With a listener set, the dialog stays open unless the listener dismisses it.
				listener.onClick(SweetAlertDialog.this);
			} else {
				dismiss();
			}
		}
	};
}
