/*
 * Lazily parses each template's XML file on first use and caches its OID groups and instance OIDs
 * under the template name. Every public getter goes through load, so callers never need to load
 * anything first. A template with no file, or with an unreadable file, is cached with empty maps
 * and never retried, so a corrected file takes effect only in a new process. A missing group comes
 * back as an empty WLCPropertyPollOIDs, while a missing instance OID comes back as null.
 */
package com.adventnet.me.opmanager.wireless.utils;

import com.adventnet.me.opmanager.server.util.XmlUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The OIDs of each wireless template, read once from the template's file (WLCTemplate's
 * TEMPLATEFILENAME, under the conf/do directory) and kept. The file holds OIDGROUP elements (NAME
 * StatusPoll, APProps, ClientPoll or APSSIDName) of OID elements (attributes OID, PROPERTYNAME,
 * INSTANCECONVERT, NULLABLE, UPVALUES, MULTIPLE) and INSTANCEOID elements (NAME APInstance,
 * APSSIDInstance or ClientInstance; attributes OID, INDEXOIDS, FILTERRESULT).
 */
public class WLCOIDCacheUtils
{
    private static WLCOIDCacheUtils wlcOIDCacheUtils = null;

    /**
     * Both maps are filled together by load under the same template key. A key in oidGroups is
     * what marks a template as loaded.
     */
    private final Map<String, Map<String, WLCPropertyPollOIDs>> oidGroups = new HashMap<String, Map<String, WLCPropertyPollOIDs>>();
    private final Map<String, Map<String, WLCInstanceDataOID>> instanceOIDs = new HashMap<String, Map<String, WLCInstanceDataOID>>();

    private WLCOIDCacheUtils()
    {
    }

    public static synchronized WLCOIDCacheUtils getInstance()
    {
        if (wlcOIDCacheUtils == null)
        {
            wlcOIDCacheUtils = new WLCOIDCacheUtils();
        }
        return wlcOIDCacheUtils;
    }

    public WLCPropertyPollOIDs getStatusPollOID(String templateName)
    {
        return getOIDGroup(templateName, "StatusPoll");
    }

    public WLCPropertyPollOIDs getAPPropOIDs(String templateName)
    {
        return getOIDGroup(templateName, "APProps");
    }

    public WLCPropertyPollOIDs getClientPollOID(String templateName)
    {
        return getOIDGroup(templateName, "ClientPoll");
    }

    /**
     * Returns every OID of the group, single and multiple alike. An absent group yields an empty
     * list.
     */
    public List<WLCOIDProps> getAPSSIDNameOID(String templateName)
    {
        return getOIDGroup(templateName, "APSSIDName").getOidProps();
    }

    public WLCInstanceDataOID getAPInstanceOID(String templateName)
    {
        return getInstanceOID(templateName, "APInstance");
    }

    public WLCInstanceDataOID getAPSSIDInstanceOID(String templateName)
    {
        return getInstanceOID(templateName, "APSSIDInstance");
    }

    public WLCInstanceDataOID getClientInstanceOID(String templateName)
    {
        return getInstanceOID(templateName, "ClientInstance");
    }

    /** The rogue AP properties: OIDGROUP RogueAPPoll. */
    public WLCPropertyPollOIDs getRogueAPPollOID(String templateName)
    {
        return getOIDGroup(templateName, "RogueAPPoll");
    }

    /** The rogue AP table walked: INSTANCEOID RogueAPInstance. */
    public WLCInstanceDataOID getRogueAPInstanceOID(String templateName)
    {
        return getInstanceOID(templateName, "RogueAPInstance");
    }

    /** The OIDs to fetch for one instance: each OID, then the index part, then the instance. */
    public String[] getOIDArray(List<WLCOIDProps> oidProps, String instance, String indexOIDs)
    {
        String[] oids = new String[oidProps.size()];
        for (int i = 0; i < oids.length; i++)
        {
            // A null index becomes empty, and the instance is appended exactly as given, so it
            // must carry its own leading dot. For example, OID 1.2.5 with index .1 and instance .9
            // gives 1.2.5.1.9.
            oids[i] = oidProps.get(i).getOID() + (indexOIDs == null ? "" : indexOIDs) + instance;
        }
        return oids;
    }

