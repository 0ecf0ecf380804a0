/*
 * Port-group form of VNICTeamConverter: it takes the same constructor arguments, replaces the NIC
 * team id provider after the super constructor runs, and reports "pg" as its key prefix, the
 * prefix VPortGroupConverter reads back in "pgnicTeamId".
 */
package com.calvodex.opmanager.vservers.converters;

import com.calvodex.opmanager.vservers.dataproviders.VPortGroupNICTeamIdProvider;

import java.util.Map;

public class VPortGroupNICTeamConverter extends VNICTeamConverter{

    public VPortGroupNICTeamConverter(String templateKey, Map deviceRawProp, Map deviceParsedProp, Map deviceDBProp , Map criteriaMap) {
        super(templateKey, deviceRawProp, deviceParsedProp, deviceDBProp, criteriaMap);
        nicTeamIdProvider = VPortGroupNICTeamIdProvider.getInstance();
    }

    @Override
    public String getNICTeamKeyPrefix() {
        return "pg";
    }

}
