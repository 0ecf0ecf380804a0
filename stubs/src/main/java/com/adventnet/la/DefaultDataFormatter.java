// Stand-in for the log-analysis framework's value formatter (sibling product): a duration in
// seconds as hours, minutes and seconds.
package com.adventnet.la;

public class DefaultDataFormatter
{
    public String formatDuration(int seconds)
    {
        return (seconds / 3600) + " Hrs " + (seconds % 3600 / 60) + " Mins " + (seconds % 60) + " Secs";
    }
}
