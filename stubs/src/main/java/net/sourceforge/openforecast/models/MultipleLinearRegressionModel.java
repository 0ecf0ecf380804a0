// Stand-in for the OpenForecast library's multiple linear regression model (net.sourceforge.openforecast, not served
// by Maven Central): fits y = a + b1*x1 + ... + bk*xk to the data set by least squares and forecasts from it.
package net.sourceforge.openforecast.models;

import net.sourceforge.openforecast.DataPoint;
import net.sourceforge.openforecast.DataSet;

public class MultipleLinearRegressionModel {
    private final String[] names;
    private double[] coefficients;

    public MultipleLinearRegressionModel(String[] independentVariables) {
        this.names = independentVariables.clone();
    }

    public void init(DataSet data) {
        int k = names.length + 1;
        double[][] a = new double[k][k + 1];
        for (DataPoint p : data) {
            double[] row = new double[k];
            row[0] = 1;
            for (int i = 1; i < k; i++) {
                row[i] = p.getIndependentValue(names[i - 1]);
            }
            for (int i = 0; i < k; i++) {
                for (int j = 0; j < k; j++) {
                    a[i][j] += row[i] * row[j];
                }
                a[i][k] += row[i] * p.getDependentValue();
            }
        }
        coefficients = solve(a, k);
    }

    /** Gaussian elimination with partial pivoting; NaN coefficients when the system is singular. */
    private static double[] solve(double[][] a, int k) {
        double[] x = new double[k];
        for (int c = 0; c < k; c++) {
            int pivot = c;
            for (int r = c + 1; r < k; r++) {
                if (Math.abs(a[r][c]) > Math.abs(a[pivot][c])) {
                    pivot = r;
                }
            }
            double[] t = a[c];
            a[c] = a[pivot];
            a[pivot] = t;
            if (Math.abs(a[c][c]) < 1e-12 * Math.max(1, Math.abs(a[c][k]))) {
                java.util.Arrays.fill(x, Double.NaN);
                return x;
            }
            for (int r = 0; r < k; r++) {
                if (r != c) {
                    double f = a[r][c] / a[c][c];
                    for (int j = c; j <= k; j++) {
                        a[r][j] -= f * a[c][j];
                    }
                }
            }
        }
        for (int i = 0; i < k; i++) {
            x[i] = a[i][k] / a[i][i];
        }
        return x;
    }

    public double forecast(DataPoint point) {
        // Calling forecast before init throws IllegalStateException in this stub, whereas
        // OpenForecast throws its own ModelNotInitializedException.
        if (coefficients == null) {
            throw new IllegalStateException("Model not initialised");
        }
        double y = coefficients[0];
        for (int i = 0; i < names.length; i++) {
            y += coefficients[i + 1] * point.getIndependentValue(names[i]);
        }
        point.setDependentValue(y);
        return y;
    }
}
