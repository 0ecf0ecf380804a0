/*
 * Command-line utility that starts the persistence layer standalone and, after a y/n prompt on
 * standard input, resets the super admin password. main builds the instance, whose constructor
 * only prints a wait message. startServer then loads system properties, starts the database,
 * refuses to go on after a fresh start, and loads the Authentication and OpManager modules before
 * any password change. main stops the database in its finally block and on the normal path exits
 * with status 0; the cold-start path exits with 1 inside startServer.
 */
package com.calvodex.opmanager.server.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.mfw.Starter;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.StandAlonePersistence;
import com.adventnet.tools.prevalent.ConsoleOut;

import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ResetPassword extends StandAlonePersistence{
	public static Logger logger = Logger.getLogger(ResetPassword.class.getName());

	public ResetPassword(){
	    showMsgInConsoleAndLog("\n Initializing DB Connection. Please wait...");
	}

	public void startServer() throws Exception{
		try{
			Starter.loadSystemProperties();
			serverHome = System.getProperty("server.home");
			// Both properties are set before startDB, which is called next.
			System.setProperty("server.dir",System.getProperty("server.home"));
			System.setProperty("skipOpmPreProcessor","true");
			startDB();
			// On a cold start there is no existing password to reset, so the DB is stopped and the
			// JVM exits with status 1 before any module is loaded.
			if (PersistenceInitializer.isColdStart()){
				ConsoleOut.println("\n----------------------------FAILED TO EXECUTE SCRIPT-------------------------------------------- ");
				showMsgInConsoleAndLog("Database has been corrupted as the script executed in FreshStart. Please reintialize database or re-install. FreshStart doesn't require password reset.");
				ConsoleOut.println("\n----------------------------------------------------------------------------------------------- ");
				stopDB();
				System.exit(1);
			}
			ConsoleOut.print("Loading module...\n");
			ConsoleOut.print("Authentication");
			// Any exception while loading these modules skips the prompt in main, so the password
			// is changed only after both loads succeed.
			loadModule("Authentication");
			ConsoleOut.print("OpManager");
			loadModule("OpManager");
			populateServerStatus();
		}catch(Exception e){
			// The stack trace is printed here and the exception is rethrown, so main prints it a
			// second time and then runs its finally block.
			e.printStackTrace();
			throw e;
		}
	}

	private static void showMsgInConsoleAndLog(String msg){
		ConsoleOut.println(msg);
		logger.log(Level.INFO,msg);
	}

	public static void main(String[] args) throws Exception{
		ResetPassword resetPwd = new ResetPassword();
		try{
			resetPwd.startServer();
			// The initial "y" is overwritten by scanner.next(), which reads the first
			// whitespace-delimited token; only y, Y, n or N are recognised, and anything else such
			// as "yes" prints Invalid Option and changes nothing.
			String option = "y";
			ConsoleOut.println("\n------------------------------------------------------------------------ ");
			showMsgInConsoleAndLog("\n1. Are you sure to reset the password for Super admin user ? [y or n]");
			Scanner scanner = new Scanner(System.in);
			option = scanner.next();
			logger.log(Level.INFO,"Option choosed :"+option);
			switch(option){
				case "y":
				case "Y":
										resetPwd.changePassword();
										break;
				case "n":
				case "N":
										break;
				default  :
									showMsgInConsoleAndLog("\n Invalid Option!");
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// A new StandAlonePersistence stops the DB, so shutdown is attempted even when
			// startServer threw partway through.
			new StandAlonePersistence().stopDB();
		}
		ConsoleOut.println("\n------------------------------------------------------------------------ ");
		System.exit(0);
	}
	
	private void changePassword() throws Exception{    
		// Sets the super admin's password to "admin"; "System" is passed through to
		// AuthUtil.changePassword as given.
		AuthUtil.changePassword(ITOMAAAUtil.getSuperAdminUserName(), "System", "admin");
		showMsgInConsoleAndLog("\nPassword has been reset as 'admin'. Please change your password at first logon.");
	}

}
