// A small stand-in written for this project for the GraphView library (com.jjoe64.graphview):
// only the members that GsensorActivity calls. The library itself is not served here.
package com.jjoe64.graphview;

import com.jjoe64.graphview.GraphView.GraphViewData;

/** One line of a graph: its points in x order. */
public class GraphViewSeries {

	final GraphViewData[] values;

	public GraphViewSeries(GraphViewData[] values) {
		this.values = values != null ? values : new GraphViewData[0];
	}
}
