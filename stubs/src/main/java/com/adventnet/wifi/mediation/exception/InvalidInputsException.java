// Stand-in for the wireless/IP SLA mediation library's input error: the codes of the inputs it
// refused.
package com.adventnet.wifi.mediation.exception;

public class InvalidInputsException extends Exception
{
    /** The device's address is missing. */
    public static final int NO_DEVICE_ADDRESS = 1;
    /** The operation has no target host. */
    public static final int NO_TARGET_HOST = 2;
    /** A port is out of range. */
    public static final int INVALID_PORT = 3;

    private final int[] errors;

    public InvalidInputsException(int[] errors)
    {
        super("Invalid inputs: " + java.util.Arrays.toString(errors));
        this.errors = errors;
    }

    public int[] getErrors() { return errors.clone(); }
}
