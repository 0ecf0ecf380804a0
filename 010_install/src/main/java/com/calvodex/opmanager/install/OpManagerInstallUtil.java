/*
 * Command-line helper that an installer script runs: the first argument picks an action, and the
 * process exit code carries the result back to the script. Port, protocol and collector settings
 * are reshaped into KEY=value arguments and handed to the inherited NFInstallUtil entry point.
 * Other actions check ports and disk space, write proxy properties files, log an extraction
 * duration, and rename the Windows service and tray icon for a probe. The two password helpers are
 * plain static utilities and are not reached from the dispatcher.
 */
package com.calvodex.opmanager.install;

import com.adventnet.netflow.dbutils.NFInstallUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.security.authorization.Coding;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;

/*
	This class is an utility to assist the installation script.
*/
public class OpManagerInstallUtil extends NFInstallUtil{

	/**
	 * Action codes compared against the first command-line argument in main; the numbering is not
	 * contiguous.
	 */
	public static final int SET_PORT_PROTO = 2;
	public static final int SET_COLL_CONFIG = 3;
	public static final int CHK_PORT = 10;
	public static final int GET_FREE_SPACE = 11;
	public static final int PROXY_DETAILS_PROPS = 12;
	public static final int PROXY_DETAILS_PROPS_FWADE = 13;
	public static final int TIME_DIFF = 14;
	public static final int CMPR_PORT = 15;
	public static final int PROCESS_RENAME = 16;


	public static void main(String[] args) 
    {
		// A missing or non-numeric first argument throws here before any usage text is printed.
		int action = Integer.parseInt(args[0]);
		switch (action) 
        {
            case SET_COLL_CONFIG:
				if (args.length == 6 || args.length == 5) 
                {
                    setCollectorConfig(args);
				} 
                else 
                {
					System.out.println("USAGE: com.calvodex.opmanager.install.OpManagerInstallUtil "+SET_COLL_CONFIG+" $SERVER_IP "
                            +"$HTTPS_PORT $COLLECTOR_HOSTNAME $COLLECTOR_NAME $CENTRAL_INSTALLATION_KEY");
					System.exit(1);
				}
				break;
		
		    case SET_PORT_PROTO:
				if (args.length == 6) 
                {
					setPortProtoConf(args);
				} 
                else 
                {
					System.out.println("USAGE: com.calvodex.opmanager.install.OpManagerInstallUtil " + SET_PORT_PROTO + " http "+ "HTTP_PORT $WEBSERVERPORT "+ "NETFLOW_LISTENER_PORT $NETFLOWPORT");
					System.exit(1);
				}
				break;

		    case CHK_PORT:
				if (args.length == 3) 
                {
					// The port check's return value becomes the exit code, so 0, 3, 4 or the
					// inherited check's own codes reach the script directly.
					System.exit(isPortUsable(args));
				} 
                else 
                {
					System.out.println("USAGE: com.calvodex.opmanager.install.OpManagerInstallUtil "+ CHK_PORT + " $WEBSERVERPORT true");
					System.exit(1);
				}
				break;
			
			case GET_FREE_SPACE:
				System.exit(checkFreeSpace(args));
				break;

			// Both proxy writers end the JVM themselves with code 21, 22 or 23, so control only
			// passes to the following cases if one of them throws.
			case PROXY_DETAILS_PROPS:	
				proxyDetailsWriter(args);
                
			case PROXY_DETAILS_PROPS_FWADE:
				proxyDetailsWriterFwa(args);
			case TIME_DIFF:
				getTimeDiff(args);
				break;
			case CMPR_PORT:	
				if (args.length == 3) 
                {
					System.exit(cmprPorts(args));
				} 
                else 
                {
					System.out.println("USAGE: com.calvodex.opmanager.install.OpManagerInstallUtil "+CHK_PORT + " $WEBSERVERPORT $NETFLOWPORT");
					System.exit(1);
				}
				break;
            case PROCESS_RENAME:
			if(args.length == 2)
			{
				System.exit(updateWrapperProps(args[1]));
			}
			else
			{
                System.out.println("USAGE: com.calvodex.opmanager.install.OpManagerInstallUtil "+PROCESS_RENAME + " $PROBENAME");
                System.exit(1);
			}
			break;
		    default:
			System.out.println("USAGE: com.calvodex.opmanager.install.OpManagerInstallUtil <"+SET_PORT_PROTO+" http HTTP_PORT " +
				"$WEBSERVERPORT NETFLOW_LISTENER_PORT $NETFLOWPORT> / <"+ CHK_PORT + " $WEBSERVERPORT true>" );
			System.exit(1);
			break;
		}
		// Only actions that do not call System.exit themselves reach this line and report success
		// as 0.
		System.exit(0);
	}

