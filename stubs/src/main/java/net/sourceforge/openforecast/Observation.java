// Stand-in for the OpenForecast library's Observation (net.sourceforge.openforecast, not served by Maven Central).
package net.sourceforge.openforecast;

import java.util.HashMap;
import java.util.Map;

public class Observation implements DataPoint {
    private double dependentValue;
    private final Map<String, Double> independentValues = new HashMap<String, Double>();

    public Observation(double dependentValue) {
        this.dependentValue = dependentValue;
    }

    public void setDependentValue(double value) {
        dependentValue = value;
    }

    public double getDependentValue() {
        return dependentValue;
    }

    public void setIndependentValue(String name, double value) {
        independentValues.put(name, value);
    }

    public double getIndependentValue(String name) {
        Double value = independentValues.get(name);
        if (value == null) {
            throw new IllegalArgumentException("No independent value " + name);
        }
        return value;
    }
}
