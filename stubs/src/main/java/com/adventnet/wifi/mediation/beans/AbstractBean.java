// Stand-in for the mediation library's configuration bean: a table of named settings written to the
// device, with the checks of its inputs.
package com.adventnet.wifi.mediation.beans;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractBean
{
    /** The inputs' error codes (InvalidInputsException); empty when all are valid. */
    public List<Integer> validate()
    {
        return new ArrayList<>();
    }
}
