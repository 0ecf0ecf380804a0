package com.adventnet.me.opmanager.watchdog.dc;

/**
 * A change that may end a device's data collection failures (a credential associated or updated
 * or passing its test, the device coming up, ...): the device, the protocol concerned (all of the
 * device's protocols when null), whether its suspended polls are to be resumed, and the reason.
 */
public class FailedPDBackgroundActions {

    /** The action code of the device coming up (all its protocols). */
    public static final int DEVICE_UP = 11;

    private final String deviceName;
    private final Protocols protocol;
    private final int actionCode;
    private final boolean resumePoll;
    private final String reason;

    public FailedPDBackgroundActions(String deviceName, Protocols protocol, boolean resumePoll, String reason) {
        this.deviceName = deviceName;
        this.protocol = protocol;
        this.actionCode = -1;
        this.resumePoll = resumePoll;
        this.reason = reason;
    }

    /** The device given by its MOID. */
    public FailedPDBackgroundActions(Long moID, Protocols protocol, boolean resumePoll, String reason) {
        this(com.adventnet.me.opmanager.server.util.MODBUtil.getInstance().getMONameForId(moID), protocol, resumePoll, reason);
    }

    /** A credential change of a protocol whose failures are not resumed at once (logged only). */
    public FailedPDBackgroundActions(String deviceName, Protocols protocol, String reason) {
        this(deviceName, protocol, false, reason);
    }

    /** A suspend action (actionCode, e.g. 301 no credential associated) on the device's polls of the protocol. */
    public FailedPDBackgroundActions(String deviceName, Protocols protocol, int actionCode, String reason) {
        this(deviceName, protocol, false, actionCode, reason);
    }

    /** As above, for a virtualization protocol (vmProtocol). */
    public FailedPDBackgroundActions(String deviceName, Protocols protocol, boolean vmProtocol, int actionCode, String reason) {
        this.deviceName = deviceName;
        this.protocol = protocol;
        this.actionCode = actionCode;
        this.resumePoll = false;
        this.reason = reason;
    }

    public FailedPDBackgroundActions(String deviceName, int actionCode, boolean resumePoll, String reason) {
        this.deviceName = deviceName;
        this.protocol = null;
        this.actionCode = actionCode;
        this.resumePoll = resumePoll;
        this.reason = reason;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public Protocols getProtocol() {
        return protocol;
    }

    public int getActionCode() {
        return actionCode;
    }

    public boolean isResumePoll() {
        return resumePoll;
    }

    public String getReason() {
        return reason;
    }

    public String toString() {
        return deviceName + "::" + (protocol == null ? "ALL" : protocol.name()) + "::" + reason + "::resume=" + resumePoll;
    }
}
