/*
 * Runs an smslib SMSServer that sends queued database messages through a single serial modem
 * gateway. The constructor builds an outbound database interface from database_params.conf and a
 * modem1 gateway from the seven-slot settings Vector, starts both, and sets configStatus only when
 * all of that succeeds; on failure it tears down what was started. Once run is called on its own
 * thread, a polling thread pulls messages from the database every ten seconds, sends each through
 * the shared Service and marks it. Polling continues until the JVM shutdown hook registered in the
 * constructor sets the shutdown flag.
 */
package com.adventnet.me.opmanager.server;

import com.adventnet.nms.util.PureUtils;
import com.adventnet.opm.util.DBParamsParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.smslib.OutboundMessage;
import org.smslib.Service;
import org.smslib.balancing.RoundRobinLoadBalancer;
import org.smslib.modem.SerialModemGateway;
import org.smslib.smsserver.SMSServer;
import org.smslib.smsserver.gateways.SerialModem;
import org.smslib.smsserver.interfaces.Database;
import org.smslib.smsserver.interfaces.Interface;

/**
 * OPMSMSServer Class used to communicate between OpManager and Serial Modem Device.
 * This class uses Java SMSLIB API for all communications.
 * 
 */
public class OPMSMSServer extends SMSServer implements Runnable {

	/**
	 * Set only by the Shutdown hook; both the run loop and the polling loop exit once they see it.
	 */
	boolean shutdown				  		= false;
	Database dbInterface	          		= null;
	OutboundPollingThread outboundPollingThread = null;
	/**
	 * Seven entries in the order OPMSMSManager.getSMSSettings produces: port, mobile number, baud
	 * rate, manufacturer, model, protocol, PIN.
	 */
	Vector modemSettings			  		= new Vector(); 
	public boolean configStatus = false;
	
	public OPMSMSServer(Vector settings) 
	{
		this.modemSettings = settings;

		try 
		{
			loadConfiguration();

			// If loadConfiguration returned early because the parser was null, dbInterface is
			// still null and this call throws, which leaves configStatus false.
			dbInterface.start();
			Service.getInstance().startService();
			configStatus = true; 
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			this.shutDownService();
		}
		// The hook is added on every construction, including failed ones.
		Runtime.getRuntime().addShutdownHook(new Shutdown());
	}

