// A small stand-in written for this project for the GraphView library (com.jjoe64.graphview):
// only the members that GsensorActivity calls. The library itself is not served here.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/** A line graph that can also fill the area under each line. */
public class LineGraphView extends GraphView {

	private boolean drawBackground;
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LineGraphView(Context context, String title) {
		super(context, title);
		fillPaint.setStyle(Paint.Style.FILL);
	}

	public void setDrawBackground(boolean drawBackground) {
		this.drawBackground = drawBackground;
		invalidate();
	}

	@Override
	protected void drawSeries(Canvas canvas, float[] xs, float[] ys, int count, Paint linePaint,
			float baseY) {
		if (drawBackground && count > 1) {
			Path path = new Path();
			path.moveTo(xs[0], baseY);
			for (int i = 0; i < count; i++) {
				path.lineTo(xs[i], ys[i]);
			}
			path.lineTo(xs[count - 1], baseY);
			path.close();
			// The line colour, faded.
			fillPaint.setColor((linePaint.getColor() & 0x00FFFFFF) | 0x40000000);
			canvas.drawPath(path, fillPaint);
		}
		super.drawSeries(canvas, xs, ys, count, linePaint, baseY);
	}
}
