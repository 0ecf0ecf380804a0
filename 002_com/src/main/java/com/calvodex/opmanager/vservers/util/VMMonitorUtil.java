/*
 * Static helpers for virtual-machine monitoring. They fill lists, classify guest OS names, check
 * and encode host version strings, split HBA canonical names, copy maps, and build time windows
 * and label sets for reports and notifications. The methods keep no shared state and can be called
 * in any order.
 */
package com.calvodex.opmanager.vservers.util;

import com.adventnet.me.opmanager.ipsla.IPSLAUtil;
import com.adventnet.me.opmanager.server.availability.TimeObject;
import com.adventnet.me.opmanager.server.report.ReportUtil;
import com.adventnet.me.opmanager.server.util.OpManagerTimeStamp;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.vservers.vmware.VMWareConstantsUtil;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VMMonitorUtil
{

    public static final int NAME_TRIM_LEN = 16;

    /**
     * Appends the same object num times and returns the same list; num of 0 or less adds nothing.
     */
    public static List addToList(List result, Object obj, int num)
    {
        for(int i=0; i < num; i++)
        {
            result.add(obj);
        }
        return result;
    }

    public static List addToList(List src, Object[] objArr)
    {
        int size = objArr.length;
        for(int i=0; i< size; i++)
        {
            src.add(objArr[i]);
        }
        return src;
    }

    public static Integer getOSType(String osName)
    {
        if(osName == null)
        {
            osName = "unknown";
        }

        // Matching is case-insensitive, and the windows test runs first. A null name becomes
        // "unknown" and then "other", so every input maps to one of three keys.
        osName = osName.toLowerCase();

        if(osName.indexOf("windows") >= 0)
        {
            osName = "windows";
        }
        else if((osName.indexOf("linux") >= 0) || (osName.indexOf("centos") >= 0) || (osName.indexOf("cent os") >= 0) ||
                (osName.indexOf("fedora") >= 0) || (osName.indexOf("ubuntu") >= 0))
        {
            osName = "linux";
        }
        else
        {
            osName = "other";
        }

        return (Integer) VMWareConstantsUtil.getValue("virtualmachine.ostype", osName);
    }

    public static boolean isVSphereSupported(String version)
    {
        boolean result =false;
        // Only the text before the first dot is read: "4.1" gives 4, which returns true; "3.5"
        // returns false; a string with no dot returns false.
        int majorVersionIndex = version.indexOf('.');
        if(majorVersionIndex != -1)
        {
            String majorVersionStr = version.substring(0, majorVersionIndex);
            int majorVersion = IPSLAUtil.getInt(majorVersionStr);
            if( majorVersion >= 4 )
            {
                result = true;
            }
        }

        return result;
    }

    public static Map<String, String> getHBAdapterInfo(String input)
    {
        Map result = new HashMap(4);
        // The first group is greedy: "vmhba1:0:3" splits into vmhba1, 0 and 3, but "a:b:c:d"
        // splits into "a:b", "c" and "d". Input with fewer than two colons leaves the map empty.
        String hbaCanonicalName = "(.*)?:(.*)?:(.*)";
        Pattern pattern = Pattern.compile(hbaCanonicalName, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(input);
        if(matcher.find())
        {
            String hbaName = matcher.group(1);
            String targetIndex = matcher.group(2);
            String lunIndex = matcher.group(3);
            result.put("hbaName", hbaName);
            result.put("targetIndex", targetIndex);
            result.put("lunIndex", lunIndex);
        }
        return result;
    }

    public static Map cloneMap(Map copy1)
    {
        Map copy2 = new HashMap(19);
        cloneMap(copy1, copy2);
        return copy2;
    }

    public static void cloneMap(Map copy1, Map copy2)
    {
        // A null or empty source returns without touching copy2.
        if(copy1 == null || copy1.isEmpty())
        {
            return ;
        }

        if(copy2 == null)
        {
            copy2 = new HashMap(19);
        }

        Iterator item= copy1.keySet().iterator();
        while(item.hasNext())
        {
            String key = (String)item.next();
            Object val = copy1.get(key);
            // Entries with a null key or null value are not copied.
            if(key != null && val != null)
            {
                copy2.put(key, val);
            }
        }
    }

    public static long[] toLongArray(List<Long> list)
    {
        long[] ret = new long[list.size()];
        int i = 0;
        for (Long e : list)
        {
            ret[i++] = e;
        }

        return ret;
    }

    public static Timestamp formatTime(long millis){

        Timestamp date = new OpManagerTimeStamp(millis);

        String s = null;
        DateFormat df = ReportUtil.getInstance().getDefaultDateTimeformat();
        s = df.format(date);

        return date;
    }

    public static TimeObject getTimeObjectForPeriod(int minutes)
    {

        TimeObject lastHour = new TimeObject();
        Calendar cal = Calendar.getInstance();

        Timestamp currTime = new OpManagerTimeStamp(cal.getTimeInMillis());
        long currHrMillis = currTime.getTime();
        // The window ends now and starts the given number of minutes earlier; 60 minutes subtracts
        // 3,600,000 ms.
        long lastHrMillis = currHrMillis - minutes * 60 * 1000;
        Timestamp lastHr = new OpManagerTimeStamp(lastHrMillis);

        lastHour.startTime = lastHr;
        lastHour.endTime = currTime;

        SimpleDateFormat df = new SimpleDateFormat("HH:mm a");

        // The subtitle reads as the start time, the localized word for "to", then the end time,
        // both in "HH:mm a" format.
        lastHour.subTitle =  df.format(lastHr)+" "+NmsUtil.GetString("to")+" "+df.format(currTime);

        return lastHour;
    }

    public static Properties getVIMonitorsForNotification(){
    	Properties monitors = new Properties();
        // Key "1" labels threshold events and key "2" labels general events, using localized
        // strings.
        monitors.setProperty("1", NmsUtil.GetString("webclient.admin.configurecriteria.vimonitor.eventtype.threshold"));
        monitors.setProperty("2", NmsUtil.GetString("webclient.admin.configurecriteria.vimonitor.eventtype.general"));
        return monitors;
    }


    /**
     * For ex., input: 5.0.1 will result in 5000001000
     */
    public static long getHostVersionAsLong(String version){
		// A null version gets the same encoding as "4.0.0", which is 4000000000.
		if(version == null ){
    	    return Long.valueOf(4+"000"+"000"+"000");
    	}
    	String[] parts = version.split("\\.");
		long result = 0L;
		int length = parts.length;
		int valToMul = 1*1000;

    	try
    	{
			// Each of the first three parts is added and then multiplied by 1000, so each part
			// occupies three digits. Parts past the third are ignored. Fewer than three parts, or
			// a non-numeric part, throws and falls back to 4000000000.
			for(int i=0; i<3 ; i++){
				result+= Long.parseLong(parts[i]);
				result*= valToMul;
			}
    	}
    	catch(Exception ex)
    	{
            OpManagerLogger.printErr(1, "[vimonitor.exception] VIDevice Exception occured while converting version to add polleddata >> " + version, ex);
    		return Long.valueOf(4+"000"+"000"+"000");
    	}
    	return result;
    }

}
