// A small stand-in written for this project for the GraphView library (com.jjoe64.graphview):
// only the members that GsensorActivity calls. The library itself is not served here.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A line graph: axes, the horizontal labels spread evenly under the plot, each series as a
 * polyline (x scaled from its smallest to its largest value, y from 0 to its largest value) and
 * the hint texts above the points.
 */
public class GraphView extends View {

	/** One point of a series. */
	public static class GraphViewData {
		public final double valueX;
		public final double valueY;

		public GraphViewData(double valueX, double valueY) {
			this.valueX = valueX;
			this.valueY = valueY;
		}
	}

	/** Every series has the same (default) style. */
	private static final int LINE_COLOR = 0xFF1E88E5;

	private final String title;
	private final List<GraphViewSeries> series = new ArrayList<GraphViewSeries>();
	private String[] horizontalLabels = new String[0];
	private List<Integer> hintDatas = new ArrayList<Integer>();
	private boolean showLegend;

	private final float density;
	private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint gridPaint = new Paint();
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GraphView(Context context, String title) {
		super(context);
		this.title = title;
		density = getResources().getDisplayMetrics().density;
		axisPaint.setColor(Color.DKGRAY);
		axisPaint.setStrokeWidth(density);
		gridPaint.setColor(0xFFE0E0E0);
		gridPaint.setStrokeWidth(density);
		linePaint.setStrokeWidth(3 * density);
		textPaint.setColor(Color.DKGRAY);
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
				getResources().getDisplayMetrics()));
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setHorizontalLabels(String[] labels) {
		horizontalLabels = labels != null ? labels : new String[0];
		invalidate();
	}

	public void setShowLegend(boolean showLegend) {
		this.showLegend = showLegend;
		invalidate();
	}

	public void addSeries(GraphViewSeries s) {
		series.add(s);
		invalidate();
	}

	public void removeAllSeries() {
		series.clear();
		invalidate();
	}

	/** Values written above the points, in point order (e.g. step counts); the list is kept as given. */
	public void setHintDatas(List<Integer> hints) {
		hintDatas = hints != null ? hints : new ArrayList<Integer>();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Full width by default and 250dp high, as far as the parent allows.
		int w = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				? (int) (320 * density) : MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(w, resolveSize((int) (250 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float textH = textPaint.getTextSize();
		float margin = 24 * density;
		float left = getPaddingLeft() + margin;
		float right = getWidth() - getPaddingRight() - margin;
		float top = getPaddingTop() + textH + 8 * density;
		if (!TextUtils.isEmpty(title)) {
			canvas.drawText(title, getWidth() / 2f, getPaddingTop() + textH * 1.2f, textPaint);
			top += textH * 1.5f;
		}
		float bottom = getHeight() - getPaddingBottom() - textH - 10 * density;
		if (right <= left || bottom <= top) {
			return;
		}

		// Ranges over all points: x from min to max, y from 0 (or below) to max.
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = 0, maxY = 0;
		for (GraphViewSeries s : series) {
			for (GraphViewData d : s.values) {
				if (d != null) {
					minX = Math.min(minX, d.valueX);
					maxX = Math.max(maxX, d.valueX);
					minY = Math.min(minY, d.valueY);
					maxY = Math.max(maxY, d.valueY);
				}
			}
		}
		if (maxY <= minY) {
			maxY = minY + 1;
		}
		float baseY = (float) (bottom - (0 - minY) / (maxY - minY) * (bottom - top));

		// Grid, then axes.
		for (int i = 1; i <= 4; i++) {
			float y = bottom - (bottom - top) * i / 4f;
			canvas.drawLine(left, y, right, y, gridPaint);
		}
		canvas.drawLine(left, top, left, bottom, axisPaint);
		canvas.drawLine(left, baseY, right, baseY, axisPaint);

		// Horizontal labels, spread evenly from left to right.
		int n = horizontalLabels.length;
		for (int i = 0; i < n; i++) {
			float x = n == 1 ? (left + right) / 2f : left + (right - left) * i / (n - 1);
			if (horizontalLabels[i] != null) {
				canvas.drawText(horizontalLabels[i], x, bottom + textH + 6 * density, textPaint);
			}
		}

		for (int si = 0; si < series.size(); si++) {
			GraphViewData[] values = series.get(si).values;
			float[] xs = new float[values.length];
			float[] ys = new float[values.length];
			int[] index = new int[values.length];
			int count = 0;
			for (int i = 0; i < values.length; i++) {
				GraphViewData d = values[i];
				if (d == null) {
					continue;
				}
				xs[count] = maxX > minX
						? (float) (left + (d.valueX - minX) / (maxX - minX) * (right - left)) : left;
				ys[count] = (float) (bottom - (d.valueY - minY) / (maxY - minY) * (bottom - top));
				index[count++] = i;
			}
			linePaint.setColor(LINE_COLOR);
			drawSeries(canvas, xs, ys, count, linePaint, baseY);
			// The hint of point i goes above it.
			for (int k = 0; k < count; k++) {
				int i = index[k];
				if (i < hintDatas.size() && hintDatas.get(i) != null) {
					canvas.drawText(String.valueOf(hintDatas.get(i)), xs[k],
							ys[k] - 6 * density, textPaint);
				}
			}
		}

		if (showLegend && !series.isEmpty()) {
			drawLegend(canvas, right);
		}
	}

	/** Draws the first count points as a polyline with a dot on each point. */
	protected void drawSeries(Canvas canvas, float[] xs, float[] ys, int count, Paint paint,
			float baseY) {
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				canvas.drawLine(xs[i - 1], ys[i - 1], xs[i], ys[i], paint);
			}
			canvas.drawCircle(xs[i], ys[i], 3 * density, paint);
		}
	}

	/** A colour swatch and a name per series, at the top right. */
	private void drawLegend(Canvas canvas, float right) {
		float textH = textPaint.getTextSize();
		Paint.Align align = textPaint.getTextAlign();
		textPaint.setTextAlign(Paint.Align.RIGHT);
		for (int i = 0; i < series.size(); i++) {
			float y = getPaddingTop() + textH * (i + 1.2f);
			String name = (TextUtils.isEmpty(title) ? "数据" : title) + (i + 1);
			canvas.drawText(name, right, y, textPaint);
			float end = right - textPaint.measureText(name) - 4 * density;
			linePaint.setColor(LINE_COLOR);
			canvas.drawLine(end - 16 * density, y - textH / 3, end, y - textH / 3, linePaint);
		}
		textPaint.setTextAlign(align);
	}
}
