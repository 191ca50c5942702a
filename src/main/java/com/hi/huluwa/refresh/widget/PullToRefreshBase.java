package com.hi.huluwa.refresh.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A vertical layout holding a header, the refreshable view and a footer. Pulling the view down
 * while it is at its top (or up at its bottom) past a threshold and releasing calls
 * onRefresh(MODE_PULL_DOWN) (or MODE_PULL_UP); the header (or footer) then shows "正在刷新..." until
 * onRefreshComplete().
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener {
		/** showMode MODE_PULL_DOWN: pulled down from the header, MODE_PULL_UP: up from the footer. */
		void onRefresh(int showMode);
	}

	private static final int MODE_NONE = 0;
	public static final int MODE_PULL_DOWN = 1;
	public static final int MODE_PULL_UP = 2;

	protected T mRefreshableView;
	private TextView headerView;
	private TextView footerView;
	private OnRefreshListener mOnRefreshListener;

	private final int touchSlop;
	private final int refreshDistance;
	private float initialX, initialY;
	private int dragMode = MODE_NONE;
	private boolean refreshing;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		refreshDistance = (int) (60 * getResources().getDisplayMetrics().density);

		headerView = createIndicator(context);
		addView(headerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		footerView = createIndicator(context);
		addView(footerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	private TextView createIndicator(Context context) {
		TextView tv = new TextView(context);
		int pad = (int) (10 * getResources().getDisplayMetrics().density);
		tv.setPadding(pad, pad, pad, pad);
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(Color.GRAY);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		tv.setVisibility(GONE);
		return tv;
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the view shows its first item at the top. */
	protected abstract boolean isReadyForPullDown();

	/** True when the view shows its last item at the bottom. */
	protected abstract boolean isReadyForPullUp();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	/** Hides the header and footer and allows the next pull. */
	public void onRefreshComplete() {
		refreshing = false;
		dragMode = MODE_NONE;
		headerView.setVisibility(GONE);
		footerView.setVisibility(GONE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return trackDrag(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		trackDrag(ev);
		// Keep receiving the gesture from the down event on (when no child took it).
		return true;
	}

	/** Follows a gesture; returns true while it is a pull that this layout handles. */
	private boolean trackDrag(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			initialX = ev.getX();
			initialY = ev.getY();
			dragMode = MODE_NONE;
			return false;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - initialY;
			if (dragMode == MODE_NONE) {
				if (refreshing || Math.abs(dy) <= touchSlop
						|| Math.abs(dy) <= Math.abs(ev.getX() - initialX)) {
					return false;
				}
				if (dy > 0 && isReadyForPullDown()) {
					dragMode = MODE_PULL_DOWN;
				} else if (dy < 0 && isReadyForPullUp()) {
					dragMode = MODE_PULL_UP;
				} else {
					return false;
				}
			}
			boolean down = dragMode == MODE_PULL_DOWN;
			float pulled = down ? dy : -dy;
			TextView indicator = down ? headerView : footerView;
			if (pulled <= 0) {
				indicator.setVisibility(GONE);
			} else {
				indicator.setText(pulled >= refreshDistance ? "松开刷新"
						: (down ? "下拉刷新" : "上拉刷新"));
				indicator.setVisibility(VISIBLE);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragMode == MODE_NONE) {
				return false;
			}
			int mode = dragMode;
			dragMode = MODE_NONE;
			float released = mode == MODE_PULL_DOWN ? ev.getY() - initialY : initialY - ev.getY();
			if (ev.getActionMasked() == MotionEvent.ACTION_UP && released >= refreshDistance) {
				refreshing = true;
				TextView shown = mode == MODE_PULL_DOWN ? headerView : footerView;
				shown.setText("正在刷新...");
				shown.setVisibility(VISIBLE);
				if (mOnRefreshListener != null) {
					mOnRefreshListener.onRefresh(mode);
				}
			} else {
				headerView.setVisibility(GONE);
				footerView.setVisibility(GONE);
			}
			return true;
		default:
			return dragMode != MODE_NONE;
		}
	}
}
