/*
 * Extracts target and LUN identifiers from ESX 4 multipath names. A Fibre Channel pattern is used
 * when the transport is a HostFibreChannelTargetTransport and a block-path pattern otherwise; both
 * overrides delegate the match to matchPattern.
 */
package com.calvodex.opmanager.vservers.converters;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.vmware.vim25.HostFibreChannelTargetTransport;
import com.vmware.vim25.HostTargetTransport;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VHostHBAPropsConverterForESX4 extends VHostHBAPropsConverter {

    @Override
    protected String getMultipathTargetIdentifier(HostTargetTransport targetTransport, String multipathName) {
        String fcTargetTypePattern = "fc\\..*?-fc\\.(.*)?-.*";
        String blockTargetTypePattern = "vmhba\\d+:C\\d+:T(\\d+):L\\d+";

        String pattern = blockTargetTypePattern;
        if (targetTransport instanceof HostFibreChannelTargetTransport) {
            pattern = fcTargetTypePattern;
        }
        // For example, the block name vmhba1:C0:T3:L5 yields 3, and the FC name
        // fc.a:b-fc.c:d-naa.1 yields c:d, because the greedy group backs off to the last hyphen.
        String multipathTargetId = matchPattern(multipathName, pattern);
        if (multipathTargetId == null) {
            OpManagerLogger.printLog(1, "[vimonitor.exception] VHOST HBA : ESX4 multipathTargetId is null for : "+multipathName+" and pattern : "+pattern);
        }
        return multipathTargetId;
    }

    @Override
    protected String getMultipathLunIdentifier(HostTargetTransport targetTransport, String multipathName) {
        String fcTargetTypePattern = "fc\\..*?-fc\\..*?-(.*)";
        String blockTargetTypePattern = "(\\w+\\.vmhba\\d+:C\\d+:T\\d+:L\\d+)";

        String pattern = blockTargetTypePattern;
        if (targetTransport instanceof HostFibreChannelTargetTransport) {
            pattern = fcTargetTypePattern;
        }
        // For FC the group is everything after the hyphen that follows the second fc. segment, so
        // naa.1 is taken from the name above; the block pattern returns a whole token such as
        // xyz.vmhba1:C0:T3:L5.
        return matchPattern(multipathName, pattern);
    }

    private String matchPattern(String multipathName, String targetTypePattern) {
        String result = null;
        // The pattern is compiled case-insensitively on each call. find() lets it match anywhere
        // in the name, and null is returned when nothing matches.
        Pattern pattern = Pattern.compile(targetTypePattern, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(multipathName);
        if (matcher.find()) {
            result = matcher.group(1);
        }
        return result;
    }

}
