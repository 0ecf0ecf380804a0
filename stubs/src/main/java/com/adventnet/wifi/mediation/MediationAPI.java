// Stand-in for the mediation library's configuration API: it checks a configuration's inputs (a
// refused input throws InvalidInputsException with its codes) and would then write the
// configuration to the device over SNMP; devices are outside servers, so a configuration with valid
// inputs meets the library's "no answer" error.
package com.adventnet.wifi.mediation;

import com.adventnet.wifi.mediation.beans.AbstractBean;
import com.adventnet.wifi.mediation.exception.InvalidInputsException;

import java.util.ArrayList;
import java.util.List;

public class MediationAPI
{
    public static void configureAccessPoint(Device device, AbstractBean bean) throws Exception
    {
        List<Integer> errors = new ArrayList<>();
        if (device.getAddress() == null || device.getAddress().trim().isEmpty()) {
            errors.add(InvalidInputsException.NO_DEVICE_ADDRESS);
        }
        errors.addAll(bean.validate());
        if (!errors.isEmpty()) {
            int[] codes = new int[errors.size()];
            for (int i = 0; i < codes.length; i++) {
                codes[i] = errors.get(i);
            }
            throw new InvalidInputsException(codes);
        }
        throw new java.io.IOException("No response from " + device.getAddress() + ":" + device.getSNMPCredentials().getPort());
    }
}
