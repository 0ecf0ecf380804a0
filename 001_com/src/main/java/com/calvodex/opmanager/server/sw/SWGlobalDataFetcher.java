/*
 * Counts and fetches source database rows for the global migration modules: credentials, user
 * accounts, node and interface custom properties, syslog rules and trap rules. getBasicDetails
 * gives a summary of counts. collectSWData maps the module string to a GlobalModules constant and
 * fills the inherited swDO with source rows, plus local facility rows for syslog. storeSWData then
 * hands that same object to swWriter, so collectSWData must run first.
 */
package com.calvodex.opmanager.server.sw;

import com.adventnet.nms.util.NmsUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class SWGlobalDataFetcher extends SWDataFetcher {

    public SWGlobalDataFetcher(String module, String moduleType){
        super(module, moduleType);
    }

    @Override
    public Map getBasicDetails(){
        Map<String, String> globalMap = new HashMap<>();
        String query = "select COUNT(*) from Credential where CredentialOwner='Orion'";
        int credentialCount = migrationUtil.executeCount(query);
        globalMap.put(NmsUtil.GetString("webclient.swmigration.count.credential"), credentialCount+"");

        query = "select count(*) from Accounts";
        int userCount = migrationUtil.executeCount(query);
        globalMap.put(NmsUtil.GetString("webclient.swmigration.count.users"), userCount+"");

        query = "select COUNT(*) from CustomPropertyMetadata where TargetEntity='Orion.NodesCustomProperties'";
        int customPropCount = migrationUtil.executeCount(query);
        globalMap.put(NmsUtil.GetString("webclient.swmigration.count.nodeCustomProps"), customPropCount+"");

        query = "select COUNT(*) from CustomPropertyMetadata where TargetENtity='Orion.NPM.InterfacesCustomProperties'";
        customPropCount = migrationUtil.executeCount(query);
        globalMap.put(NmsUtil.GetString("webclient.swmigration.count.intfCustomProps"), customPropCount+"");

        query = "select COUNT(*) from SysLogRules";
        int syslogCount = migrationUtil.executeCount(query);
        globalMap.put(NmsUtil.GetString("webclient.swmigration.count.syslog"), syslogCount+"");

        query = "select COUNT(*) from TrapRules";
        int trapCount = migrationUtil.executeCount(query);
        globalMap.put(NmsUtil.GetString("webclient.swmigration.count.trap"), trapCount+"");

        return globalMap;
    }

    @Override
    SWDataObject collectSWData() throws Exception {
        // valueOf throws IllegalArgumentException when module does not exactly match a
        // GlobalModules constant name, so nothing is fetched in that case.
        SWConstants.GlobalModules moduleName = SWConstants.GlobalModules.valueOf(module);
        doFetch(moduleName);
        return swDO;
    }

    @Override
    Map<String, Object> storeSWData(SWDataObject swDO) throws Exception {
        // Logs both data sets and then delegates the write; the result is always an empty map.
        logger.log(Level.INFO,"OpmData : "+swDO.opmData);
        logger.log(Level.INFO,"SWData : "+swDO.swData);
        swWriter.writeData(swDO);
        return Collections.emptyMap();
    }

    private void doFetch(SWConstants.GlobalModules moduleName) throws Exception{
        List<String> queryList = null;
        switch(moduleName){
        case CREDENTIAL:
            queryList = new LinkedList<>();
            // Yields one row per credential property, ordered by credential id. A credential with
            // three properties appears as three rows, which the writer regroups by credentialid.
            queryList.add("select Credential.name as credentialname,description,credentialtype,credentialowner,credentialid,CredentialProperty.name as keyname, value, encrypted from Credential inner join CredentialProperty on Credential.ID = CredentialProperty.CredentialID where credentialowner='Orion' order by credentialid");
            swDO.query = queryList;
            migrationUtil.querySWData(swDO);
            break;
        case USERS:
            queryList = new LinkedList<>();
            queryList.add("select accountid,password,allowadmin from Accounts");
            swDO.query = queryList;
            migrationUtil.querySWData(swDO);
            break;
        case CUSTOMPROPS:
            queryList = new LinkedList<>();
            queryList.add("select "
                    + "name,columntype,maxlength,TargetEntity from CustomPropertyMetadata where TargetEntity='Orion.NodesCustomProperties' or TargetENtity='Orion.NPM.InterfacesCustomProperties'");
            swDO.query = queryList;
            migrationUtil.querySWData(swDO);
            break;
        case SYSLOG:
            queryList = new LinkedList<>();
            queryList.add("select RuleName,Facilities,Severities,MessageTypes from SysLogRules");
            swDO.query = queryList;
            // Syslog also needs the local facility rows; queryOpmData loads them into swDO before
            // the source rules are fetched.
            List<String> opmQuery = new LinkedList<>();
            opmQuery.add("select FACILITYID, FACILITYNAME from SYSLOGFACILITIES");
            swDO.opmQuery = opmQuery;
            migrationUtil.queryOpmData(swDO);
            migrationUtil.querySWData(swDO);
            break;
        case TRAP:
            queryList = new LinkedList<>();
            queryList.add("select distinct(RuleName),RuleEnabled,TestValue from TrapRules inner join TrapRulesDetail on TrapRules.TrapRuleID=TrapRulesDetail.TrapRuleID");
            swDO.query = queryList;
            migrationUtil.querySWData(swDO);
            break;
        }
    }
}
