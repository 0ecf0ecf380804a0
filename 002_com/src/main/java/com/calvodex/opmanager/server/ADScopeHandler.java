package com.calvodex.opmanager.server;

import java.util.List;
import java.util.Map;

/**
 * A product's part of an Active Directory domain's sign-on settings: what a domain (or one of its
 * group filters) may see in the product, taken from the settings' map when the domain is added or
 * changed.
 */
public interface ADScopeHandler {

    void addADAuthConfig(Map paramsMap, long domainId, List filterIds) throws Exception;

    void updateADAuthConfig(Map paramsMap, long domainId, long filterID) throws Exception;
}
