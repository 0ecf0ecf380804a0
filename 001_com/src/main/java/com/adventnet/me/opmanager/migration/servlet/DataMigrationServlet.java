/*
 * Handles POST requests that a probe sends during migration, and only when the server role is 1.
 * Each request must carry an authKey header and a non-blank ProbeName. The first request, or any
 * request flagged as a fresh or DB migration, validates the key and stores a newly generated one
 * in DumpDataFromStandAlone.authKey. Later requests must present that stored key. After
 * authentication, headers pick the action: save an uploaded zip, replace a conf file, hand a
 * deserialized DataObject to DumpDataFromStandAlone, answer with a serialized Properties, or start
 * a DumpDataFromStandAlone thread on a received table order. The servlet and that thread share
 * state only through DumpDataFromStandAlone's static fields.
 */
package com.adventnet.me.opmanager.migration.servlet;

import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.me.opmanager.migration.DumpDataFromStandAlone;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.opm.util.DBParamsParser;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.noc.ProbeAuthenticationHandler;
import com.me.opmanager.extranet.utils.server.NmsWrapperUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.URLDecoder;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DataMigrationServlet extends HttpServlet{

	private static Logger logger =Logger.getLogger(DataMigrationServlet.class.getName());

	private static String probeName = null;
	private static String authKey = null;

	public void doPost(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException {

		// Checked before any header is read; any server role other than 1 gets 401.
		if(NmsUtil.getServerRole() != 1)
		{
			response.sendError(401, "Unauthorised product access.");
			logger.log(Level.INFO, "Unauthorised product access for Incoming request from host Name :: "+request.getRemoteHost() );
			return;
		}

		String contentType = request.getContentType();
		String fileName = request.getHeader("FILENAME");
		String confFile = request.getHeader("ConfFileName");
		String authKeys = request.getHeader("authKey");
		String isFreshMigration = request.getHeader("isFreshMigration");
		String isDBMigration = request.getHeader("isDBMigration");
		String mickeyDO = request.getHeader("mickeyDO");
		String mickeyTableName = request.getHeader("mickeyTableName");
		// Without an authKey header and a non-blank ProbeName, control falls to the final else and
		// the response is 401.
		if(authKeys != null && request.getHeader("ProbeName")!=null && !request.getHeader("ProbeName").trim().equals("")){

			// The stored probe name is kept across requests and replaced only when none is stored
			// yet or a fresh or DB migration is flagged.
			if(DumpDataFromStandAlone.probeName == null || "true".equals(isFreshMigration) || "true".equals(isDBMigration)){
				DumpDataFromStandAlone.probeName = URLDecoder.decode(request.getHeader("ProbeName"), "UTF-8");
			}

			if(DumpDataFromStandAlone.authKey == null || "true".equals(isFreshMigration) || "true".equals(isDBMigration)){

				// validateAuthKey gives three outcomes: null leads to 403, false leads to 401, and
				// true stores a newly generated key. That stored key is sent back in the
				// getCentralDB reply.
				Boolean isValid = ProbeAuthenticationHandler.getInstance().validateAuthKey(DumpDataFromStandAlone.probeName, authKeys);

				if(isValid == null)
				{	
					response.sendError(HttpServletResponse.SC_FORBIDDEN, "Parameter value's invalid");
					return;
				}
				else if(!isValid)
				{
					response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorised to access.");
					return;
				}
				else 
				{
					DumpDataFromStandAlone.authKey = ProbeAuthenticationHandler.getInstance().generateProbeAuthKey(DumpDataFromStandAlone.probeName, true);
				}
			}
			else if(!DumpDataFromStandAlone.authKey.equals(authKeys))
			{
				// When a key is already stored and no fresh or DB migration is flagged, the header
				// must equal that key exactly.
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorised to access.");
				return;
			}

			// A file upload needs application/zip, and every other request needs
			// application/octet-stream. A missing content type fails both checks. Rejected
			// requests return here with only a log entry and no error code.
			if(contentType == null || (fileName != null && !(contentType.equals("application/zip")))
					|| (fileName == null && !(contentType.equals("application/octet-stream")))
					)
			{
				logger.log(Level.INFO, "Denied DataMigrationServlet Request : Mime type Validation failed file name = {0} & content type = {1}",new Object[] {fileName,contentType});
				return;
			}
			else if(isPathTraversalDetected(fileName) || isPathTraversalDetected(confFile))
			{
				// Rejects FILENAME or ConfFileName values that contain "../" or "..\".
				logger.log(Level.INFO, "Denied DataMigrationServlet Request : File format/path is not a valid one. ");
				return;
			}

			if(fileName != null)
			{
				String zipDirName = FileConstants.STATE_DIR+"archivedata" + File.separator+"zip"+File.separator+"Migration";
				String zipFileName = zipDirName+File.separator+fileName;
				String canonicalDestinationDirPath = new File(zipDirName).getCanonicalPath();
				String canonicalDestinationfilePath = new File(zipFileName).getCanonicalPath();
				// The resolved file must lie strictly below the migration directory. A name that
				// resolves to the directory itself fails because of the required trailing
				// separator.
				if (!canonicalDestinationfilePath.startsWith(canonicalDestinationDirPath + File.separator))
				{
					response.sendError(403, "File path is not a valid one");
					logger.log(Level.INFO, "Denied DataMigrationServlet Request : Entry is outside of the target directory: "+zipFileName);
					return;
				}
				File zipDir = new File(zipDirName);

				if(!zipDir.exists()){
					zipDir.mkdirs();
				}

				InputStream in = null;
				FileOutputStream fos = null;
				try{

					in = request.getInputStream();
					// An existing file with the same name is overwritten. The body is copied in
					// 10000-byte chunks until read returns -1.
					fos = new FileOutputStream(zipFileName);
					byte[] bytes = new byte[10000];
					int i;
					while((i = in.read(bytes))!= -1)
					{
						fos.write(bytes, 0, i);
					}
				}
				catch(Exception e){
					// Copy errors are only printed, and the response is still completed normally.
					e.printStackTrace();
				}finally{
					if(fos != null){
						fos.flush();
						fos.close();
					}if(in != null){
						in.close();
					}
				}
			}
			else if(confFile!=null){
				// Any location other than "conf" places the file under the "application"
				// subdirectory of the conf directory.
				String location = request.getHeader("location");
				String zipFileName = FileConstants.CONF_DIR;
				if(!location.equals("conf")){
					zipFileName=zipFileName+"application"+File.separator;
				}
				File f = new File(zipFileName+confFile);

				String canonicalDestinationDirPath = new File(zipFileName).getCanonicalPath();
				String canonicalDestinationfilePath = f.getCanonicalPath();
				if (!canonicalDestinationfilePath.startsWith(canonicalDestinationDirPath + File.separator))
				{
					response.sendError(403, "File path is not a valid one");
					logger.log(Level.INFO, "Denied DataMigrationServlet Request : Entry is outside of the target directory: "+confFile);
					return;
				}
				// The current file is renamed with a "_BACKUP" suffix before the new body is
				// written to its name.
				f.renameTo(new File(zipFileName+confFile+"_BACKUP"));
				InputStream in = null;
				FileOutputStream fos = null;
				try{
					in = request.getInputStream();
					fos = new FileOutputStream(new File(zipFileName+confFile));

					byte[] bytes = new byte[10000];
					int i;
					while((i = in.read(bytes))!= -1)
					{
						fos.write(bytes, 0, i);
					}
				}
				catch(Exception e){
					e.printStackTrace();
				}finally{
					if(fos != null){
						fos.flush();
						fos.close();
					}if(in != null){
						in.close();
					}
				}
			}
			else if("true".equals(mickeyDO)){

				if(mickeyTableName != null && !mickeyTableName.equals("")){

					InputStream in = null;
					ITOMObjectInputStream ois = null;

					try{

						in = request.getInputStream();
						ois = new ITOMObjectInputStream(in);
						ois.setClassName("com.me.opmanager.extranet.remote.communication.fw.DataObject");
						// The object is cast to DataObject and, if not null, passed on with the
						// table name from the mickeyTableName header.
						DataObject daObj = (DataObject)ois.readObject();
						if(daObj != null){
							DumpDataFromStandAlone.dumpMickeyTableName(daObj, mickeyTableName);
						}

					}
					catch(Exception e){
						e.printStackTrace();
					}finally{
						if(in != null){
							in.close();
						}if(ois != null){
							ois.close();
						}
					}
				}
			}
			else {
				// The branches below are tested in order: getTableName, then getCentralDB, then
				// isDBMigration. Only when none is "true" does the migration thread start.
				String tableName = request.getHeader("getTableName");
				String getCentralDB = request.getHeader("getCentralDB");

				if(tableName != null && tableName.equals("true")){

					ObjectOutputStream oos = null;

					try{
						oos = new ObjectOutputStream(response.getOutputStream());
						Properties p = new Properties();
						// Sends back the table currently being migrated and the count value from
						// DumpDataFromStandAlone's static fields.
						p.setProperty("tableName",DumpDataFromStandAlone.tableNameInMigration);
						p.setProperty("count", Integer.toString(DumpDataFromStandAlone.count));
						oos.writeObject(p);
						oos.flush();
					}catch (Exception e) {
						e.printStackTrace();
					}finally{
						if(oos != null){
							oos.close();
						}
					}
				}else if("true".equals(getCentralDB)){
					ObjectOutputStream oos = null;
					ResultSet rs = null;
					try{
						oos = new ObjectOutputStream(response.getOutputStream());
						Properties p = new Properties();
						File dbParamsFile = new File(FileConstants.DBPARAMS_CONF);
						DBParamsParser dbParamsInstance = DBParamsParser.getInstance(dbParamsFile);
						String dbName =dbParamsInstance.getDatabaseName();
						String buildNumber=NmsWrapperUtil.getBuildNumber();
						int serverRole=NmsUtil.getServerRole();
						String count=null;
						try {
							// Counts RegionalServerInfo rows. If the query fails, the error is
							// only printed and count stays null.
							rs=NmsUtil.relapi.query("Select count(*) from RegionalServerInfo");
							if(rs.next()){
								count=rs.getString(1);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						p.setProperty("probeCount",count);
						p.setProperty("dbName",dbName);
						p.setProperty("buildNumber",buildNumber);
						p.setProperty("serverRole",String.valueOf(serverRole));
						// Returns the key stored during authentication, which later requests must
						// present in the authKey header.
						p.setProperty("authKey",DumpDataFromStandAlone.authKey);
						oos.writeObject(p);
						oos.flush();
					}catch (Exception e) {
						e.printStackTrace();
					}finally{
						if(oos != null){
							oos.close();
						}
						if(rs!=null){
							try{
								rs.close();
							}catch(Exception e){
							}
						}
					}
				}else if("true".equals(isDBMigration)){
					ObjectOutputStream oos = null;
					try{
						oos = new ObjectOutputStream(response.getOutputStream());
						Properties p = new Properties();
						File dbParamsFile = new File(FileConstants.DBPARAMS_CONF);
						DBParamsParser dbParamsInstance = DBParamsParser.getInstance(dbParamsFile);
						String dbName =dbParamsInstance.getDatabaseName();
						p.setProperty("dbName", dbName);
						oos.writeObject(p);
						oos.flush();
					}catch (Exception e) {

						e.printStackTrace();
					}finally{

						try{
							if(oos != null){
								oos.close();
							}
						}catch(Exception ex){
							ex.printStackTrace();
						}
					}
				}else{
					// This branch starts a migration: it reads the probe's table order from the
					// body and records the probe's name, database type and OS type.
					String probeName = URLDecoder.decode(request.getHeader("ProbeName"), "UTF-8");
					String probeDB = request.getHeader("DBType");
					String probeOS = request.getHeader("OSType");

					InputStream in = null;
					ITOMObjectInputStream ois = null;

					try{

						in = request.getInputStream();
						ois = new ITOMObjectInputStream(in);
						ois.setClassName("java.util.Vector");
						Vector tableOrder = (Vector)ois.readObject();
						// The static fields are filled before the thread starts, so the new
						// DumpDataFromStandAlone instance reads these values.
						DumpDataFromStandAlone.probeDB = probeDB;
						DumpDataFromStandAlone.probeOS = probeOS;
						DumpDataFromStandAlone.dumpVector = tableOrder;
						DumpDataFromStandAlone.probeName = probeName;
						Thread t =new Thread(new DumpDataFromStandAlone());
						t.start();

					}
					catch(Exception e){
						e.printStackTrace();
					}finally{
						if(in != null){
							in.close();
						}if(ois != null){
							ois.close();
						}
					}
				}
			}
		}
		else
		{
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unauthorised to access.");
		}
	}

	/**
	 * Returns true when the name contains "..\" or "../", and false for null or any other name. It
	 * also returns true if the check itself throws.
	 */
	private boolean isPathTraversalDetected(String fileName)
	{
		boolean isVulnerabilityFound = false;

		try
		{
			if(fileName != null && (fileName.indexOf( "..\\" ) != -1 || fileName.indexOf( "../" ) != -1))
			{
				isVulnerabilityFound = true;
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			isVulnerabilityFound = true;
		}    	
		return isVulnerabilityFound;    
	}
}