    private WLCPropertyPollOIDs getOIDGroup(String templateName, String groupName)
    {
        load(templateName);
        // The template's map is never null here because load stores one, possibly empty, before
        // returning.
        WLCPropertyPollOIDs group = oidGroups.get(templateName).get(groupName);
        return (group == null) ? new WLCPropertyPollOIDs() : group;
    }

    private WLCInstanceDataOID getInstanceOID(String templateName, String name)
    {
        load(templateName);
        // There is no default here: an absent instance OID returns null, which callers such as the
        // rogue AP run check for.
        return instanceOIDs.get(templateName).get(name);
    }

    /**
     * Synchronized on the singleton, so two threads cannot parse template files at the same time.
     */
    private synchronized void load(String templateName)
    {
        if (oidGroups.containsKey(templateName))
        {
            return;
        }
        Map<String, WLCPropertyPollOIDs> groups = new HashMap<String, WLCPropertyPollOIDs>();
        Map<String, WLCInstanceDataOID> instances = new HashMap<String, WLCInstanceDataOID>();
        // Looks the name up first as a controller template, then as an AP template.
        String fileName = WLCDBUtils.getTemplateFileName(templateName);
        if (fileName == null)
        {
            OpManagerLogger.WIRELESS_OUT.log("WLCOIDCacheUtils : no template file for " + templateName, 1);
        }
        else
        {
            try
            {
                Document doc = XmlUtil.parseXML(FileConstants.CONF_DO_DIR + File.separator + fileName);
                // getElementsByTagName searches all descendants, not only direct children.
                NodeList groupList = doc.getDocumentElement().getElementsByTagName("OIDGROUP");
                for (int i = 0; i < groupList.getLength(); i++)
                {
                    Element groupElem = (Element) groupList.item(i);
                    WLCPropertyPollOIDs group = new WLCPropertyPollOIDs();
                    NodeList oidList = groupElem.getElementsByTagName("OID");
                    for (int j = 0; j < oidList.getLength(); j++)
                    {
                        Element oid = (Element) oidList.item(j);
                        // A missing attribute comes back as an empty string, which WLCOIDProps
                        // turns into no conversion and nullable true. Any MULTIPLE value other
                        // than true, ignoring case, puts the OID in the single list.
                        group.addOidProps(new WLCOIDProps(oid.getAttribute("OID"), oid.getAttribute("PROPERTYNAME"), oid.getAttribute("INSTANCECONVERT"),
                                oid.getAttribute("NULLABLE"), oid.getAttribute("UPVALUES")), "true".equalsIgnoreCase(oid.getAttribute("MULTIPLE")));
                    }
                    // When two groups share a NAME, the later one replaces the earlier.
                    groups.put(groupElem.getAttribute("NAME"), group);
                }
                NodeList instList = doc.getDocumentElement().getElementsByTagName("INSTANCEOID");
                for (int i = 0; i < instList.getLength(); i++)
                {
                    Element inst = (Element) instList.item(i);
                    // Missing INDEXOIDS and FILTERRESULT attributes stay as empty strings.
                    instances.put(inst.getAttribute("NAME"), new WLCInstanceDataOID(inst.getAttribute("OID"), inst.getAttribute("INDEXOIDS"), inst.getAttribute("FILTERRESULT")));
                }
            }
            catch (Exception ex)
            {
                OpManagerLogger.WIRELESS_OUT.log("WLCOIDCacheUtils : unable to read the template file " + fileName + " : " + ex.getMessage(), 1);
            }
        }
        // Stored even when the file is missing or parsing failed partway, keeping whatever was
        // read before the failure, so the same template is never parsed again.
        oidGroups.put(templateName, groups);
        instanceOIDs.put(templateName, instances);
    }
}
