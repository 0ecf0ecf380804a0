// Stand-in for the OpenForecast library's data point (net.sourceforge.openforecast, not served by Maven Central):
// one observation of a dependent value with named independent values.
package net.sourceforge.openforecast;

public interface DataPoint {
    void setDependentValue(double value);

    double getDependentValue();

    void setIndependentValue(String name, double value);

    double getIndependentValue(String name);
}