	/**
	 * Returns 0 at once off Windows, 2 when wrapper.conf is missing, 1 when the tray icon or brand
	 * properties are missing or any step throws, and 0 after a full rename.
	 */
	private static int updateWrapperProps(String probeName)
	{
		String OS = System.getProperty("os.name");
		if(!OS.toLowerCase().contains("windows"))
		{
			return 0;
		}
		try
		{
			String buffer = "";

			File wrapperConfigFile=new File(FileConstants.CONF_ACTUALDIR+"wrapper.conf");
			if (wrapperConfigFile.exists())
			{
				//Backing Up wrapper.conf as wrapper_bkp.conf
				Files.copy(Paths.get(FileConstants.CONF_ACTUALDIR+"wrapper.conf"),Paths.get(FileConstants.CONF_ACTUALDIR+"wrapper_bkp.conf"));

				Scanner in = new Scanner(new File(FileConstants.CONF_ACTUALDIR+"wrapper_bkp.conf"));
			    
				while (in.hasNext()){
				String temp = in.nextLine();
				// Lines are matched by substring, so any line containing the default service name
				// is replaced whole; e.g. probe name "East" yields
				// wrapper.ntservice.name=OpManagerProbe-East.
				if(temp.contains("wrapper.ntservice.name=OpManagerProbe"))
				{
					buffer += "wrapper.ntservice.name=OpManagerProbe-"+probeName+System.lineSeparator();				
				}
				else if(temp.contains("wrapper.ntservice.displayname=CalvoDex OpManager Probe")){
					buffer += "wrapper.ntservice.displayname=CalvoDex OpManager-"+probeName+System.lineSeparator();
				}
				else{
					buffer += temp+System.lineSeparator();
				}
				}

				FileWriter writer = new FileWriter(wrapperConfigFile);
				writer.write(buffer);
				writer.close();
				in.close();
				
				File trayIconOld=new File(FileConstants.BIN_DIR+"OpManagerProbeTrayIcon.exe");
				File trayIconNew=new File(FileConstants.BIN_DIR+"OpManagerProbeTrayIcon-"+probeName+".exe");
				boolean renamed=false;
				if (trayIconOld.exists())
				{
					//Renaming The Tray Icon 
					renamed = trayIconOld.renameTo(trayIconNew);

					File defaultBrandPropsFile=new File(FileConstants.CONF_DIR+"DefaultBrandProps.properties");
					if(defaultBrandPropsFile.exists())
					{
						//Backing Up DefaultBrandProps.properties as DefaultBrandProps_bkp.properties
						Files.copy(Paths.get(FileConstants.CONF_DIR+"DefaultBrandProps.properties"),Paths.get(FileConstants.CONF_DIR+"DefaultBrandProps_bkp.properties"));

						in = new Scanner(new File(FileConstants.CONF_DIR+"DefaultBrandProps_bkp.properties"));
						buffer = "";
			    
						while (in.hasNext()){
						String temp = in.nextLine();
						// Only the tray display name line changes; every other line is copied
						// unchanged with the platform line separator.
						if(temp.contains("trayDisplayName=CalvoDex OpManager Probe"))
						{
							buffer += "trayDisplayName=CalvoDex OpManager Probe-"+probeName+System.lineSeparator();				
						}
						else{
							buffer += temp+System.lineSeparator();
						}
						}
						writer = new FileWriter(defaultBrandPropsFile);
						writer.write(buffer);
						writer.close();
						return 0;
					}
					else
					{
						System.out.println("DefaultBrandProps.properties missing");
                        return 1;
					}
				}
				else{
					System.out.println("OpManagerProbeTrayIcon.exe missing");
					return 1;
				}	
			
			}
			else{
				System.out.println("wrapper.conf missing");
                return 2;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return 1;
	}

	/**
	 * Expects six arguments; e.g. 2 http HTTP_PORT "8060" NETFLOW_LISTENER_PORT 9996 becomes [2,
	 * http, HTTP_PORT=8060, NETFLOW_LISTENER_PORT=9996], with quotes stripped from both values.
	 */
	private static void setPortProtoConf(String args[]) 
    {
		String[] args2 = new String[4];

		args2[0] = args[0];
		args2[1] = args[1];
		args2[2] = args[2] + "=" + args[3].replaceAll("\"", "");
		args2[3] = args[4] + "=" + args[5].replaceAll("\"", "");

		NFInstallUtil.main(args2);
	}

	/**
	 * The five-argument form has no collector name, so COLLECTOR_NAME is passed empty and the
	 * later positions shift down by one.
	 */
	private static void setCollectorConfig(String args[]) 
    {
		String[] args2 = new String[6];

		args2[0] = args[0];
		args2[1] = "SERVER_IP" + "=" + args[1].replaceAll("\"", "");
		args2[2] = "HTTPS_PORT" + "=" + args[2].replaceAll("\"", "");
		if (args.length == 6) 
        {
			args2[3] = "COLLECTOR_NAME" + "=" + args[3].replaceAll("\"", "");
			args2[4] = "COLLECTOR_IP" + "=" + args[4].replaceAll("\"", "");
			args2[5] = "CENTRAL_INSTALLATION_KEY" + "="+ args[5].replaceAll("\"", "");
		} 
        else 
        {
			args2[3] = "COLLECTOR_NAME" + "=";	// If collector name is empty
			args2[4] = "COLLECTOR_IP" + "=" + args[3].replaceAll("\"", "");
			args2[5] = "CENTRAL_INSTALLATION_KEY" + "="+ args[4].replaceAll("\"", "");
		}
		NFInstallUtil.main(args2);
	}

	public static int isPortUsable( String args[] ) 
	{
		String[] args2 = new String[3];

		args2[0] = args[0]; 
		/* $WEBSERVERPORT or NETFLOWPORT */ 
		args2[1] = args[1].replaceAll("\"", "");
		args2[2] = args[2];
		// Only digits and commas are accepted, so "8060,9996" passes and "80a" returns 4 without
		// checking any port.
		if (!args2[1].matches("^[0-9,]+$")) 
		{
		   return 4; 
		}
		String [] lstPort = args2[1].split(",");
		for(String port:lstPort){
			// A port longer than ten digits, the length of Integer.MAX_VALUE, returns 3 so that
			// later parsing cannot overflow; ten-digit values still pass here.
			if(port.length()>(Integer.toString(Integer.MAX_VALUE)).length()){
				return 3;
			}
		}
		return NFInstallUtil.isPortUsable(args2);
	}

	public static int checkFreeSpace( String args[] ) 
    {
		String serverDir = args[1];
		double freeSpace = getDiskFreeSpace(serverDir);
		// Free space is in GiB, so anything under one GiB, and any relative path, gives exit code
		// 1.
		if(freeSpace < 1)
        {
			return 1;	
		}
		return 0;
	}

	private static double getDiskFreeSpace(String serverDir)
    {
		try
    	{

			// Relative paths are rejected with 0.0 GiB, which checkFreeSpace treats as too little
			// space.
			if(!serverDir.startsWith("/"))
			{
				return 0.0;
			}
			// Walks up to the nearest existing ancestor, so an install directory that is not yet
			// created is measured on the disk that will hold it.
			while(!new File(serverDir).exists())
			{
				serverDir = Paths.get(serverDir).getParent().toString();
			}
			serverDir = Paths.get(serverDir).toRealPath().toString();
		}
		catch(Exception e)
		{
			// If resolving the path throws, the path as reached so far is still measured below.
			e.printStackTrace();
		}	
		File disk = new File (serverDir);
		// The first two divisions are integer, so bytes become whole MiB before the final division
		// gives fractional GiB; e.g. 1610612736 bytes gives 1.5.
		return disk.getUsableSpace() / 1024 / 1024 / 1024.0;
	}
	
	/**
	 * Expects host, port, user name and password at positions 1 to 4; fewer arguments throw before
	 * any exit code is set.
	 */
	public static void proxyDetailsWriter(String[] args)
	{
		String propFileName = FileConstants.CONF_DIR+"ProxyServer.properties";

		File proxyFile = new File(propFileName);

		String proxyHost = args[1].replaceAll("\"","");
		String port = args[2].replaceAll("\"","");
		String userName = args[3].replaceAll("\"","");
		String passWord = args[4].replaceAll("\"","");

		// Exit code 23 means host or port was blank and nothing was written; 21 means the file was
		// stored and 22 means storing failed.
		if(proxyHost != null && !proxyHost.trim().equals("") && port != null && !port.trim().equals(""))
		{

			Properties props = new Properties();
			props.setProperty("host",proxyHost);
			props.setProperty("port",port);
			props.setProperty("username",userName);
			// The password is stored only in the form returned by Coding.convertToNewBase, never
			// as typed.
			String encryptedPassword = Coding.convertToNewBase(passWord);
			props.setProperty("password",encryptedPassword);

			try
			{
				if(!proxyFile.exists())
					proxyFile.createNewFile();
				props.store(new FileOutputStream(propFileName), "Proxy Server Settings");
				System.exit(21);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				System.exit(22);
			} 	 
		}
		else
		{
			System.exit(23);
		}
	}

	/**
	 * Reads the remaining arguments as key and value pairs and writes them to enterprise.txt under
	 * the root directory.
	 */
	public static void proxyDetailsWriterFwa(String[] args)
	{
	int size = args.length ; 
	List<String> list = new ArrayList<String>() {{
            add("CollectorIP");
			add("proxy.host");
			add("proxy.port");
			add("proxy.username");
			add("proxy.password");
			add("adminserver.webserver.protocol");
			add("adminserver.webserver.port");
			add("adminserver.hostname");
			add("webserver.protocol");
			add("webserver.port");
			add("server.type");
			add("context");
			add("adminserver.id");
        }};
		String propFileName = PureUtils.rootDir + File.separator + "enterprise.txt";
		File proxyFile = new File(propFileName);
		Properties props = new Properties();

		for(int i=1 ; i<size ; i++)
		{
			String key = args[i].replaceAll("\"","");
			String value = "";
			
			// The next argument becomes the value unless it is itself one of the known keys, so
			// "proxy.host proxy.port 8080" stores proxy.host as empty and proxy.port as 8080.
			if((i+1 < size) && ((!list.contains(args[i+1]) || args[i+1].isEmpty() || args[i+1] == null)))
			{
				value = args[++i].replaceAll("\"","");
			}
			
			// Keys repeated on the command line keep the last value, and a trailing key with no
			// value is stored as empty.
			props.setProperty(key,value);
		}

			try
			{
				if(!proxyFile.exists())
					proxyFile.createNewFile();
				props.store(new FileOutputStream(propFileName), "Proxy Server Settings");
				System.exit(21);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				System.exit(22);
			} 	 

	}

	/**
	 * Both times are read as HH:mm:ss; e.g. 10:00:00 and 10:02:05 give 125000 ms, so seconds 5,
	 * minutes 2, hours 0, appended as "ZipExtract_Duration = 0:2:5".
	 */
	public static void getTimeDiff(String[] args)
	{
		String time1 = args[1];
        String time2 = args[2];
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        try
        {
            Date date1 = format.parse(time1);
            Date date2 = format.parse(time2);
            long difference = date2.getTime() - date1.getTime();
            long difSec =difference/1000 % 60;
            long difMin = difference / (60 * 1000) % 60;
            long difHr = difference / (60 * 60 * 1000) % 24;
			String newString ="";
			String line ="";
            // The whole file is read into memory first so the rewrite below can keep the existing
            // lines and add the duration at the end.
            BufferedReader reader = new BufferedReader(new FileReader(args[3]));
            while((line = reader.readLine()) != null) {
                newString += line + "\n";
            }
            newString += "ZipExtract_Duration = " + difHr +":"+difMin+":"+difSec + "\n";
			BufferedWriter writer = new BufferedWriter(new FileWriter(args[3]));
            writer.write(newString);
			writer.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
	}
	
	/**
	 * Returns an empty string both for null or empty input and when encryption throws, so callers
	 * cannot tell these cases apart.
	 */
	public static String encryptPassword(String decPass){
		try {
			if ((decPass != null) && (!decPass.equalsIgnoreCase(""))) {
				return CryptoUtil.encrypt(decPass, 2);
			}
		} catch (Exception ex) {
			 ex.printStackTrace();
			return "";
		} 
		return "";
	}

	public static String decryptPassword(String encPass , boolean isnfapass){
		try {
			if ((encPass != null) && (!encPass.equalsIgnoreCase(""))) 
			{
				// The path from getEncDecFile depends on the flag; for the non-flag case it is the
				// jar that Coding is loaded from.
				File file = new File(getEncDecFile(isnfapass));
				if(!isnfapass){
					String classToLoad= "com.adventnet.security.authorization.Coding";
					String methodName = "convertFromBase";
					URL jarUrl = new URL("file:"+file.getAbsolutePath());
					// Coding is loaded through a separate class loader from that jar and
					// convertFromBase is called by reflection, so the decoding comes from the jar
					// at that path rather than from this class's own class path.
					URLClassLoader cl = new URLClassLoader(new URL[] { jarUrl });
					Class loadedClass = cl.loadClass(classToLoad);
					Class[] paramTypes = { String.class };
					Object instance = loadedClass.newInstance();
					Method method = loadedClass.getMethod(methodName, paramTypes);
					Object[] methodArgs = { encPass };					
					return (String)method.invoke(instance, methodArgs);
				}
				else{
					return CryptoUtil.decrypt(encPass, 2);
				}
			}
		} catch (Exception ex) {
			 ex.printStackTrace();			
			return "";
		} 
		return "";
	}

	/**
	 * Exit code 2 signals that the two ports match after trimming and ignoring case; any other
	 * pair gives 0.
	 */
	public static int cmprPorts(String[] args){
		if (args[1].trim().equalsIgnoreCase(args[2].trim())) {
			return 2;
		}
		return 0;
	}
}
