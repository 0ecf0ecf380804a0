// Stand-in for the configuration manager add-on's scope lookups (a sibling product, not installed here): it keeps no
// configlet audits, schedules, change rules, drafts, resource policies or custom terminal devices for any user.
package com.adventnet.ncm.api;

import java.util.ArrayList;

public class NCMScopeUtil
{
    private static final NCMScopeUtil INSTANCE = new NCMScopeUtil();

    public static NCMScopeUtil getInstance() { return INSTANCE; }

    public ArrayList getUserConfigletAudits(Long userId) { return new ArrayList(); }

    public ArrayList getSchedulesForUser(Long userId) { return new ArrayList(); }

    public ArrayList getChangeRulesForUser(Long userId) { return new ArrayList(); }

    public ArrayList getCustomTerminalDevicesForUser(Long userId) { return new ArrayList(); }

    /** The device (resource) of a configuration draft: there are no drafts, so none. */
    public Long getResourceForDraft(Long draftId) { return null; }

    public ArrayList getResourcesForDrafts(long[] draftIds) { return new ArrayList(); }

    public Long getResourceFromResPolicy(Long resPolicyId) { return null; }
}
