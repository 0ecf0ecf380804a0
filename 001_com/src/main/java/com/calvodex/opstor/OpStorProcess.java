/*
 * Starts, configures and stops a bundled plug-in server by running OS-specific batch or shell
 * scripts. callMain first fills cmdMap through generateCmdBasedOnOS. If the plug-in is installed,
 * it may run a one-time reinitialise script on non-Windows systems, then compares the host and
 * plug-in database_params.conf files and may run a reconfigure script. Last, it starts the server
 * unless it is already running. Each script runs in an OpStorStartThread, which execs the command
 * and hands its standard output to a ProcessStreamThread that writes it to a file under
 * OPSTOR_LOG. shutDown reuses the cmdMap that callMain built, so callMain must run first.
 */
package com.calvodex.opstor;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.PureServerUtils;
import com.adventnet.nms.util.RunProcessInterface;
import com.adventnet.security.authorization.Coding;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class OpStorProcess implements RunProcessInterface 
{
    private static final String FILE_SEPERATOR = File.separator;
	/**
	 * Set true at the start of callMain, in its finally block, and by each start thread after
	 * launch, so it reads true even when startup failed.
	 */
	private boolean isInitialized = false;
	/**
	 * Keys are startOpStorCmd, stopOpStorCmd, changeDBFilePath, configDBFilePath and
	 * reInitializeCmd; it stays null until generateCmdBasedOnOS sees a non-null os.name.
	 */
	private Map<String, String> cmdMap = null;
	/**
	 * Resolves against the working directory as <user.dir>/OpStor/logs; every script's output file
	 * is placed here.
	 */
	private static final String OPSTOR_LOG = System.getProperty("user.dir") + OpStorProcess.FILE_SEPERATOR + "OpStor" + File.separator + "logs";
	
	public void callMain(String args[]) 
    {
			try
			{			
				OpManagerLogger.printLog(1,"OpStorProcess ::  OpStor PROCESS INVOKED");
				isInitialized = true;
				String dbName = PureServerUtils.getDatabaseName();
				OpManagerLogger.printLog(1,"OpStorProcess :: dbName : "+dbName);
				OpManagerLogger.printLog(1,"Changing the database in OpStor ");
				generateCmdBasedOnOS();
				// If os.name was null, cmdMap is still null and nothing is launched, the same as
				// the not-installed branch.
				if(OpStorUtil.isOpStorInstalled() && cmdMap != null && cmdMap.size() > 0)
				{
					// The reinitialise script runs asynchronously, so it can still be running
					// while configureDB and the start script launch their own processes.
					if(reinitializeDB())
					{
						OpStorStartThread opReinitDB = new OpStorStartThread(cmdMap.get("reInitializeCmd"), OPSTOR_LOG+FILE_SEPERATOR+"pluginReinitialize.txt");
						opReinitDB.start();
					}
					// Throws when either database_params.conf cannot be read, which skips the
					// start below; the catch at the end logs it.
					configureDB();
					boolean flag = OpStorUtil.isOpStorRunning();
					if(flag)
					{
						Properties properties = OpStorUtil.getOpStorDetails();
						// Used only for the log message; a missing or non-numeric Port property
						// makes parseInt throw, which the outer catch logs.
						int i = Integer.parseInt(properties.getProperty("Port"));
						OpManagerLogger.printLog(1,"OpStorProcess :: Port "+i+" is occupied.");
						return;
					}
					else
					{
                        // Feed details and user sync are done before the start script is launched,
                        // not after.
                        OpStorUtil.updateOpStorFeedDetails();
                        OpStorUtil.syncUserInOpStor();
						OpManagerLogger.printLog(1,"Starting the opstor process");
						OpStorStartThread opStorStartThread = new OpStorStartThread(cmdMap.get("startOpStorCmd"), OPSTOR_LOG+FILE_SEPERATOR+"pluginStart.txt");
						opStorStartThread.start();
					}
				}
				else
				{
					OpManagerLogger.printLog(1,"OpStorProcess :: OpStor Plug-in is not installed");
				}
			}catch(Exception ex)
			{
				OpManagerLogger.printErr(1,"OpStorProcess :: Exception while starting OpStorProcess ",ex);
			}
			finally {
				// Guarantees the flag is true even when an exception ended startup early.
				isInitialized = true;
			}
    }

	@Override
    public boolean isInitialized() {
        return isInitialized;
    }

	/**
	 * Method to configure the database
	 */
	private void configureDB() throws Exception{
			
		// Reads both conf files line by line into key maps (NAME, USERNAME, PASSWORD, HOSTNAME,
		// PORT), then chooses at most one script: a full reconfigure when the database types
		// differ, or a port change when only the ports differ.
		OpManagerLogger.printLog(1,"OpStorProcess.checkDBParams() Into the check method  ");
		Map<String, String> opmDBParamsMap = null;
		Map<String, String> opstorDBParamsMap = null;
		//database_params.conf file paths of OpM and OpStor to find database type and parameters.
		String[] dbParamsPath = new String[]{"."+FILE_SEPERATOR+"conf"+FILE_SEPERATOR+"database_params.conf",
				"."+FILE_SEPERATOR+"OpStor"+FILE_SEPERATOR+"conf"+FILE_SEPERATOR+"database_params.conf"};
		FileInputStream dbParamsFIS = null;
		BufferedReader reader = null;
		
		// Index 0 is the host application's file and index 1 is the plug-in's file; the maps are
		// assigned in that order below.
		for (int i = 0; i < 2; i++)
		{
			try {
				
				// A fresh map per file, so a key absent from one file is null for that file only.
				Map<String, String> paramsMap = new HashMap<String,String>();
				dbParamsFIS = new FileInputStream(new File(dbParamsPath[i]));
				reader = new BufferedReader(new InputStreamReader(dbParamsFIS));
				String currentLine = "";
				while((currentLine = reader.readLine()) != null)
				{
					// The checks run mssql, then postgresql, then mysql; a databasename line
					// matching none leaves NAME unset.
					if(currentLine.toLowerCase().startsWith("databasename"))
					{
						if(currentLine.toLowerCase().indexOf("mssql") != -1)
						{
							paramsMap.put("NAME", "MSSQL");
						}
						else if(currentLine.toLowerCase().indexOf("postgresql") != -1)
						{
							paramsMap.put("NAME", "postgresql");
						}
						else if(currentLine.toLowerCase().indexOf("mysql") != -1)
						{
							paramsMap.put("NAME", "MYSQL");
						}
					}
					
					if(currentLine.toLowerCase().startsWith("username"))
					{
						// Splits on a single space, so "username admin" yields "admin"; two spaces
						// would put an empty string at index 1.
						String[] currentLineArr = currentLine.split(" ");
						if(currentLineArr.length > 1)
						{
							paramsMap.put("USERNAME", currentLineArr[1]);
						}
					}
					if(currentLine.toLowerCase().startsWith("encryptedpassword"))
					{
						String[] currentLineArr = currentLine.split(" ");
						if(currentLineArr.length > 1)
						{
							OpManagerLogger.printLog(1,"OpStorProcess.checkDBParams() Encrypted password found");
							// The stored password is the value after Coding.convertFromBase, not
							// the raw file text.
							String password = Coding.convertFromBase(currentLineArr[1]);
							paramsMap.put("PASSWORD", password);
						}
					}
					if(currentLine.toLowerCase().startsWith("url jdbc"))
					{
						String[] currentLineArr = currentLine.split("/");
						if(currentLineArr.length > 1)
						{
							String[] hostPort = currentLineArr[2].split(":");
							if(hostPort.length > 1)
							{
								paramsMap.put("HOSTNAME", hostPort[0]);
								paramsMap.put("PORT", hostPort[1]);
							}
						}
					}
				}
				//OpM database parameters.
				if(i == 0)
				{
					opmDBParamsMap = paramsMap;
				}
				else
				{
					//OpStor database parameters.
					opstorDBParamsMap = paramsMap;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Rethrown after the finally block closes the streams, so callMain's catch
				// receives it.
				throw e;
			}
			finally
			{
				if(dbParamsFIS != null)
				{
					dbParamsFIS.close();
				}
				if(reader != null)
				{
					reader.close();
				}
			}
		}
		//ChangeDatabase command line executable based on OS (Windows specific .bat files and Linux specific .sh files)
		OpManagerLogger.printLog(1,"OpStorProcess.checkDBParams() opmDBParamsMap :: "+opmDBParamsMap);
		String cmdToExecute = null;
		String configDBFilePath = cmdMap.get("configDBFilePath");
		String hostName = opmDBParamsMap.get("HOSTNAME");
		String port = opmDBParamsMap.get("PORT");
		String userName = opmDBParamsMap.get("USERNAME");
		String password = opmDBParamsMap.get("PASSWORD");
		
		// If the host file had no recognised databasename line, NAME is null and this call throws
		// NullPointerException, ending in callMain's catch.
		if(!opmDBParamsMap.get("NAME").equalsIgnoreCase(opstorDBParamsMap.get("NAME")))
		{
			//Only MS-SQL and MYSQL database types of OpM are moved over to OpStor.
			if(opmDBParamsMap.get("NAME").equalsIgnoreCase("MSSQL"))
			{
				OpManagerLogger.printLog(1,"[OpStorProcess.checkDBParams] Changing the Database to MSSQL ");
				// Positional arguments are type, host, port, the fixed name OpstorDB, user,
				// password, SQL and two empty quoted values; output is meant to append to
				// OpStorConfigDB.txt.
				cmdToExecute = configDBFilePath+" MSSQL "+hostName+" "+port+" OpstorDB "+userName+" "+password+" SQL \"\" \"\" >> "+OPSTOR_LOG+FILE_SEPERATOR+"OpStorConfigDB.txt 2>&1";
			}
			else if(opmDBParamsMap.get("NAME").equalsIgnoreCase("MYSQL"))
			{
				OpManagerLogger.printLog(1,"[OpStorProcess.checkDBParams] Changing the Database to Mysql ");
				if(password == null || (password != null && password.trim().length() == 0))
				{
					// A placeholder keeps the password slot filled, because an empty value would
					// vanish when the command string is split on whitespace.
					password = "NAN";
				}
				cmdToExecute = configDBFilePath+" MYSQL "+hostName+" "+port+" OpstorDB "+userName+" "+password +" >> "+OPSTOR_LOG+FILE_SEPERATOR+"OpStorConfigDB.txt 2>&1" ;
			}
		}
		else if(opmDBParamsMap.get("NAME").equalsIgnoreCase(opstorDBParamsMap.get("NAME")) && !opmDBParamsMap.get("PORT").equalsIgnoreCase(opstorDBParamsMap.get("PORT")))
		{
			//if OpM database type and OpStor database type both are same but the ports differ, change the port.
			String filePath = cmdMap.get("changeDBFilePath");
			// changeDBFilePath ends with a space, so the host port becomes the script's single
			// argument.
			cmdToExecute = filePath+opmDBParamsMap.get("PORT")+" >> "+OPSTOR_LOG+FILE_SEPERATOR+"OpStorChangeDBPort.txt 2>&1";
		}
		if(cmdToExecute != null)
		{
			// Masks every occurrence of the password, including the placeholder NAN, before the
			// command is logged.
			String cmdToLog = (password != null && password.length() > 0) ? cmdToExecute.replace(password, "*****") : cmdToExecute;
			OpManagerLogger.printLog(1,"Command about to execute :: "+cmdToLog);
			OpStorStartThread opStorConfigDBThread = new OpStorStartThread(cmdToExecute, OPSTOR_LOG+FILE_SEPERATOR+"pluginDBConfig.txt");
			opStorConfigDBThread.start();
		}
	}

	/**
	 * Method : Re-initialize DB for OpStor
	 */
	private boolean reinitializeDB()
	{
		OpManagerLogger.printLog(1,"reinitializeDB Checking the property file for re-initilization;;");
		boolean isReinitialize = false;
		// Windows always returns false here, which matches reInitializeCmd being null on Windows.
		if(!((System.getProperty("os.name").toLowerCase()).indexOf("window") != -1))
		{
			String integFilePath = "."+FILE_SEPERATOR+"OpStor"+FILE_SEPERATOR+"conf"+File.separator+"integration"+File.separator+"OpMInteg.properties";
			File opmIntegPropFile = new File(integFilePath);
			Properties properties = new Properties();
		    FileInputStream opmIntegPropIn = null;
		    
		    try 
		    {
		    	opmIntegPropIn = new FileInputStream(opmIntegPropFile);
				properties.load(opmIntegPropIn);
				
				String isDBInitilized = properties.getProperty("isDBInitialized");
				// Only a value of "false" triggers reinitialisation; a missing key or any other
				// value does not.
				if(isDBInitilized != null && isDBInitilized.trim().equalsIgnoreCase("false"))
				{
					isReinitialize = true;
					opmIntegPropFile.delete();
					opmIntegPropFile.createNewFile();
				}
				// The input is closed before the same file is opened for output. isDBInitialized
				// is then stored as true whatever was read, so the next call returns false.
				opmIntegPropIn.close();
				OutputStream opmPropOutputStream = new FileOutputStream(opmIntegPropFile);
			    properties.setProperty("isDBInitialized", "true");
			    properties.store(opmPropOutputStream,null);
		    	opmPropOutputStream.flush();
				opmPropOutputStream.close();
			    
		    } catch (FileNotFoundException e) {
		  		// A missing properties file lands here and the method returns false.
		  		e.printStackTrace();
		  	} catch (IOException e) {
		  		e.printStackTrace();
		    } finally {
				try {
					if(opmIntegPropIn != null)
					{
						opmIntegPropIn.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
		    }
		}
		OpManagerLogger.printLog(1,"OpStorProcess.reinitializeDB] Re-Initialize OpStor Database ::"+isReinitialize);
		return isReinitialize;
	}
	
    public void shutDown()
    {
    	try
    	{
    		if(OpStorUtil.isOpStorInstalled())
    		{
    			OpManagerLogger.printLog(1,"OpStorProcess ::OpStor shutdown Invoked.");
            	// cmdMap is only built by callMain; if it is null, the NullPointerException is
            	// caught and logged below.
            	String cmdToExecute = cmdMap.get("stopOpStorCmd");
            	OpStorStartThread shutDownThread = new OpStorStartThread(cmdToExecute, OPSTOR_LOG+FILE_SEPERATOR+"pluginStop.txt");
            	shutDownThread.start();
    		}
    	}catch(Exception e){
    		OpManagerLogger.printErr(1,"OpStorProcess :: Exception while OpStor shutdown Invoked ",e);
    		e.printStackTrace();
    	}
    }
    
    private void generateCmdBasedOnOS()
    {
    	//"os.name" - for determine os specific bat files.
		String osName = System.getProperty("os.name");
		OpManagerLogger.printLog(1,"[OpStorProcess -generateCmdBasedOnOS] Operating System Name ::"+osName);
		if(osName != null)
		{
			cmdMap = new HashMap<String, String>();
			String startOpStorCmd = null;
			String configDBFilePath = null;
			String changeDBFilePath = null;
			String stopOpStorCmd = null;
			String reInitializeCmd = null;
			// Matches "windows" here, while reinitializeDB matches "window".
			if (osName.toLowerCase().indexOf("windows") != -1) 
			{
				startOpStorCmd = "cmd /c ." + FILE_SEPERATOR + "OpStor" + FILE_SEPERATOR + "bin" + FILE_SEPERATOR + "StartOpStorServer.bat ";
				configDBFilePath = "cmd /c ." + FILE_SEPERATOR + "OpStor" + FILE_SEPERATOR + "bin" + FILE_SEPERATOR + "configureDBServer.bat" ;
				changeDBFilePath = "cmd /c ." + FILE_SEPERATOR + "OpStor" + FILE_SEPERATOR + "bin" + FILE_SEPERATOR + "changeDBPort.bat " ;
				stopOpStorCmd = "cmd /c ." + FILE_SEPERATOR + "OpStor" + FILE_SEPERATOR + "bin" + FILE_SEPERATOR + "ShutdownOpStor.bat ";
			}
			else
			{
				startOpStorCmd = "sh ."+ FILE_SEPERATOR + "OpStor" + FILE_SEPERATOR + "bin"+ FILE_SEPERATOR + "StartOpStorServer.sh  ";
				configDBFilePath = "sh ." + FILE_SEPERATOR + "OpStor" + FILE_SEPERATOR + "bin" + FILE_SEPERATOR + "configureDBServer.sh" ;
				changeDBFilePath = "sh ." + FILE_SEPERATOR + "OpStor" + FILE_SEPERATOR + "bin" + FILE_SEPERATOR + "changeDBPort.sh " ;
				stopOpStorCmd = "sh ." + FILE_SEPERATOR + "OpStor" + FILE_SEPERATOR + "bin" + FILE_SEPERATOR + "ShutdownOpStor.sh ";
				// Only the non-Windows branch sets this, so on Windows the reInitializeCmd key
				// maps to null.
				reInitializeCmd = "sh ." + FILE_SEPERATOR + "OpStor" + FILE_SEPERATOR + "bin" + FILE_SEPERATOR + "ReinitializeOpStor.sh ";
			}
			cmdMap.put("startOpStorCmd", startOpStorCmd);
			cmdMap.put("stopOpStorCmd", stopOpStorCmd);
			cmdMap.put("changeDBFilePath", changeDBFilePath);
			cmdMap.put("configDBFilePath", configDBFilePath);
			cmdMap.put("reInitializeCmd", reInitializeCmd);
			OpManagerLogger.printLog(1,"[OpStorProcess -generateCmdBasedOnOS] OpStor Command Map::"+cmdMap);
		}
    }
	
	/**
	 * An inner, non-static thread, so run can set the outer instance's isInitialized flag.
	 */
	class OpStorStartThread extends Thread
	{
		private String commandToExecute = null;
		private String outputFilePath = null;
		public OpStorStartThread(String commandToExecute, String outputFilePath) {
			this.commandToExecute = commandToExecute;
			this.outputFilePath = outputFilePath;
		}
		public void run() 
		{ 
			try 
			{
				OpManagerLogger.printLog(1,"Started the opstor thread ");
				String osName = System.getProperty("os.name");
				OpManagerLogger.printLog(1,"OS Name: "+osName);
				// Runtime.exec with a single string tokenises on whitespace and runs the program
				// directly, without a shell.
				Process proc = Runtime.getRuntime().exec(commandToExecute);
				OpManagerLogger.printLog(1,"Command started successfully : "+commandToExecute);
				// Only the process's standard output is handed to the monitor thread.
				ProcessStreamThread monitor = new ProcessStreamThread(proc.getInputStream(), outputFilePath);
				monitor.start();
				try
				{
					// Waits one second after launch, then marks the outer object initialised
					// without waiting for the process to exit.
					Thread.sleep(1000);
				}
				catch(Exception ex)
				{
					OpManagerLogger.printLog(1,"OpStorProcess Error : "+ex);
				}
				isInitialized = true;
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
   }

	 /**
	  * Copies a process stream line by line into a file, creating missing parent directories
	  * first.
	  */
	 class ProcessStreamThread extends Thread 
	{
    	InputStream in;
   	    String outputFile = null;
   	    ProcessStreamThread(InputStream in, String outputFile) 
   	    {
   	        this.in = in;
   	        this.outputFile = outputFile;
   	    }
   	    public void run()
		{
			try
			{
				 InputStreamReader isr = new InputStreamReader(in);
				 BufferedReader br = new BufferedReader(isr);
				 // The prefix is written first: the loop prints, then reads, so the file always
				 // starts with "OpStor : " even when the process prints nothing.
				 String output = "OpStor : ";
				File opFile = new File(outputFile);
				OpManagerLogger.printLog(1,"File Name with path :: "+opFile.getPath());
				if(!opFile.getParentFile().exists())
				{
					opFile.getParentFile().mkdirs();
				}
				if(!opFile.exists())
				{
					opFile.createNewFile();
				}
				// FileWriter without append mode truncates, so each run replaces the previous log
				// of the same name.
				PrintWriter fwriter = new PrintWriter(new FileWriter(outputFile));
				do
				{
					fwriter.println(output);
					fwriter.flush();
					output = br.readLine();
				}while(output != null);
				
				// Any exception in this thread, including failing to create the file, is swallowed
				// by the empty catch below.
				isr.close();
				br.close();
				fwriter.close();
			}
			catch(Exception e)
			{
			}		
		}
	}
}
