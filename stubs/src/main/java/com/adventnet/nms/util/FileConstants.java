// Stand-in for the host framework's FileConstants: paths of the server's folders and files, under the server root.
package com.adventnet.nms.util;

import java.io.File;

/**
 * Builds each path once, when the class loads, by joining PureUtils.rootDir with a relative path
 * whose slashes become the platform separator. Folder constants such as bin/ therefore end with a
 * separator. Because the constants are static finals, rootDir must hold its value before this
 * class is first used, and later changes to it are not seen.
 */
public class FileConstants
{
    private static String path(String rel) { return PureUtils.rootDir + File.separator + rel.replace('/', File.separatorChar); }

    public static final String ABOUT_PROPERTIES = path("conf/about.properties");
    public static final String ADMIN_ACC_LOGIN_HALT = path("conf/adminloginhalt");
    public static final String ADVENTNETLICENSE_XML = path("lib/License.xml");
    public static final String AGENTVERSION_PROPERTIES = path("conf/agentversion.properties");
    public static final String AGENT_SETTINGS_CONF = path("conf/agentsettings.conf");
    public static final String APM_TEMPDIR_LICENSE = path("temp/license/");
    public static final String BCP_EXE = path("bin/bcp");
    public static final String BCP_RLL = path("bin/bcp.rll");
    public static final String BIN_DIR = path("bin/");
    public static final String BRANDPROP_PROPERTIES = path("conf/brandProps.properties");
    public static final String CONF_ACTUALDIR = path("conf/");
    public static final String CONF_APPLICATION_DIR = path("conf/application/");
    public static final String CONF_DIR = path("conf/");
    public static final String CONF_DO_DIR = path("conf/do/");
    public static final String COORDINATES_XML = path("conf/coordinates.xml");
    public static final String CUSTOM_WEBALARMS_DIR = path("webclient/custom/webalarms/");
    public static final String DBPARAMS_CONF = path("conf/database_params.conf");
    public static final String DEFAULTSOUND_FILE = path("webclient/sounds/default.wav");
    public static final String DEFAULT_WEBALARMS_DIR = path("webclient/webalarms/");
    public static final String FLUIDICV2_IMG_DIR = path("webclient/images/");
    public static final String HOSTRESOURCE_XML = path("conf/HostResource.xml");
    public static final String HTML_DIR = path("html/");
    public static final String ITOM_DIR = path("conf/itom/");
    public static final String LAYER2_PROPERTIES = path("conf/layer2.properties");
    public static final String LISTICON_DATA = path("conf/listIcon.data");
    public static final String LOGGING_PARAMETERS_CONF = path("conf/logging_parameters.conf");
    public static final String MAPICON_DATA = path("conf/mapIcon.data");
    public static final String MAP_HTML_FILE = path("html/map.html");
    public static final String MSP_CUSTOMER_COMBO_XML = path("conf/mspcustomercombo.xml");
    public static final String MYSQL_DATA_DIR = path("mysql/data/");
    public static final String MYSQL_DIR = path("mysql/");
    public static final String NCM_CONF_DIR = path("conf/ncm//");
    public static final String NMSINTERFACES_CONF = path("conf/NmsInterfaces.conf");
    public static final String NOCSERVERDETAILS_XML = path("conf/nocserverdetails.xml");
    public static final String OIDTYPE_DATA = path("conf/oidType.data");
    public static final String OPMANAGER_STARTUP_PROPERTIES = path("conf/OpManager/startup.properties");
    public static final String OPMANAGER_TRUSTSTORE = path("conf/OpManager/truststore");
    public static final String OPM_TEMP_DIR = path("temp/");
    public static final String PATCH_DIR = path("Patch/");
    public static final String PING_PROPERTIES = path("conf/ping.properties");
    public static final String PORT_PROPERTIES = path("conf/port.properties");
    public static final String REGION_MAP_HTML_FILE = path("html/regionmap.html");
    public static final String SEED_FILE = path("conf/seed.file");
    public static final String SEREVR_XML_BKP = path("conf/server.xml.bak");
    public static final String SERVER_XML = path("conf/server.xml");
    public static final String SSL_SEREVR_XML_BKP = path("conf/server.xml.ssl.bak");
    public static final String STARTUP_PROPERTIES = path("conf/startup.properties");
    public static final String STATE_DIR = path("state/");
    public static final String SUPPORTINFO_XML = path("conf/supportinfo.xml");
    public static final String SYSTEM_PROPERTIES = path("conf/system_properties.conf");
    public static final String USERS_DIR = path("users/");
    public static final String WIN_SSL_SEREVR_XML_BKP = path("conf/server.xml.winssl.bak");
    public static final String WLC_CONF_FILE = path("conf/wlc.xml");
}
