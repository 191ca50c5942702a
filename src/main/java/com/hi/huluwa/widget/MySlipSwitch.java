package com.hi.huluwa.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch drawn from a background and a knob drawable. The knob sits left when off and
 * right when on; the "on" background is tinted green (callers may pass one image for both).
 */
public class MySlipSwitch extends View {

	public interface OnSwitchListener {
		void onSwitched(boolean isSwitchOn);
	}

	private static final int COLOR_ON = 0xFF4CD964;
	private static final int COLOR_OFF = 0xFFC8C8C8;

	private Drawable bkgOn, bkgOff, slipBtn;
	private boolean switchOn;
	private OnSwitchListener onSwitchListener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();

	public MySlipSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	/** Loads the drawables; the same resource may be given for both backgrounds. */
	public void setImageResource(int bkgOnId, int bkgOffId, int slipBtnId) {
		bkgOn = load(bkgOnId, COLOR_ON);
		bkgOff = load(bkgOffId, 0);
		slipBtn = load(slipBtnId, 0);
		requestLayout();
		invalidate();
	}

	private Drawable load(int resId, int tint) {
		if (resId == 0) {
			return null;
		}
		// mutate() so that the tint does not reach other users of the same resource
		Drawable d = getContext().getDrawable(resId).mutate();
		if (tint != 0) {
			// Keeps the drawable's shape, in the tint colour.
			d.setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_ATOP));
		}
		return d;
	}

	public void setSwitchState(boolean on) {
		switchOn = on;
		invalidate();
	}

	public boolean getSwitchState() {
		return switchOn;
	}

	public void setOnSwitchListener(OnSwitchListener listener) {
		onSwitchListener = listener;
	}

	@Override
	public boolean performClick() {
		super.performClick();
		boolean newState = !switchOn;
		// With a listener, the listener decides when to store the new state (it may ask first).
		if (onSwitchListener != null) {
			onSwitchListener.onSwitched(newState);
		} else {
			setSwitchState(newState);
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		int w = (int) (60 * density);
		int h = (int) (30 * density);
		Drawable bkg = bkgOff != null ? bkgOff : bkgOn;
		if (bkg != null && bkg.getIntrinsicWidth() > 0 && bkg.getIntrinsicHeight() > 0) {
			w = bkg.getIntrinsicWidth();
			h = bkg.getIntrinsicHeight();
		}
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		Drawable bkg = switchOn ? bkgOn : bkgOff;
		if (bkg != null) {
			bkg.setBounds(0, 0, w, h);
			bkg.draw(canvas);
		} else {
			paint.setColor(switchOn ? COLOR_ON : COLOR_OFF);
			rect.set(0, 0, w, h);
			canvas.drawRoundRect(rect, h / 2f, h / 2f, paint);
		}

		// The knob keeps its aspect ratio at the view's height.
		int knobW = h;
		if (slipBtn != null && slipBtn.getIntrinsicWidth() > 0 && slipBtn.getIntrinsicHeight() > 0) {
			knobW = Math.min(w, slipBtn.getIntrinsicWidth() * h / slipBtn.getIntrinsicHeight());
		}
		int left = switchOn ? w - knobW : 0;
		if (slipBtn != null) {
			slipBtn.setBounds(left, 0, left + knobW, h);
			slipBtn.draw(canvas);
		} else {
			paint.setColor(Color.WHITE);
			canvas.drawCircle(left + knobW / 2f, h / 2f, Math.min(knobW, h) / 2f - 2, paint);
		}
	}
}
