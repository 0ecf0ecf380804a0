// Stand-in for the OpenForecast library's DataSet (net.sourceforge.openforecast, not served by Maven Central):
// the observed data points a model is fitted to.
package net.sourceforge.openforecast;

import java.util.ArrayList;

public class DataSet extends ArrayList<DataPoint> {
}
