package com.calvodex.opmanager.nutanix;

/**
 * Names of the Nutanix entities (their virtual types, like "VMware-Host" and "HyperV-Host"), of the
 * Nutanix credential type, and the error a Nutanix connection reports when a proxy is in the way.
 */
public class NutanixConstants {

    public static final String nutanix_CLUSTER = "Nutanix-Cluster";
    public static final String nutanix_HOST = "Nutanix-Host";
    public static final String nutanix_VM = "Nutanix-VM";
    public static final String nutanix_CRED_TYPE = "Nutanix";
    public static final String proxy_ENABLED = "ProxyEnabled";
}
