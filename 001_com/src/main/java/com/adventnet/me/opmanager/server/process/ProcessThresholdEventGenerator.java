package com.adventnet.me.opmanager.server.process;

/**
 * Process threshold helper: the absolute memory of a process (in bytes) in the unit of its
 * threshold.
 */
public class ProcessThresholdEventGenerator
{
    private static ProcessThresholdEventGenerator generator = null;

    public static synchronized ProcessThresholdEventGenerator getInstance()
    {
        if (generator == null) {
            generator = new ProcessThresholdEventGenerator();
        }
        return generator;
    }

    public float convertToUnit(float bytes, String unit)
    {
        if ("KB".equalsIgnoreCase(unit)) {
            return bytes / 1024;
        } else if ("MB".equalsIgnoreCase(unit)) {
            return bytes / (1024 * 1024);
        } else if ("GB".equalsIgnoreCase(unit)) {
            return bytes / (1024 * 1024 * 1024);
        }
        return bytes;
    }
}
