// Stand-in for the statistics library's basic statistics of a series (com.zlabs.ml.statistics.BasicStatistics), which no
// registry serves: the threshold above which a value of the series is an outlier, the mean plus that many standard deviations.
package com.zlabs.ml.statistics;

public class BasicStatistics {

    private final double mean;
    private final double deviation;

    public BasicStatistics(double[] series) {
        double sum = 0;
        for (double v : series) {
            sum += v;
        }
        mean = series.length == 0 ? 0 : sum / series.length;
        double squares = 0;
        for (double v : series) {
            squares += (v - mean) * (v - mean);
        }
        deviation = series.length == 0 ? 0 : Math.sqrt(squares / series.length);
    }

    public double getThreshold(int deviations) {
        return mean + deviations * deviation;
    }
}
