package com.calvodex.opmanager.hardwaremonitoring.reports;

/**
 * The hardware information report (the devices' hardware details); with no rows the reports API says that
 * no hardware data is available.
 */
public abstract class HardwareInformationReport extends HardwareReport {
}