	/**
	 * Thread made for shutdown the service.
	 */
	class Shutdown extends Thread 
	{
		/**
		 * Thread started that shutdown the service.
		 */
		@Override
		public void run() 
		{
			shutdown = true;

			try 
			{
				dbInterface.stop();
				if(Service.getInstance().getQueueManager() != null)
				{
					// Pending and delayed queued messages are cleared before the Service stops;
					// join then waits for the polling thread to end.
					Service.getInstance().getQueueManager().removeAllPendingMessages();
				}
				if(Service.getInstance().getQueueManager() != null)
				{
					Service.getInstance().getQueueManager().removeAllDelayedMessages();
				}
				Service.getInstance().stopService();
				if (outboundPollingThread != null) {
					outboundPollingThread.interrupt();
					outboundPollingThread.join();
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}

	private void shutDownService()
	{
		try
		{
			Service.getInstance().stopService();
			SerialModemGateway smgw = (SerialModemGateway)Service.getInstance().getGateway("modem1");
			if(smgw!=null)
			{
				smgw.stopGateway();
				Service.getInstance().removeGateway(smgw);
			}
			if (outboundPollingThread != null) 
			{
				outboundPollingThread.interrupt();
				outboundPollingThread.join();
			}
			if(dbInterface != null){
				dbInterface.stop();
			}
			// Marks the instance unusable, so OPMSMSManager does not start or keep it.
			configStatus = false;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Load configurations for database and SMS gatways.
	 *
	 *@throws Exception
	 */
	private void loadConfiguration() throws Exception 
	{
		Properties dbProps 		= new Properties();
		Properties serverProps  = new Properties();
		String fileName = PureUtils.rootDir + File.separator + "conf" + File.separator + "database_params.conf";
		DBParamsParser parser = DBParamsParser.getInstance(new File(fileName));
		if(parser == null) return;
		String url = parser.getURL();
		if(url == null)  
		{
			// Null parameters become empty strings because Properties, a Hashtable, rejects null
			// values.
			url = "";
		}
		String driverName = parser.getDriverName();
		if(driverName == null) 
		{
			driverName = "";
		}
		String userName = parser.getUserName();
		if(userName == null) 
		{
			userName = "";
		}
		String passWord = parser.getPassword();
		if(passWord == null) 
		{
			passWord = ""; 
		}
		String databaseName = parser.getDatabaseName();
		if(databaseName == null) 
		{	
			databaseName = ""; 
		}
		dbProps.put("db1.type", databaseName);
		dbProps.put("db1.url", url);
		dbProps.put("db1.driver", driverName);
		dbProps.put("db1.username", userName);
		dbProps.put("db1.password", passWord);
		dbProps.put("db1.batch_size", "50");
		dbProps.put("db1.retries", "2");
		dbProps.put("db1.update_outbound_on_statusreport", "yes");

		// Indexes 0 to 6 must exist; a shorter Vector throws here and the constructor shuts the
		// service down. The modem is set to send only, with no inbound reading.
		serverProps.put("modem1.port", modemSettings.get(0));
		serverProps.put("modem1.mobileno", modemSettings.get(1));
		serverProps.put("modem1.baudrate", modemSettings.get(2));
		serverProps.put("modem1.manufacturer", modemSettings.get(3));
		serverProps.put("modem1.model", modemSettings.get(4));
		serverProps.put("modem1.protocol", modemSettings.get(5));
		serverProps.put("modem1.pin", modemSettings.get(6));
		serverProps.put("modem1.inbound", "no");
		serverProps.put("modem1.outbound", "yes");
		serverProps.put("modem1.smsc_number", "");

		//Creating Single Gateway
		Service.getInstance().setLoadBalancer(new RoundRobinLoadBalancer());
		// The gateway id modem1 is the name OPMSMSManager uses to find, check and remove this
		// gateway.
		SerialModem gtw = new SerialModem("modem1", serverProps, this);
		gtw.create();
		Service.getInstance().addGateway(gtw.getGateway());
		dbInterface = new Database("db1", dbProps, this, Interface.InterfaceTypes.OUTBOUND);
	}
	/**
	 * Thread Enclosure for Polling SMS.
	 */
	class OutboundPollingThread extends Thread 
	{
		@Override
		public void run() 
		{
			try 
			{
				while (!shutdown) 
				{
					sendMessages();
					// A send pass runs, then a ten-second pause; an exception from either,
					// including an interrupt during sleep, ends the loop and the thread.
					Thread.sleep(10000);
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}
	/**
	 * Base method to process messages.
	 * Initialize outbound message processing.
	 *
	 * @throws Exception
	 */
	private void process() throws Exception 
	{
		this.outboundPollingThread = new OutboundPollingThread();
		outboundPollingThread.setName("OPMSMSServer - OutboundPollingThread");
		outboundPollingThread.start();

		// Keeps run() busy on this thread until shutdown, checking the flag every second.
		while (!shutdown) 
		{
			Thread.sleep(1000);
		}
	}
	/**
	 * Runs the message processing until shutdown.
	 */
	@Override
	public void run() 
	{
		try 
		{
			this.process();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			try 
			{
				// On failure the database interface, Service and polling thread are stopped in
				// that order.
				dbInterface.stop();
				Service.getInstance().stopService();
				if (outboundPollingThread != null) 
				{
					this.outboundPollingThread.interrupt();
					this.outboundPollingThread.join();
				}
			}
			catch (Exception e1) 
			{
				e1.printStackTrace();
			}
		}
		catch (Throwable e1) 
		{
			e1.printStackTrace();
		}
	}
	
	/**
	 * Send outbound SMS message.
	 *
	 * @throws Exception
	 */
	void sendMessages() throws Exception 
	{
		List<OutboundMessage> msgList = new ArrayList<OutboundMessage>();
		msgList.addAll(dbInterface.getMessagesToSend());

		for(OutboundMessage msg : msgList ) 
		{
			try 
			{
				// Each message is marked after the attempt whether the send succeeded or threw.
				Service.getInstance().sendMessage(msg);
				dbInterface.markMessage(msg);
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				dbInterface.markMessage(msg);
			}
		}
	}

    /**
     * Accepts every priority at any time.
     */
    public boolean checkPriorityTimeFrame(int priority) {
        return true;
    }
}
