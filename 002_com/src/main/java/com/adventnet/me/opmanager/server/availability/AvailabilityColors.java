package com.adventnet.me.opmanager.server.availability;

import java.awt.Color;

/** The colors availability charts draw the up and down shares in. */
public class AvailabilityColors {

    public static final Color UP = new Color(0x00, 0x99, 0x33);
    public static final Color DOWN = new Color(0xcc, 0x00, 0x00);
}
