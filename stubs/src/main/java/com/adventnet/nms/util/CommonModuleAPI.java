// Stand-in for the host framework's CommonModuleAPI: the common type of the host APIs registered by name
// (NmsUtil.getAPI), such as the map API.
package com.adventnet.nms.util;

public interface CommonModuleAPI
{
}
